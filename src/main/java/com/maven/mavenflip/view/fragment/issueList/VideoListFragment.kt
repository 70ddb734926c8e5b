/*
 * Lists regular or 360 videos, depending on fragmentType, in a vertical list that loads more pages
 * and can be filtered by a category spinner. onViewCreated fetches the categories and fills the
 * spinner. Each spinner selection, including the first one made without the user, resets paging
 * and calls loadData for page 1. The first answer creates the adapter, and later answers are added
 * to its list. The adapter's callback for more items raises page and loads again until
 * paginationEnd is set, and listRequest makes sure that late answers for a list that has since
 * been replaced are ignored.
 */
package com.maven.mavenflip.view.fragment.issueList

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Videoteca
import com.maven.mavenflip.model.VideotecaCategory
import com.maven.mavenflip.view.activity.VideoActivity
import com.maven.mavenflip.view.activity.issueList.Panel360WebViewActivity
import com.maven.mavenflip.view.adapter.IssueListVideoAdapter
import com.maven.mavenflip.viewmodel.IssueViewModel

open class VideoListFragment : Fragment() {

    protected var recyclerView: RecyclerView? = null
    protected var dropdownCategory: Spinner? = null
    private var spinnerAdapter: ArrayAdapter<String>? = null
    /**
     * Chooses the URLs, the click action and the adapter layout; it must be set before
     * onViewCreated runs.
     */
    protected var fragmentType: VideoListFragmentType = VideoListFragmentType.ByVideo

    protected var adapter: IssueListVideoAdapter? = null
    /**
     * Categories as fetched; the spinner text is matched against their names to set
     * categorySelect.
     */
    internal var listCategory: List<VideotecaCategory>? = null
    internal var categorySelect: VideotecaCategory? = null
    /**
     * A page with fewer items than this ends paging: 15 items keep it open, 9 items close it.
     */
    private val paginationSize = 15
    internal var paginationEnd = false
    /**
     * Page number sent to getVideoteca, counted from 1.
     */
    internal var page = 1
    // Counts the lists started at page 1; an answer for an earlier list is dropped.
    private var listRequest = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_issue_list_video, container, false)

        recyclerView = root.findViewById(R.id.recycler_issue_list_video)
        dropdownCategory = root.findViewById(R.id.dropdown_issue_category_list_video)

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.new_layout_issue_back_color))
        createDropdownCategory()

        // The spinner's first selection loads page 1 into a new list, also when the view is
        // created again.
        adapter = null
    }

    private fun createDropdownCategory() {
        val model = ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application).create(IssueViewModel::class.java)
        // Both branches differ only in the category URL resource they read.
        if (fragmentType == VideoListFragmentType.ByVideo) {
            val url = requireActivity().resources.getString(R.string.newLayoutIssueVideotecaCategoryUrl)

            model.getVideotecaCategory(url).observe(this, Observer { res ->
                if (res != null) {
                    val list = res.map { it.name }.toMutableList()
                    // The entry added at position 0 matches no category unless one has that exact
                    // name, so choosing it sets categorySelect to null and loadData sends a null
                    // category id.
                    list.add(0, "Todas as categorias")

                    listCategory = res
                    spinnerAdapter = ArrayAdapter<String>(requireContext(), R.layout.it_issue_list_category, list)
                    spinnerAdapter!!.setDropDownViewResource(R.layout.it_issue_list_category_dropdown)

                    dropdownCategory?.adapter = spinnerAdapter
                    dropdownCategory?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                            // The position argument is not used; the item is found by its text, so
                            // if two categories share a name, the first one is chosen.
                            val item = dropdownCategory?.selectedItem as String

                            categorySelect = listCategory?.firstOrNull { f -> f.name == item }
                            // Emptying the current items first means the first page of the new
                            // category is added to an empty list.
                            adapter?.listVideo?.clear()
                            page = 1
                            paginationEnd = false
                            loadData()
                        }

                        override fun onNothingSelected(parent: AdapterView<*>?) {
                        }
                    }
                } else {
                    Toast.makeText(requireContext(), "Erro ao carregar as categorias", Toast.LENGTH_LONG).show()
                }
            })
        } else {
            val url = requireActivity().resources.getString(R.string.newLayoutIssueVideoteca360CategoryUrl)

            model.getVideotecaCategory(url).observe(this, Observer { res ->
                if (res != null) {
                    val list = res.map { it.name }.toMutableList()
                    list.add(0, "Todas as categorias")

                    listCategory = res
                    spinnerAdapter = ArrayAdapter<String>(requireContext(), R.layout.it_issue_list_category, list)
                    spinnerAdapter!!.setDropDownViewResource(R.layout.it_issue_list_category_dropdown)

                    dropdownCategory?.adapter = spinnerAdapter
                    dropdownCategory?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                            val item = dropdownCategory?.selectedItem as String

                            categorySelect = listCategory?.firstOrNull { f -> f.name == item }
                            adapter?.listVideo?.clear()
                            page = 1
                            paginationEnd = false
                            loadData()
                        }

                        override fun onNothingSelected(parent: AdapterView<*>?) {
                        }
                    }
                } else {
                    Toast.makeText(requireContext(), "Erro ao carregar as categorias", Toast.LENGTH_LONG).show()
                }
            })
        }
    }

    private fun createRecycler(listVideo: List<Videoteca>) {
        // The first page is copied into a new ArrayList, and later pages are added to the
        // adapter's listVideo.
        adapter = IssueListVideoAdapter(ArrayList(listVideo), fragmentType, {
            if (fragmentType == VideoListFragmentType.ByVideo) {
                // For a regular video the id comes after "v=": a uri ending in "?v=abc" gives
                // video_id "abc". A uri without "v=" splits into one part, and the tap does
                // nothing.
                val uri = it.uri.split("v=")
                if (uri.count() > 1) {
                    val intent = Intent(context, VideoActivity::class.java)

                    val bundle = Bundle()
                    bundle.putString("href", it.uri)
                    bundle.putInt("online", 1)
                    bundle.putString("video_id", uri[1])
                    intent.putExtras(bundle)

                    context?.startActivity(intent)
                }
            } else {
                val intent = Intent(context, Panel360WebViewActivity::class.java)
                intent.putExtra("url", it.uri)

                context?.startActivity(intent)
            }
        }, {
            // Called by the adapter when it wants more items; once paginationEnd is true, no more
            // pages are requested.
            if (!paginationEnd) {
                page += 1
                loadData()
            }
        })

        recyclerView?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.new_layout_issue_back_color))

        recyclerView?.adapter = adapter
        recyclerView?.layoutManager = LinearLayoutManager(requireContext())
    }

    internal fun loadData() {
        val url: String = if (fragmentType == VideoListFragmentType.ByVideo) {
            requireActivity().resources.getString(R.string.newLayoutIssueVideotecaUrl)
        } else {
            requireActivity().resources.getString(R.string.newLayoutIssueVideoteca360Url)
        }

        val model = ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application).create(IssueViewModel::class.java)
        // Only a page-1 load starts a new list. Later pages keep the same tag, so their answers
        // still pass the check below.
        if (page == 1) listRequest++
        val request = listRequest
        // request holds the tag as it was at call time; if a newer page-1 load has started before
        // the answer comes, the answer is dropped.
        model.getVideoteca(page, categorySelect?.id, url).observe(this, Observer { res ->
            if (request != listRequest) return@Observer
            if (res != null) {
                // adapter is null for the first answer after onViewCreated. After that, items are
                // added to the existing list, which includes a list just emptied by a category
                // change.
                if (adapter == null) {
                    createRecycler(res)
                } else {
                    adapter?.listVideo?.addAll(res)
                    adapter?.notifyDataSetChanged()
                }

                // An empty page also ends paging, since 0 < 15.
                if (res.count() < paginationSize) {
                    paginationEnd = true
                }
            } else {
                // A null answer stops paging for this list until a spinner selection resets
                // paginationEnd.
                paginationEnd = true
            }
        })
    }

    companion object {
        private const val ARG_SECTION_NUMBER = "section_number"

        @JvmStatic
        fun newInstance(sectionNumber: Int): VideoListFragment {
            return VideoListFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_SECTION_NUMBER, sectionNumber)
                }
            }
        }
    }
}

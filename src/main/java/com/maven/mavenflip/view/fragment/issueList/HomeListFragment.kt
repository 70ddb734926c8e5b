/*
 * Shows the issues from IssueViewModel in a two-column grid, opens IssueDetailActivity when one is
 * tapped, and tells the hosting IssueListActivity which way the user scrolled. The grid is built
 * in onViewCreated and built again each time a sticky EventUpdatedCompleted arrives on the main
 * thread. The fragment is registered with EventBus only between onViewCreated and onDestroyView.
 * The scroll listener removes itself on each callback and adds itself back 250 ms later, so the
 * activity gets at most one report in each such window. The host activity must be an
 * IssueListActivity, because the scroll callback casts to it.
 */
package com.maven.mavenflip.view.fragment.issueList

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.R
import com.maven.mavenflip.events.EventUpdatedCompleted
import com.maven.mavenflip.view.activity.IssueDetailActivity
import com.maven.mavenflip.view.activity.issueList.IssueListActivity
import com.maven.mavenflip.view.adapter.IssueListHomeAdapter
import com.maven.mavenflip.viewmodel.IssueViewModel
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HomeListFragment : Fragment() {

    private var adapter: IssueListHomeAdapter? = null
    private var recyclerView: RecyclerView? = null
    /**
     * Read again when each 250 ms delay ends, so whatever value it holds at that moment decides
     * whether scrolling is reported again.
     */
    var listener: RecyclerView.OnScrollListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_issue_list_home, container, false)

        recyclerView = root.findViewById(R.id.recycler_issue_list)
        // The report is true only when dy > 0 (scrolling down); dy of zero or less reports false.
        listener = object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                recyclerView.removeOnScrollListener(this)
                (requireActivity() as IssueListActivity).onScroll(if (dy > 0) true else false)

                // Re-attach the scroll listener after a short delay
                recyclerView.postDelayed({
                    // This reads the listener field when the delay ends, so setting it to null
                    // stops the listener from being attached again.
                    this@HomeListFragment.listener?.let { recyclerView.addOnScrollListener(it) }
                }, 250)
            }
        }
        recyclerView?.addOnScrollListener(listener!!)

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If an EventUpdatedCompleted was already posted as sticky, registering delivers it at
        // once, so onEvent builds the grid and createRecycler below builds it again.
        EventBus.getDefault().register(this)

        createRecycler()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // With the reference cleared, a later createRecycler finds no view and sets no adapter on
        // the old RecyclerView.
        recyclerView = null
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(event: EventUpdatedCompleted) {
        createRecycler()
    }

    private fun createRecycler() {
        // Calling create on the factory directly makes a new IssueViewModel on every call.
        val model = ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application).create(IssueViewModel::class.java)

        val listIssue = model.getIssues()
        // A new adapter is made on every rebuild; a tap sends the issue's dbId to
        // IssueDetailActivity as "id_issue".
        adapter = IssueListHomeAdapter(listIssue) {
            val intent = Intent(activity, IssueDetailActivity::class.java)

            val bundle = Bundle()
            bundle.putInt("id_issue", it.dbId)
            intent.putExtras(bundle)

            activity?.startActivity(intent)
        }
        recyclerView?.adapter = adapter

        recyclerView?.layoutManager = GridLayoutManager(requireContext(), 2)
    }

    companion object {
        private const val ARG_SECTION_NUMBER = "section_number"

        @JvmStatic
        fun newInstance(sectionNumber: Int): HomeListFragment {
            return HomeListFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_SECTION_NUMBER, sectionNumber)
                }
            }
        }
    }
}

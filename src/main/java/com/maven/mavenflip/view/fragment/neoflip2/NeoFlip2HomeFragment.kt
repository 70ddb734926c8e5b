/*
 * Builds the home screen from the read-only datasource. The first publication is featured with its
 * newest issue's cover, title, date, number and description, plus up to four of its next issues in
 * a horizontal list. Every other publication gets an inflated row with its title, a see-more link
 * and up to four issues, appended to layoutMain. setup() does all of this: it runs once the view
 * exists, and again on each sticky EventUpdatedCompleted delivered between onCreate's register and
 * onDestroy's unregister. See-more links open NeoFlip2ListEditionFragment for the chosen
 * publication code.
 */
package com.maven.mavenflip.view.fragment.neoflip2

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.facebook.FacebookSdk
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.events.EventUpdatedCompleted
import com.maven.mavenflip.util.DateUtil
import com.maven.mavenflip.view.activity.neoflip2.NeoFlip2EditionActivity
import com.maven.mavenflip.view.activity.neoflip2.NeoFlip2MainActivity
import com.maven.mavenflip.view.adapter.neoflip2.NeoFlip2HorizontalAdapter
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Date

class NeoFlip2HomeFragment : Fragment() {

    private var txtHomeLastEdition: TextView? = null
    private var txtHomeLastEditionTitleMagazine: TextView? = null
    private var txtHomeLastEditionTitleEdition: TextView? = null
    private var txtHomeLastEditionTitleEditionNumber: TextView? = null

    private var txtLastEditionMagazineDescription: TextView? = null

    private var recyclerLastEditions: RecyclerView? = null

    private var btnOpen: Button? = null

    private var layoutMain: ViewGroup? = null

    private var imgCoverOptions: ImageView? = null
    private var layoutOptions: ViewGroup? = null

    private var txtSeeMore: TextView? = null

    // How many views of layoutMain belong to the featured part; the publication rows follow them.
    private var featuredViews = 0

    private fun setObjects(view: View) {
        txtHomeLastEdition = view.findViewById(R.id.txtLastEdition)
        txtHomeLastEditionTitleMagazine = view.findViewById(br.com.cruzeirosul.R.id.txtLastEditionTitleMagazine)
        txtHomeLastEditionTitleEdition = view.findViewById(R.id.txtLastEditionTitleEdition)
        txtHomeLastEditionTitleEditionNumber = view.findViewById(R.id.txtLastEditionTitleEditionNumber)

        txtLastEditionMagazineDescription = view.findViewById(R.id.txtLastEditionMagazineDescription)

        btnOpen = view.findViewById(R.id.btnOpen)

        recyclerLastEditions = view.findViewById(br.com.cruzeirosul.R.id.recyclerLastEditions)

        layoutMain = view.findViewById(br.com.cruzeirosul.R.id.layoutMain)
        // Counted right after inflation, before setup() adds any rows, so it equals the number of
        // children the layout file itself declares.
        featuredViews = layoutMain!!.childCount

        imgCoverOptions = view.findViewById(R.id.imgOptions)

        layoutOptions = view.findViewById(R.id.layoutOptions)

        txtSeeMore = view.findViewById(R.id.txtSeeMore)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Pairs with the register in onCreate, so the bus stops delivering events to this
        // destroyed fragment.
        EventBus.getDefault()?.unregister(this)

        txtSeeMore = null

        layoutOptions = null
        imgCoverOptions = null

        layoutMain = null

        recyclerLastEditions = null

        txtHomeLastEdition = null
        txtHomeLastEditionTitleMagazine = null
        txtHomeLastEditionTitleEdition = null
        txtHomeLastEditionTitleEditionNumber = null

        txtLastEditionMagazineDescription = null

        btnOpen = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If a sticky event was already posted, registering delivers it at once on this thread.
        // onCreateView has not run yet, so view and layoutMain are still null, and setup() shows
        // nothing; the setup() in onViewCreated does the first visible pass.
        EventBus.getDefault()?.register(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        var view: View? = inflater.inflate(R.layout.fragment_neo_flip2_home, container, false)

        // Must run before onViewCreated, since setup() reads these fields and featuredViews.
        setObjects(view!!)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setup()
    }

    /**
     * Each event re-runs setup(), which replaces the publication rows of the run before.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(event: EventUpdatedCompleted) {
        // MAIN thread mode is needed because setup() touches views.
        setup()
    }

    // Métodos Auxiliares
    private fun setup() {
        // Obtem aplicação
        var mavenFlipApp = requireActivity().applicationContext as MavenFlipApp
        // The first publication in this list is the featured one. Before the first sync there is
        // none yet: the sync's event runs setup() again.
        val lstPublish = mavenFlipApp.datasourcereadonly.getAllPublish()

        val publish = lstPublish.getOrNull(0) ?: return

        val lstIssue = mavenFlipApp.datasourcereadonly.getAllIssue(publish.cd)
        // setup() can run from onEvent before the view exists; the featured block is then skipped,
        // but the loop below still runs.
        if(view?.findViewById<ImageView>(R.id.imgCover) != null) {
            // A featured publication with no issues leaves the featured views and their click
            // listeners unset.
            if(lstIssue.size > 0) {
                val issue = lstIssue.get(0)

                Glide.with(requireContext()).asBitmap().load(issue.capaedicao).into(requireView().findViewById<ImageView>(R.id.imgCover))
                txtHomeLastEdition?.text = issue.titulo
                requireView().findViewById<TextView>(R.id.txtLastEditionTitleMagazine).text = publish.titulo
                txtHomeLastEditionTitleEdition?.text = DateUtil.formatMonthExtendedYear(Date(issue.data))
                txtHomeLastEditionTitleEditionNumber?.text = "N°: ${issue.numero}"

                txtLastEditionMagazineDescription?.text = publish.sobre

                // Evento do botão de opções
                imgCoverOptions?.setOnClickListener {
                    layoutOptions?.let {
                        // Toggles only between GONE and VISIBLE, so an INVISIBLE panel becomes
                        // GONE on the first tap.
                        it.visibility = if(it.visibility == View.GONE) View.VISIBLE else View.GONE
                    }
                }
                // Tapping the open panel itself closes it.
                layoutOptions?.setOnClickListener {
                    // Esconde o layout
                    if(layoutOptions!!.visibility == View.VISIBLE) {
                        layoutOptions?.visibility = View.GONE
                    }
                }

                // Evento de Ver mais
                txtSeeMore?.setOnClickListener {
                    showSeeMore(publish.cd)
                }

                btnOpen?.setOnClickListener {
                    NeoFlip2EditionActivity.openEdition(requireContext(), issue.ed)
                }

                // Mutates the list in place so the horizontal list below starts at the issue after
                // the featured one.
                lstIssue.removeAt(0)

                // Caps at four. With 7 issues, 6 remain after the removal and indices 0..3 are
                // shown; with a single issue the list is now empty and subList(0, 0) yields no
                // items.
                var max = if(lstIssue.size >= 4) 4 else lstIssue.size
                // subList is a view over lstIssue, and that view is what the adapter receives.
                recyclerLastEditions?.adapter = NeoFlip2HorizontalAdapter(lstIssue.subList(0, max), { item -> NeoFlip2EditionActivity.openEdition(requireContext(), item.ed) })
                recyclerLastEditions?.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
            }
        }

        // Inflar as views das edições das demais publicações
        var inflater = FacebookSdk.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // The rows of an earlier run are removed, so each publication's row appears once.
        layoutMain?.let { it.removeViews(featuredViews, it.childCount - featuredViews) }

        // Starts at 1 to skip the featured publication; with a single publication the range 1..0
        // is empty and no rows are added.
        for (index in 1 .. lstPublish.size - 1) {
            // Inflated with a null parent, so the root's XML layout parameters are dropped and
            // addView gives the row layoutMain's default ones.
            var editionsView = inflater.inflate(R.layout.view_neoflip2_home_editions, null)

            var txtTitleLastedEditions = editionsView.findViewById<TextView>(R.id.txtTitleLastedEditions)
            // Looked up inside editionsView only, so it does not collide with the fragment's own
            // recyclerLastEditions.
            var recyclerEditions = editionsView.findViewById<RecyclerView>(br.com.cruzeirosul.R.id.recyclerLastEditions)
            var txtSeeMoreItem = editionsView.findViewById<TextView>(R.id.txtSeeMore)

            var publishItem = lstPublish.get(index)

            var lstEditions = mavenFlipApp.datasourcereadonly.getAllIssue(publishItem.cd)

            txtTitleLastedEditions.text = publishItem.titulo

            // The code rides on the view's tag and is read back in the listener, so each row's
            // link opens its own publication.
            txtSeeMoreItem.tag = publishItem.cd
            txtSeeMoreItem.setOnClickListener {
                showSeeMore(it.tag as String)
            }

            // Mostrar apenas 4 edições
            var max = if(lstEditions.size >= 4) 4 else lstEditions.size

            // Unlike the featured list, no issue is removed here, so a publication with six issues
            // shows its first four.
            recyclerEditions.adapter = NeoFlip2HorizontalAdapter(lstEditions.subList(0, max), { item -> NeoFlip2EditionActivity.openEdition(requireContext(), item.ed) })
            recyclerEditions.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)

            // Appended after the featured views in publication order; nothing is added while
            // layoutMain is null.
            layoutMain?.addView(editionsView)
        }
    }

    private fun showSeeMore(cd: String) {
        // The cast throws unless the host activity is NeoFlip2MainActivity.
        var mainActivity = requireActivity() as NeoFlip2MainActivity
        var fragment = NeoFlip2ListEditionFragment()
        var bundle = Bundle()
        // NeoFlip2ListEditionFragment reads this back with getString, which works because a String
        // is stored here.
        bundle.putSerializable("cd", cd)
        fragment.arguments = bundle
        mainActivity.showFragment(fragment)
        mainActivity.setNavigationBack()
    }
}

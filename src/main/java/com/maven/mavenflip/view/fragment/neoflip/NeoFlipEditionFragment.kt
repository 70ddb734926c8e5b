/*
 * Shows one edition as a swipeable ViewPager of pages and adds a draggable bottom bar, a night
 * mode, favorite and share menu actions and text-to-speech reading. onViewCreated wires the bar's
 * touch handling, then loadEdition fills pages, indexes and issue from the local datasource, from
 * IssueViewModel, or from both. Every load path ends in completeLoad, which builds the pager, the
 * index list, the toolbar and the click listeners. Pager positions and indexes into pages are
 * converted by pageIndex and pagerPosition, because in landscape double-page mode one position
 * shows two pages. Download progress arrives through EventBus between onStart and onStop.
 */
package com.maven.mavenflip.view.fragment.neoflip

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.events.EventDownloadUpdated
import com.maven.mavenflip.model.Index
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.Page
import com.maven.mavenflip.util.CustomViewPager
import com.maven.mavenflip.util.DateUtil
import com.maven.mavenflip.util.NetworkUtil
import com.maven.mavenflip.util.SpeechDelegate
import com.maven.mavenflip.util.SpeechUtil
import com.maven.mavenflip.util.pagetransformer.DepthPageTransformer
import com.maven.mavenflip.view.activity.neoflip.NeoFlipEditionActivity
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipEditionAdapter
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipEditionMenuBarAdapter
import com.maven.mavenflip.viewmodel.IssueViewModel
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import kotlin.math.max
import kotlin.math.min
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class NeoFlipEditionFragment : Fragment() {

    /**
     * Edition id read from the "ed" argument; while it is null, loadEdition loads nothing.
     */
    private var ed: String? = null
    /**
     * Direction of the last drag move on the bar, true for upward; on release it picks between
     * expanding to maxHeight and collapsing to the base bar height.
     */
    private var topFlow = true
    /**
     * Y of the last ACTION_DOWN on the bar; null after ACTION_CANCEL or ACTION_UP, so moves with
     * no prior down are ignored.
     */
    private var yTouch: Float? = null
    /**
     * Largest height the bar may be dragged to, set by showMenu from the number of index rows; 0
     * until showMenu runs with non-null indexes.
     */
    private var maxHeight = 0
    /**
     * pages, indexes and issue are filled together by the load paths just before completeLoad;
     * until then the menu handlers return early.
     */
    private var pages: List<Page>? = null
    private var indexes: List<Index>? = null
    private var issue: Issue? = null

    /**
     * Toggled by the moon icon and passed to both adapters, the menu icons and the bar colors.
     */
    private var isDarkMode = false

    /**
     * Replaced by a new instance on every startSpeech call, so it always refers to the reader of
     * the most recent page; null before the first read.
     */
    var speechUtil: SpeechUtil? = null
    /**
     * Set by the two read-mode buttons; when true, each finished page moves the pager on and reads
     * the next one.
     */
    private var readUntilEnd = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_neo_flip_edition, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        ed = arguments?.getString("ed")

        // Without this flag onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true)
        // Both calls use requireView(), which works here because onCreateView has already returned
        // the inflated layout.
        setTouch()
        loadEdition()

        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Sticky subscription: registering in onStart delivers the last posted EventDownloadUpdated at
     * once, so the progress label shows even for an event posted before this screen opened.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(event: EventDownloadUpdated?) {

        val idEd = arguments?.getString("ed") ?: return

        // Progress events for other editions are ignored.
        if (event != null && event.ed == idEd) {
            val txt = requireView().findViewById<TextView>(R.id.txtProgress) ?: return
            txt.visibility = View.VISIBLE
            txt.text = "${event.percent}%"

            // At 100% the label stays for 3000 ms. The Timer runs on its own thread, so hiding
            // goes back through runOnUiThread, unless the screen has been left by then.
            if (event.percent == 100) {
                val timer = Timer()
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        activity?.runOnUiThread { txt.visibility = View.GONE }
                        // Its one task done, the timer's thread ends.
                        timer.cancel()
                    }
                }, 3000)
            }

        }

    }

    /**
     * Paired with the unregister in onStop, so events arrive only while the fragment is started.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)

        // Leaving the screen also ends any running speech.
        speechUtil?.stopService()
    }

    /**
     * The favorite action flips the current page's favorite state; item.isChecked holds the state
     * that onCreateOptionsMenu read from the datasource.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.itemId == R.id.action_edition_fav) {
            val viewPager = requireView().findViewById<CustomViewPager>(R.id.viewPager) ?: return super.onOptionsItemSelected(item)
            val issue = issue ?: return super.onOptionsItemSelected(item)
            val pages = pages ?: return super.onOptionsItemSelected(item)

            val dataSource = (requireActivity().application as MavenFlipApp).datasourcereadonly
            // In double-page mode the left page of the spread is the one favorited or shared.
            val page = pages[pageIndex(viewPager.currentItem)]

            if (item.isChecked) {
                dataSource.deleteFavorite(getCd(issue.idPublish!!), issue.ed, page.pageId)
            } else {
                dataSource.insertFavorite(getCd(issue.idPublish!!), issue.ed, page.pageId, page.thumb, issue.data, issue.titulo)
            }

            // Rebuilding the menu runs onCreateOptionsMenu again, which reads the new state and
            // swaps the star icon.
            requireActivity().invalidateOptionsMenu()
        } else if (item.itemId == R.id.action_edition_share) {
            val viewPager = requireView().findViewById<CustomViewPager>(R.id.viewPager) ?: return super.onOptionsItemSelected(item)
            val issue = issue ?: return super.onOptionsItemSelected(item)
            val pages = pages ?: return super.onOptionsItemSelected(item)
            val page = pages[pageIndex(viewPager.currentItem)]

            // The link is the issue's share link with an ipg parameter holding the page id.
            val shareMsg = "${issue.linkshare}&ipg=${page.pageId}"

            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"

            shareIntent.putExtra(
                Intent.EXTRA_TEXT,
                "${resources.getString(R.string.otherMsg)} $shareMsg"
            )
            startActivity(Intent.createChooser(shareIntent, "Share using generico"))

        }
        // Both handled actions fall through here, so the result is always the superclass's.
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {

        // The tint is applied to every icon, and mutate() comes first so the color filter does not
        // affect other users of the same drawable.
        inflater.inflate(R.menu.neoflip_edition_toolbar, menu)

        for (i in 0 until menu.size()) {
            val drawable = menu.getItem(i).icon
            drawable?.let {
                drawable.mutate()
                val color = ContextCompat.getColor(requireContext(), if (isDarkMode) android.R.color.white else android.R.color.black)
                drawable.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
            }
        }

        // Before the edition has loaded, the menu keeps only the tinted default icons.
        val viewPager = requireView().findViewById<CustomViewPager>(R.id.viewPager) ?: return super.onCreateOptionsMenu(menu, inflater)
        val issue = issue ?: return super.onCreateOptionsMenu(menu, inflater)
        val pages = pages ?: return super.onCreateOptionsMenu(menu, inflater)

        val dataSource = (requireActivity().application as MavenFlipApp).datasourcereadonly
        val page = pages[pageIndex(viewPager.currentItem)]

        val isFavorite = dataSource.isFavorite(getCd(issue.idPublish!!), issue.ed, page.pageId)

        // Item 0 is taken as the favorite action; its icon is replaced by a new drawable that gets
        // no tint, and isChecked records the state for the next click.
        menu.getItem(0).setIcon(ContextCompat.getDrawable(requireContext(), if (isFavorite) R.drawable.ic_neoflip_favorite_selected else R.drawable.ic_neoflip_star))

        menu.getItem(0).isChecked = isFavorite

        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * issue.data is turned into a Date for the formatted toolbar title; the style flag is false,
     * the light style.
     */
    private fun setToolbar() {
        val issue = issue ?: return

        val activity = requireActivity() as NeoFlipEditionActivity
        val date = Date(issue.data)
        activity.setToolbarStyle(false, DateUtil.formatFullDate(date))
    }

    /**
     * showEdition must come first: it creates the pager adapter, and setDescriptionReader reads
     * the pager's current item.
     */
    private fun completeLoad() {
        showEdition()
        showMenu()
        setToolbar()
        setListener()
    }

    /**
     * Wires the bottom-bar icons and the read-mode buttons; it runs once per load, through
     * completeLoad.
     */
    private fun setListener() {
        requireView().findViewById<ImageView>(R.id.imgPages)?.setOnClickListener {
            val activity = requireActivity() as NeoFlipEditionActivity
            val fragment = NeoFlipEditionPagesFragment()

            val bundle = Bundle()
            // The pages fragment receives the edition id as a Serializable, while the search
            // fragment below gets it as a String.
            ed?.let { bundle.putSerializable("ed", it) }
            fragment.arguments = bundle

            activity.setContainer(fragment)
        }

        // Night mode is applied by rebuilding the pager adapter; showEdition resets the position
        // and may jump to the pageId argument, so the current item is saved before and restored
        // after.
        requireView().findViewById<ImageView>(R.id.imgMoon)?.setOnClickListener {
            val viewPager = requireView().findViewById<CustomViewPager>(R.id.viewPager) ?: return@setOnClickListener

            isDarkMode = !isDarkMode

            val currentItem = viewPager.currentItem
            showEdition()
            viewPager.currentItem = currentItem

            issue?.let {
                val activity = requireActivity() as NeoFlipEditionActivity
                activity.setToolbarStyle(isDarkMode, DateUtil.formatFullDate(Date(it.data)))
            }

            requireActivity().invalidateOptionsMenu()

            setBarColor()
            showMenu()
        }

        requireView().findViewById<ImageView>(R.id.imgVol)?.setOnClickListener {
            startRead()
        }

        requireView().findViewById<ImageView>(R.id.imgSearch)?.setOnClickListener {
            val activity = requireActivity() as NeoFlipEditionActivity
            val fragment = NeoFlipEditionSearchFragment()

            val bundle = Bundle()
            ed?.let { bundle.putString("ed", it) }
            arguments?.getString("keyword")?.let { bundle.putString("keyword", it) }
            // Forwards the stored search position; getInt gives 0 when the argument is missing.
            arguments?.let { bundle.putInt("indexSearch", it.getInt("indexSearch")) }

            fragment.arguments = bundle
            activity.setContainer(fragment)
        }

        // The initial styling marks "read this page" as selected, which matches readUntilEnd
        // starting as false.
        val btnReadThisPage = requireView().findViewById<Button>(R.id.btn_read_this_page)
        btnReadThisPage?.let { btn ->
            setButtonSelected(btnReadThisPage)

            btn.setOnClickListener {
                readUntilEnd = false
                setButtonSelected(btnReadThisPage)

                requireView().findViewById<Button>(R.id.btn_read_end)?.let {
                    setButton(it)
                }
            }
        }

        requireView().findViewById<Button>(R.id.btn_read_end)?.let { btn ->
            setButton(btn)

            // The two read-mode buttons act as a pair: choosing one selects it and restyles the
            // other as unselected.
            btn.setOnClickListener {
                readUntilEnd = true
                setButtonSelected(btn)

                requireView().findViewById<Button>(R.id.btn_read_this_page)?.let {
                    setButton(it)
                }
            }
        }

        requireView().findViewById<Button>(R.id.btn_stop_read)?.let { btn ->
            btn.setOnClickListener {
                speechUtil!!.stopService()
                stoppedRead()
            }
        }
    }

    /**
     * Colors follow isDarkMode: icons and status text are white on a black bar in night mode, and
     * black on white otherwise.
     */
    private fun setBarColor() {

        listOf(
            requireView().findViewById<ImageView>(R.id.imgPages),
            requireView().findViewById<ImageView>(R.id.imgVol),
            requireView().findViewById<ImageView>(R.id.imgMoon),
            requireView().findViewById<ImageView>(R.id.imgSearch)
        ).forEach {
            it?.colorFilter = PorterDuffColorFilter(
                ContextCompat.getColor(
                    requireContext(),
                    if (isDarkMode) android.R.color.white else android.R.color.black
                ), PorterDuff.Mode.SRC_IN
            )
        }

        requireView().findViewById<LinearLayout>(R.id.barEditionReaderExpansible)?.background = ContextCompat.getDrawable(
            requireContext(), if (isDarkMode) android.R.color.black else android.R.color.white
        )

        requireView().findViewById<TextView>(R.id.txtStatusBar)?.let {
            it.setTextColor(ContextCompat.getColor(requireContext(), if (isDarkMode) android.R.color.white else android.R.color.black))
        }

    }

    /**
     * When indexes is null, nothing changes and maxHeight keeps its old value.
     */
    private fun showMenu() {

        indexes?.let {

            if (it.isNotEmpty()) {

                // The bar may grow to one base bar height per index row, capped at six rows; for
                // example, 10 rows with a base of 56 px gives 56 × 6 = 336 px.
                maxHeight =
                    (requireActivity().resources.getDimension(R.dimen.neoflip_edition_bottom_bar_height)).toInt() * if (it.size > 6) 6 else it.size

                // Picking an entry jumps to its page, collapses the bar back to the base height
                // and refreshes the status text. For example, numberPage 5 is page index 4, which
                // is pager position (4 + 1) / 2 = 2 in spreads or 4 on single pages.
                val adapter = NeoFlipEditionMenuBarAdapter(it, isDarkMode) { index ->
                    val viewPager =
                        requireView().findViewById<CustomViewPager>(R.id.viewPager) ?: return@NeoFlipEditionMenuBarAdapter
                    // numberPage is one-based while pages are zero-based; a spread holds two pages.
                    viewPager.currentItem = pagerPosition(index.numberPage - 1)

                    val barEditionReaderExpansible = requireView().findViewById<LinearLayout>(R.id.barEditionReaderExpansible)
                    slideSize(
                        barEditionReaderExpansible.layoutParams.height,
                        (requireActivity().resources.getDimension(R.dimen.neoflip_edition_bottom_bar_height)).toInt()
                    )

                    setDescriptionReader(viewPager.currentItem)
                }

                // Runs again on every night-mode toggle, so the list is rebound with a fresh
                // adapter in the new colors.
                requireView().findViewById<RecyclerView>(R.id.recyclerIndex)?.let { recyclerView ->
                    recyclerView.adapter = adapter
                    recyclerView.layoutManager = LinearLayoutManager(requireContext())
                }

            } else {
                // With no index entries, the bar opens to three base heights and shows the "no
                // results" label.
                maxHeight =
                    (requireActivity().resources.getDimension(R.dimen.neoflip_edition_bottom_bar_height)).toInt() * 3
                requireView().findViewById<TextView>(R.id.txtNoResults)?.visibility = View.VISIBLE
            }

        }

    }

    /**
     * Used when the edition is not in the local database: it fetches the issue, then its pages and
     * indexes, stores them through the writable datasource and queues the stored issue for
     * download.
     */
    private fun downloadFromScratch(ed: String) {

        val application = requireActivity().application
        val viewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(application).create(IssueViewModel::class.java)
        viewModel.getIssue(ed).observe(viewLifecycleOwner) { issue ->
            issue?.let {

                // Baixa pages e indexes na mão
                viewModel.getPages(getCd(0), ed).observe(viewLifecycleOwner) { requestIssue ->
                    requestIssue?.let {
                        val application = requireActivity().application as MavenFlipApp
                        val wDatasource = application.datasourceWrite

                        this.pages = requestIssue.pages
                        this.indexes = requestIssue.indexes
                        // createIssuePage returns the stored issue, whose dbId is then used to
                        // queue the download.
                        this.issue = wDatasource.createIssuePage(issue, requestIssue.pages, requestIssue.indexes)

                        completeLoad()

                        val downloaderController = application.downloaderController
                        downloaderController.addIssueforDownload(this.issue!!.dbId)

                    } ?: Toast.makeText(requireContext(), getString(R.string.neoflip_error_edition_load), Toast.LENGTH_LONG).show()
                }

            } ?: Toast.makeText(requireContext(), getString(R.string.neoflip_error_edition_load), Toast.LENGTH_LONG).show()
        }

    }

    /**
     * Sets each index entry's numberPage to the one-based position of its page in pages; an entry
     * whose pageId is absent gets -1 + 1 = 0. For example, a matching page at index 3 gives
     * numberPage 4.
     */
    private fun setNumberPage(pages: List<Page>, indexes: List<Index>) {
        for (i in indexes.indices) {
            indexes[i].numberPage = pages.indexOfFirst { it.pageId == indexes[i].pageId } + 1
        }
    }

    /**
     * Chooses one of three paths: no local copy, a local copy whose download is unfinished and not
     * running, or a local copy that is complete or still downloading.
     */
    private fun loadEdition() {
        val application = requireActivity().application as MavenFlipApp
        val dataSource = application.datasourcereadonly
        ed?.let { ed ->

            if (application.isOnline() && application.config.isOnlyWifi() && (NetworkUtil.getConnectivityStatus(context) != NetworkUtil.TYPE_WIFI)) {
                // When only-Wi-Fi is set and the device is online but not on Wi-Fi, nothing loads;
                // the dialog's Ok leaves the screen.
                val alertDialog = AlertDialog.Builder(requireContext())
                alertDialog.setMessage(getString(R.string.neoflip_only_wifi_message))

                alertDialog.setPositiveButton("Ok") { _: DialogInterface, _: Int ->
                    requireActivity().onBackPressed()
                }

                alertDialog.create()
                alertDialog.show()

                return
            }

            // Procura dos dados no banco
            val issueLocal = dataSource.getIssueByEd(ed)
            if (issueLocal == null) {
                Log.d("NeoFlipEditionFragment", "Edição downloadFromScratch")
                downloadFromScratch(ed)

            } else {

                val controller = application.downloaderController

                // Se não terminou o download e não está baixando, pega as páginas da internet
                if ((issueLocal.downloadStatus < 100) && !controller.isDownloading(issueLocal.ed)) {

                    Log.d("NeoFlipEditionFragment", "Edição existe mas sem download")

                    // The download is queued, but the pages shown are fetched now through the view
                    // model instead of waiting for it.
                    application.downloaderController.addIssueforDownload(issueLocal.dbId)

                    val viewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(application).create(IssueViewModel::class.java)
                    viewModel.getPages(getCd(issueLocal.idPublish!!), issueLocal.ed).observe(viewLifecycleOwner) { issue ->
                        issue?.let {

                            this.pages = issue.pages
                            this.indexes = issue.indexes

                            // Index entries from this source get their numberPage computed here,
                            // which getBook and the index list's jumps rely on.
                            pages?.let { pages ->
                                indexes?.let { indexes ->
                                    setNumberPage(pages, indexes)
                                }
                            }

                            this.issue = issueLocal
                            completeLoad()
                        } ?: Toast.makeText(requireContext(), getString(R.string.neoflip_error_edition_load), Toast.LENGTH_LONG).show()
                    }

                } else {
                    Log.d("NeoFlipEditionFragment", "Edição existe já baixada")

                    // A complete or running download reads pages and indexes straight from the
                    // local database.
                    pages = dataSource.getAllPage(issueLocal.dbId, false)
                    indexes = dataSource.getAllIndex(issueLocal.dbId)

                    this.issue = issueLocal
                    completeLoad()
                }
            }

        }
    }

    /**
     * Returns the cd of the stored publish with this id, or the default string resource when none
     * is stored.
     */
    private fun getCd(idPublish: Int): String {
        val dataSource = (requireActivity().application as MavenFlipApp).datasourcereadonly
        val publish = dataSource.getPublish(idPublish)

        return when (publish == null) {
            true -> getString(R.string.cd)
            false -> publish.cd
        }

    }

    /**
     * Double pages need landscape and the single-page-landscape setting off; every call here omits
     * orientation, so the current configuration is used.
     */
    private fun isDoublePage(orientation: Int? = null): Boolean {

        val application = requireActivity().application as MavenFlipApp
        val orientationUser = (orientation ?: resources.configuration.orientation)
        return ((orientationUser == Configuration.ORIENTATION_LANDSCAPE) && !application.config.isSinglePageLandscape())

    }

    /**
     * The index in pages of the page shown at a pager position. A spread gives its left page, as
     * item n shows pages 2n-1 and 2n; position 0 is the cover.
     */
    private fun pageIndex(position: Int): Int {
        // For example, in spreads position 3 gives index 2 × 3 - 1 = 5, while position 0 stays 0.
        return if (isDoublePage() && position > 0) 2 * position - 1 else position
    }

    /** The pager position showing the page at this index in pages: in spreads, (index + 1) / 2. */
    private fun pagerPosition(pageIndex: Int): Int {
        // For example, indexes 5 and 6 both give (5 + 1) / 2 = (6 + 1) / 2 = 3, and index 0, the
        // cover, gives 0.
        return if (isDoublePage()) (pageIndex + 1) / 2 else pageIndex
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        val viewPager = requireView().findViewById<CustomViewPager>(R.id.viewPager) ?: return

        val application = requireActivity().application as MavenFlipApp
        // Until the edition has loaded (or while the Wi-Fi question is shown) there is no adapter.
        val adapter = viewPager.adapter as? NeoFlipEditionAdapter ?: return
        // Same test as isDoublePage, but it uses the new configuration, because the mode has to be
        // known before the position is remapped.
        adapter.isDoublePage = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && !application.config.isSinglePageLandscape())

        var currentItem = viewPager.currentItem
        if (currentItem > 1) {
            // Remaps the pager position between single-page and double-page layouts.
            // adapter.isDoublePage already holds the new mode, because it was set above.
            // Positions 0 and 1 map to themselves. Going to double pages, single item 3 (page 4)
            // becomes 3 / 2 + 3 % 2 = 2. Going to single pages, double item 2 becomes 2 * 2 - 1 =
            // 3.
            currentItem = if (adapter.isDoublePage) currentItem / 2 + (currentItem % 2) else (2 * currentItem - 1)
        }

        // Setting the same adapter again makes the pager rebuild its items in the new mode before
        // the remapped position is applied.
        viewPager.adapter = adapter
        viewPager.currentItem = currentItem

    }

    /**
     * A tap on a page toggles the bar: an open bar of any height collapses to 0 and hides the
     * action bar, and a collapsed one returns to the base height, not maxHeight, and shows it.
     */
    private fun toggleBars() {
        val barEditionReaderExpansible = requireView().findViewById<LinearLayout>(R.id.barEditionReaderExpansible) ?: return
        val activity = requireActivity() as NeoFlipEditionActivity
        if (barEditionReaderExpansible.layoutParams.height > 0) {
            barEditionReaderExpansible.layoutParams.height = 0
            barEditionReaderExpansible.requestLayout()
            activity.setActionBarVisible(false)
        } else {
            barEditionReaderExpansible.layoutParams.height = (requireActivity().resources.getDimension(R.dimen.neoflip_edition_bottom_bar_height)).toInt()
            barEditionReaderExpansible.requestLayout()
            activity.setActionBarVisible(true)
        }

        WindowCompat.setDecorFitsSystemWindows(
            requireActivity().window, barEditionReaderExpansible.visibility == View.VISIBLE
        )

    }

    private fun showEdition() {
        val viewPager = requireView().findViewById<CustomViewPager>(R.id.viewPager) ?: return
        this.pages?.let { pages ->

            viewPager.adapter = NeoFlipEditionAdapter(childFragmentManager, pages, isDoublePage(), isDarkMode) {
                toggleBars()
            }

            // A pageId argument opens the edition at that page, or at the spread holding it. If no
            // page has that id, indexOfFirst gives -1, which ends on the first item.
            val pageId = arguments?.getInt("pageId", 0) ?: 0
            if (pageId > 0) {
                viewPager.currentItem = pagerPosition(pages.indexOfFirst { it.pageId == pageId })
            }

            setDescriptionReader(viewPager.currentItem)

            // Passing true draws the pages in reverse order, which the depth transformer's
            // stacking effect relies on.
            viewPager.setPageTransformer(true, DepthPageTransformer())
            // showEdition runs again on each night-mode toggle: the listener of the last run is
            // the only one kept.
            viewPager.clearOnPageChangeListeners()
            viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {}
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
                // Each new position refreshes the status text and rebuilds the menu, so the
                // favorite star follows the visible page.
                override fun onPageSelected(position: Int) {
                    setDescriptionReader(position)

                    requireActivity().invalidateOptionsMenu()
                }
            })
        }
    }

    /**
     * Dragging the bar resizes it between the base bar height and maxHeight. The inner footer
     * always takes the height above the base, and on release the bar animates fully open or closed
     * according to the last drag direction. The listener returns true, so it consumes every event.
     */
    private fun setTouch() {
        requireView().findViewById<LinearLayout>(R.id.barEditionReaderExpansible)?.let { barExpansible ->
            barExpansible.setOnTouchListener { _, event ->
                when (event?.action) {
                    MotionEvent.ACTION_DOWN -> {
                        yTouch = event.y
                        Log.d("Debug", "ACTION_DOWN X=${event.x}  Y=${event.y}")
                    }
                    MotionEvent.ACTION_CANCEL -> {
                        yTouch = null
                        Log.d("Debug", "ACTION_CANCEL")
                    }
                    MotionEvent.ACTION_MOVE -> {

                        /*y - yTouch  --- Vira pra baixo*/
                        /*yTouch - y  --- Vira pra cima*/

                        if (yTouch == null) return@setOnTouchListener true

                        val layoutParams = barExpansible.layoutParams
                        if (yTouch!! < event.y) {
                            // Because yTouch is set only on ACTION_DOWN, factor is the whole
                            // distance since the finger went down, and it is applied to the
                            // current height on each move.
                            val factor = event.y - yTouch!!
                            val minHeight = (requireActivity().resources.getDimension(R.dimen.neoflip_edition_bottom_bar_height)).toInt()
                            // Both branches clamp to the base height; for example, a height of 200
                            // with factor 100 and a base of 56 gives max(100, 56) = 100.
                            layoutParams.height =
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) max((layoutParams.height - factor).toInt(), minHeight) else (layoutParams.height - factor).toInt().coerceAtLeast(
                                    minHeight
                                )
                            barExpansible.layoutParams = layoutParams

                            topFlow = false

                            Log.d("Debug", "ACTION_MOVE DESCENDO X=${event.x}  Y=${event.y}")
                        } else if (yTouch!! > event.y) {
                            val factor = yTouch!! - event.y
                            // Growth stops at maxHeight, so with maxHeight still 0 an upward drag
                            // sets the height to 0.
                            layoutParams.height = min((layoutParams.height + factor).toInt(), maxHeight)
                            barExpansible.layoutParams = layoutParams

                            topFlow = true
                            Log.d("Debug", "ACTION_MOVE SUBINDO X=${event.x}  Y=${event.y}")
                        }

                        requireView().findViewById<LinearLayout>(R.id.barEditionReaderFooterInner).let {
                            if (it.visibility == View.GONE) {
                                requireView().findViewById<LinearLayout>(R.id.barEditionReaderFooterInner).visibility = View.VISIBLE
                            }

                            val barEditionReaderFooterInner = requireView().findViewById<LinearLayout>(R.id.barEditionReaderFooterInner)
                            val footerInnerParams = barEditionReaderFooterInner.layoutParams
                            // The inner footer gets whatever the bar has above its base height;
                            // for example, a bar of 200 with a base of 56 leaves 144.
                            footerInnerParams.height = (layoutParams.height - requireActivity().resources.getDimension(R.dimen.neoflip_edition_bottom_bar_height)).toInt()
                            requireView().findViewById<LinearLayout>(R.id.barEditionReaderFooterInner).layoutParams = footerInnerParams

                        }
                    }
                    MotionEvent.ACTION_UP -> {
                        // A release at the same y as the press, as in a plain tap, leaves the
                        // height as it is.
                        if (yTouch != event.y) {
                            if (topFlow) {
                                slideSize(barExpansible.layoutParams.height, maxHeight)
                            } else {
                                slideSize(barExpansible.layoutParams.height, (requireActivity().resources.getDimension(R.dimen.neoflip_edition_bottom_bar_height)).toInt())
                            }
                        }

                        yTouch = null
                        Log.d("Debug", "ACTION_UP X=${event.x}  Y=${event.y}")

                    }
                }

                true
            }
        }
    }

    /**
     * Animates the bar height over 300 ms with acceleration and deceleration. Each frame also sets
     * the inner footer to the bar height minus the base height, so it reaches 0 when the bar
     * settles at the base.
     */
    private fun slideSize(currentHeight: Int, newHeight: Int) {

        val slideAnimator = ValueAnimator.ofInt(currentHeight, newHeight).setDuration(300)
        slideAnimator.addUpdateListener {
            val value = it.animatedValue as Int
            requireView().findViewById<LinearLayout>(R.id.barEditionReaderExpansible).layoutParams.height = value

            requireView().findViewById<LinearLayout>(R.id.barEditionReaderExpansible)?.let { requireView().findViewById<LinearLayout>(R.id.barEditionReaderExpansible).requestLayout() }

            val barEditionReaderFooterInner = requireView().findViewById<LinearLayout>(R.id.barEditionReaderFooterInner)
            val footerInnerParams = barEditionReaderFooterInner.layoutParams
            footerInnerParams.height =
                requireView().findViewById<LinearLayout>(R.id.barEditionReaderExpansible).layoutParams.height - (requireActivity().resources.getDimension(R.dimen.neoflip_edition_bottom_bar_height)).toInt()
            requireView().findViewById<LinearLayout>(R.id.barEditionReaderFooterInner)?.requestLayout()
        }

        val animationSet = AnimatorSet()
        animationSet.play(slideAnimator)
        animationSet.interpolator = AccelerateDecelerateInterpolator()
        animationSet.start()
    }

    /**
     * Writes "Pág. …" into the status bar, prefixed with the current section title when there is
     * one. It returns early when the fragment has no activity or the activity is finishing.
     */
    fun setDescriptionReader(position: Int) {

        if ((activity == null) || requireActivity().isFinishing) return

        // The section is looked up by the page index, which in spreads is the left page.
        val book = getBook(pageIndex(position))
        var pageDescription = ""

        pages?.let { pages ->
            val application = requireActivity().application as MavenFlipApp
            if ((resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) && !application.config.isSinglePageLandscape()) {
                if (position == 0) {
                    pageDescription = "1"
                } else {
                    // Em página dupla, cada posição mostra duas páginas (a capa fica sozinha)
                    val first = (2 * position) - 1
                    val second = first + 1
                    // The right-hand page is shown only if it lies inside pages; when the
                    // second-to-last page has an empty thumb, the last two count as absent. For
                    // example, with 10 pages and a non-empty thumb, position 4 gives first 7 and
                    // second 8 < 10, so "8 e 9", while position 5 gives second 10, not < 10, so
                    // "10".
                    val isDouble = second < (pages.size - if (pages[pages.size - 2].thumb == "") 2 else 0)

                    pageDescription = "${first + 1}${if (isDouble) " e ${second + 1}" else ""}"
                }

            } else {
                pageDescription = "${position + 1}"
            }
        }

        if (book.isNullOrBlank()) {
            requireView().findViewById<TextView>(R.id.txtStatusBar)?.text = "Pág. $pageDescription"
        } else {
            requireView().findViewById<TextView>(R.id.txtStatusBar)?.text = "$book - Pág. $pageDescription"
        }
    }

    /**
     * Scans indexes from the end and returns the title of the last entry whose zero-based start
     * page is at or before position, so it finds the section holding that page only when entries
     * are in page order. For example, entries at numberPage 1, 5 and 9 with position 6 skip 9 (6 <
     * 8) and return the one at 5. It returns null when indexes is null or no entry fits.
     */
    private fun getBook(position: Int): String? {

        indexes?.let { indexes ->
            for (i in indexes.size - 1 downTo 0) {
                if (position >= indexes[i].numberPage - 1) {
                    return indexes[i].title
                }
            }
        }

        return null
    }

    /**
     * The volume icon works as a toggle: while speech is playing it stops it, otherwise it reads
     * the stored text of the current page, the left one in spreads.
     */
    private fun startRead() {

        if (speechUtil != null && speechUtil!!.playing) {
            speechUtil!!.stopService()
            stoppedRead()
            return
        }

        this.pages?.let { pages ->
            requireView().findViewById<CustomViewPager>(R.id.viewPager).let {
                startSpeech(getPageText(pages[pageIndex(it.currentItem)].pageId))
            }
        }

    }

    /**
     * Speech callbacks may arrive off the main thread, so the UI work is posted with
     * runOnUiThread. This undoes startedRead: the screen may sleep again, the play bar hides,
     * paging returns and the bar icons are re-enabled.
     */
    private fun stoppedRead() {
        val activity = requireActivity()
        activity.runOnUiThread {
            activity.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            requireView().findViewById<RelativeLayout>(R.id.playBar)?.visibility = View.GONE
            requireView().findViewById<CustomViewPager>(R.id.viewPager)?.setPagingEnabled(true)

            startedReadBottomEnabled(true)
        }
    }

    /**
     * While reading, the screen is kept on and swiping is turned off so the page being read stays
     * in view. The volume icon is left enabled because it also stops reading.
     */
    private fun startedRead() {
        val activity = requireActivity()
        activity.runOnUiThread {
            activity.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            requireView().findViewById<RelativeLayout>(R.id.playBar)?.visibility = View.VISIBLE
            requireView().findViewById<CustomViewPager>(R.id.viewPager)?.setPagingEnabled(false)

            startedReadBottomEnabled(false)
        }
    }

    private fun startedReadBottomEnabled(isEnabled: Boolean) {
        listOf(
            requireView().findViewById<ImageView>(R.id.imgPages),
            requireView().findViewById<ImageView>(R.id.imgMoon),
            requireView().findViewById<ImageView>(R.id.imgSearch)
        ).forEach {
            it?.isEnabled = isEnabled
        }
    }

    /**
     * Creates a new SpeechUtil for one page's text. The message is spoken only once the service
     * reports started(), and done() either stops or moves on to the next pager item when
     * readUntilEnd is set.
     */
    private fun startSpeech(message: String) {
        speechUtil = SpeechUtil(object : SpeechDelegate {
            override fun done() {
                requireActivity().runOnUiThread {
                    if (readUntilEnd) {
                        val adapter = requireView().findViewById<CustomViewPager>(R.id.viewPager).adapter
                        // The last pager item ends continuous reading; otherwise the pager is
                        // advanced and startSpeech runs again with the next item's page text,
                        // replacing speechUtil.
                        if (requireView().findViewById<CustomViewPager>(R.id.viewPager).currentItem + 1 == adapter!!.count) {
                            stoppedRead()
                        } else {
                            requireView().findViewById<CustomViewPager>(R.id.viewPager).currentItem = requireView().findViewById<CustomViewPager>(R.id.viewPager).currentItem + 1
                            pages?.let {
                                startSpeech(getPageText(it[pageIndex(requireView().findViewById<CustomViewPager>(R.id.viewPager).currentItem)].pageId))
                            }
                        }
                    } else stoppedRead()
                }
            }

            override fun error() {
                requireActivity().runOnUiThread {
                    Toast.makeText(requireActivity(), "Houve um erro ao carregar o áudio.", Toast.LENGTH_SHORT).show()
                }
                // stoppedRead posts its own UI work, so it is called outside the runOnUiThread
                // block.
                stoppedRead()
            }

            override fun started() {
                startedRead()
                speechUtil?.speech(message)
            }

            override fun finalized() {
                stoppedRead()
            }
        })

        // A failure to start the speech service is shown as a toast with the exception's message
        // and not rethrown.
        try {
            speechUtil!!.startService(requireContext())
        } catch (e: Exception) {
            Toast.makeText(requireContext(), e.message, Toast.LENGTH_LONG).show()
        }

    }

    /**
     * Unselected look for a read-mode button; setButtonSelected below applies the selected look.
     */
    private fun setButton(button: Button) {
        button.setBackgroundResource(R.drawable.bg_play_read)
        button.setTextColor(resources.getColor(R.color.dynamic_read_light))
        button.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.ic_book_play3_light), null, null, null)
    }

    private fun setButtonSelected(button: Button) {
        button.setBackgroundResource(R.drawable.bg_play_read_selected)
        button.setTextColor(resources.getColor(R.color.dynamic_read_dark))
        button.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.ic_book_play3_dark), null, null, null)

    }

    /**
     * Reads the stored text of a page from the read-only datasource; this is the text the speech
     * reads aloud.
     */
    private fun getPageText(pageId: Int): String {
        val application = requireActivity().application as MavenFlipApp
        val dataSource = application.datasourcereadonly
        return dataSource.getPageText(pageId).textContent
    }

}

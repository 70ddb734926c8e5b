/*
 * Shows an issue's pages in a CustomViewPager through PdfReaderAdapter: one page per position, or
 * spreads in landscape unless the app config asks for single pages there. openData loads pages,
 * indexes and the issue either from the online IssueViewModel or from the read-only local
 * datasource, and completeData then sets up the pager, bottom bar and action bar. Pager positions
 * and page indexes differ in spread mode: spread 0 is page 0 and spread n holds pages 2n-1 and 2n,
 * and several methods convert between the two. A thumbnail overlay inflated from a ViewStub lets
 * the user jump by page or by index. SpeechUtil reads the current page's text aloud and can move
 * on page by page until the last position.
 */
package com.maven.mavenflip.view.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.viewpager.widget.ViewPager

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Index
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.Page
import com.maven.mavenflip.util.CustomViewPager
import com.maven.mavenflip.util.SpeechDelegate
import com.maven.mavenflip.util.SpeechUtil
import com.maven.mavenflip.util.pagetransformer.CarouselEffectTransformer
import com.maven.mavenflip.util.pagetransformer.DepthPageTransformer
import com.maven.mavenflip.view.adapter.PdfReaderAdapter
import com.maven.mavenflip.view.adapter.PdfReaderPagesAdapter
import com.maven.mavenflip.view.fragment.PdfViewFragment
import com.maven.mavenflip.viewmodel.IssueViewModel

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

class PdfViewActivity : MavenFlipBaseActivity(), PdfViewFragment.OnPdfReaderListener {

    /**
     * Lazy lookups resolve on first access, so none of these views may be touched before
     * setContentView in onCreate.
     */
    private val viewPager: CustomViewPager by lazy { findViewById<CustomViewPager>(R.id.pagerPdf) }
    private val bottomBar: BottomNavigationView by lazy { findViewById<BottomNavigationView>(R.id.pagerPdfBottomBar) }
    private val viewStub: ViewStub by lazy { findViewById<ViewStub>(R.id.pagerPdfLayerChoosePages) }
    private val layoutMain: FrameLayout by lazy { findViewById<FrameLayout>(R.id.pagerPdfLayoutMain) }

    /**
     * Set in openData, at once when offline and only when the view model delivers data when
     * online; reading it earlier throws.
     */
    private lateinit var actualIssue: Issue
    /**
     * Stays null until the pages are loaded; onCreateOptionsMenu and onConfigurationChanged check
     * for null, while the other methods assume the pages are loaded and use !!.
     */
    private var pages: List<Page>? = null
    private lateinit var indexes: List<Index>
    /**
     * Chosen with the two play bar buttons; the speech done() callback reads it to decide whether
     * to move on to the next page.
     */
    private var readUntilEnd: Boolean = false
    /**
     * Replaced on each openChoosePages call; calculateChoosePagesView removes the current instance
     * after one layout pass.
     */
    private lateinit var listenerChoosePages: OnGlobalLayoutListener
    /**
     * Null until the ViewStub is first inflated; a ViewStub can be inflated only once, so later
     * openings reuse this view.
     */
    private var viewChoosePages: View? = null
    private lateinit var cd: String
    /**
     * Read from the "online" extra; it picks the data source, disables search, and chooses how
     * page text is fetched for speech.
     */
    private var isOnline: Boolean = false

    companion object {
        /**
         * Request code matched in onActivityResult for results from the search screen.
         */
        const val SEARCH_RESULT = 9876
    }

    /**
     * A new instance is created for every startSpeech call, so this always refers to the latest
     * reading session; null before the first one.
     */
    var speechUtil: SpeechUtil? = null
    /**
     * Toggled by setModeView and handed to each PdfViewFragment in onAttachFragment.
     */
    private var nightMode = false

    /**
     * These play bar views come from the br.com.cruzeirosul.R resource class, not from the app's
     * own R.
     */
    private val btnThisPage: Button by lazy { findViewById<Button>(br.com.cruzeirosul.R.id.btn_read_this_page) }
    private val btnToEnd: Button by lazy { findViewById<Button>(br.com.cruzeirosul.R.id.btn_read_end) }
    private val btnStopRead: Button by lazy { findViewById<Button>(br.com.cruzeirosul.R.id.btn_stop_read) }
    private val playBar: ViewGroup by lazy { findViewById<ViewGroup>(br.com.cruzeirosul.R.id.playBar) }


    /**
     * Only the share item is handled here; every item, shared or not, is still passed to super and
     * its result returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.nav_share)
            openShare()
        return super.onOptionsItemSelected(item)
    }

    /**
     * Shows the page counter for the current position, and runs again after each
     * invalidateOptionsMenu call. With 10 pages in spread mode: spread 0 gives "1/10"; spread 3
     * gives 3*2=6 < 10, so idx 5 and "6-7/10"; spread 5 gives 10, not below 10, so "10/10" for the
     * last single page. With 9 pages, spread 4 gives idx 7 and "8-9/9".
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.pdf_reader_toolbar, menu)

        pages?.let {
            if (isDoublePage()) {
                if (viewPager.currentItem == 0) {
                    val title = "${viewPager.currentItem + 1}/${it.size}"
                    menu.findItem(R.id.nav_page_index)?.title = title
                } else if (viewPager.currentItem * 2 < it.size) {
                    val idx = viewPager.currentItem * 2 - 1

                    val title = "${idx + 1}-${idx + 2}/${it.size}"
                    menu.findItem(R.id.nav_page_index)?.title = title
                } else {
                    val title = "${it.size}/${it.size}"
                    menu.findItem(R.id.nav_page_index)?.title = title
                }
            } else {
                val title = "${viewPager.currentItem + 1}/${it.size}"
                menu.findItem(R.id.nav_page_index)?.title = title
            }
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set first because every view field is a lazy findViewById.
        setContentView(R.layout.activity_pdf_view)
        openData()
        // Disables the spread-incompatible bottom items even while online pages are still loading.
        checkBottomResource()
        invalidateOptionsMenu()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Online pages may still be loading; completeData then builds the adapter for this orientation.
        if (pages == null) {
            checkBottomResource()
            return
        }

        // The orientation from the new configuration is passed explicitly rather than read from
        // resources.
        val isDoublePage = isDoublePage(newConfig.orientation)
        // pages being non-null means completeData has already set a PdfReaderAdapter, whose mode
        // is compared with the new one.
        val wasDoublePage = (viewPager.adapter as PdfReaderAdapter).isDoublePage
        var position = viewPager.currentItem

        // A fresh adapter is built for the new mode, so the old position has to be mapped and
        // applied again.
        viewPager.adapter = PdfReaderAdapter(supportFragmentManager, isOnline, pages!!, isDoublePage)

        // When the mode changes, the position is converted from the old mode to the new one;
        // positions 0 and 1 mean the same in both modes. To spreads: page index 4 becomes
        // (4/2)+(4%2) = 2. To pages: spread 2 becomes 2*2-1 = 3, the first page of that pair.
        position = if (position > 1 && isDoublePage != wasDoublePage) {
            if (isDoublePage) {
                (position / 2) + (position % 2)
            } else {
                (position * 2) - 1
            }
        } else position

        viewPager.currentItem = position

        // Re-enables or disables the second and third bottom items to match the new mode.
        checkBottomResource()
    }

    override fun onStop() {
        super.onStop()
        // Stops reading aloud once the activity is no longer visible.
        speechUtil?.stopService()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs only when the overlay was inflated; the thumbnail adapter it holds at this point is
        // disposed.
        viewChoosePages?.findViewById<ViewPager>(R.id.pdfReaderPagesViewPager)?.let {
            (it.adapter as PdfReaderPagesAdapter).dispose()
        }
    }

    private fun openData() {
        // The extras are required; "id_issue" is used only on the offline path, and "page_number"
        // stays null when absent.
        val extras = intent.extras!!

        val id = extras.getInt("id_issue")
        val pageNumber = if (extras.containsKey("page_number")) extras.getInt("page_number") else null
        val db = (applicationContext as MavenFlipApp).datasourcereadonly

        isOnline = extras.getBoolean("online", false)

        if (isOnline) {
            val issue = extras.getSerializable("issue") as Issue
            setCd(issue.idPublish!!)
            val model = AndroidViewModelFactory.getInstance(application).create(IssueViewModel::class.java)

            // Each non-null emission replaces the issue, pages and indexes and runs completeData
            // again.
            model.getPages(cd, issue.ed).observe(this) { data ->
                data?.let {
                    actualIssue = issue
                    pages = it.pages
                    indexes = it.indexes
                    // Online indexes come without their (1-based) page number.
                    indexes.forEach { i -> i.numberPage = it.pages.indexOfFirst { p -> p.pageId == i.pageId } + 1 }
                    completeData(pageNumber)
                }
            }
        } else {
            // Offline data is read synchronously, so completeData runs before onCreate returns.
            actualIssue = db.getIssue(id)
            setCd(actualIssue.idPublish!!)
            pages = db.getAllPage(actualIssue.dbId, true)
            indexes = db.getAllIndex(id)
            completeData(pageNumber)
        }
    }

    private fun setCd(idPublish: Int) {
        // The publish is looked up in the local datasource on both paths, online included.
        cd = (applicationContext as MavenFlipApp).datasourcereadonly.getPublish(idPublish).cd
    }

    /**
     * Returns true only in landscape when the app config does not ask for single landscape pages;
     * otherwise it returns false, portrait included.
     */
    private fun isDoublePage(forceOrientation: Int? = null): Boolean {
        var isDoublePage = false

        val orientation = forceOrientation ?: resources.configuration.orientation

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isDoublePage = !(applicationContext as MavenFlipApp).config.isSinglePageLandscape
        }

        return isDoublePage
    }

    private fun completeData(pageNumber: Int?) {

        // Requires pages to be loaded; the adapter's mode follows the current orientation.
        viewPager.adapter = PdfReaderAdapter(supportFragmentManager, isOnline, pages!!, isDoublePage())
        viewPager.setPageTransformer(true, DepthPageTransformer())
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            // Refreshes the favourite icon for this position and rebuilds the page counter in the
            // menu.
            override fun onPageSelected(position: Int) {
                getFav(position)
                invalidateOptionsMenu()
            }
        })

        if (pageNumber != null) {
            // page_number is a page index; navigate maps it to its spread in double-page mode.
            navigate(pages!![pageNumber].pageId)
            // getFav uses pageNumber directly as a page index, while the pager itself may now show
            // the spread that holds it.
            getFav(pageNumber)

        } else {
            getFav(0)
        }
        // openBar sets light system bar flags, and toggleImmersiveMode, which runs right after,
        // replaces them with the immersive flag set.
        openBar()
        toggleImmersiveMode()
        invalidateOptionsMenu()
    }

    private fun openBar() {
        // Reading starts in "this page" mode, matching readUntilEnd's initial false.
        setButton(btnToEnd)
        setButtonSelected(btnThisPage)

        btnThisPage.setOnClickListener {
            readUntilEnd = false
            setButton(btnToEnd)
            setButtonSelected(btnThisPage)
        }

        btnToEnd.setOnClickListener {
            readUntilEnd = true
            setButtonSelected(btnToEnd)
            setButton(btnThisPage)
        }

        btnStopRead.setOnClickListener {
            // The play bar is made visible only by startedRead, which runs from a SpeechUtil
            // callback, so speechUtil is set by the time this button shows.
            speechUtil!!.stopService()
            stoppedRead()
        }

        bottomBar.setOnNavigationItemSelectedListener { item ->
            closeChoosePages()
            // The overlay was just closed, so choosing the book item shows it again with fresh
            // thumbnails.
            when (item.itemId) {
                R.id.nav_choose_book -> openChoosePages()
                R.id.nav_dynamic_read -> startRead()
                R.id.nav_favorite -> {
                    setFav(viewPager.currentItem)
                    // Reads the value setFav just toggled, so the icon matches the stored state.
                    getFav(viewPager.currentItem)
                }
                R.id.nav_mode_view -> setModeView()
                R.id.nav_search -> search()
            }
            // Returning true marks the tapped item as selected in the bottom bar.
            true
        }

        if (isOnline) {
            // stoppedRead disables search again after reading, because it first re-enables every
            // item.
            bottomBar.menu.findItem(R.id.nav_search).isEnabled = false
        }

        // Requires the theme to provide an action bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        if (actualIssue.titulo != null)
            supportActionBar!!.subtitle = actualIssue.titulo
        else
            supportActionBar!!.subtitle = ""
        supportActionBar?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, R.color.colorPrimary)))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            window.navigationBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("Debug", "PDFVIEWACTIVITY::ACTIVITYRESULTkj ${requestCode} ${resultCode}")
        if (requestCode == SEARCH_RESULT && resultCode == Activity.RESULT_OK) {
            // The search screen returns a page index; without one the current pager position is
            // used, and navigate maps it to a spread when needed.
            val pageNumber = data!!.getIntExtra("page_number", viewPager.currentItem)

            navigate(pages!![pageNumber].pageId)
        }
    }

    private fun search() {
        // The issue is stored in App.actualIssue before the system search is launched.
        App.actualIssue = actualIssue
        onSearchRequested()
    }

    private fun setModeView() {
        nightMode = !nightMode

        val currentItem = viewPager.currentItem
        // The pager gets a new adapter, and the position is restored; PdfViewFragments attached
        // afterwards receive the new nightMode in onAttachFragment.
        viewPager.adapter = PdfReaderAdapter(supportFragmentManager, isOnline, pages!!, isDoublePage())
        viewPager.currentItem = currentItem

        if (nightMode) {
            // The fourth bottom item's icon shows the mode a further tap would switch to.
            bottomBar.menu.getItem(3).icon =
                    ContextCompat.getDrawable(this, R.drawable.ic_normal_view_mode)
        } else {
            bottomBar.menu.getItem(3).icon =
                    ContextCompat.getDrawable(this, R.drawable.ic_night_mode)
        }
    }

    private fun openChoosePages() {
        listenerChoosePages =
                OnGlobalLayoutListener { calculateChoosePagesView() }

        var selectedPosition: Int = viewPager.currentItem
        // The thumbnail list is per page, so a spread is mapped to its first page: spread 2
        // becomes page index 3.
        if (isDoublePage()) selectedPosition = selectedPosition * 2 - 1

        if (viewChoosePages == null) {
            viewChoosePages = viewStub.inflate()
            viewChoosePages!!.viewTreeObserver.addOnGlobalLayoutListener(
                listenerChoosePages
            )

            val tabLayout =
                    viewChoosePages!!.findViewById<TabLayout>(R.id.pdfReaderPagesTabLayout)
            tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    // Re-running openChoosePages takes the else branch, which re-adds the layout
                    // listener and resets the adapter; the adapter is then replaced again for the
                    // selected tab.
                    openChoosePages()
                    val pager = viewChoosePages!!.findViewById<ViewPager>(R.id.pdfReaderPagesViewPager)
                    // The replaced adapter stops its thumbnail polls.
                    (pager.adapter as PdfReaderPagesAdapter?)?.dispose()
                    pager.adapter = getAdapterPages(tabLayout)
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {}
                override fun onTabReselected(tab: TabLayout.Tab) {}
            })

            val view =
                    viewChoosePages!!.findViewById<ViewPager>(R.id.pdfReaderPagesViewPager)
            // Neighbouring thumbnails stay drawn beside the current one, and three pages are kept
            // on each side for the carousel transformer.
            view.clipChildren = false
            view.pageMargin = 5
            view.offscreenPageLimit = 3

            view.setPageTransformer(false, CarouselEffectTransformer(this))
            view.adapter = getAdapterPages(tabLayout)
            view.currentItem = selectedPosition

        } else {
            // Later openings reuse the inflated view and re-add the layout listener so its
            // position is computed again.
            viewChoosePages!!.visibility  = View.VISIBLE
            val tabLayout =
                    viewChoosePages!!.findViewById<TabLayout>(R.id.pdfReaderPagesTabLayout)
            val view =
                    viewChoosePages!!.findViewById<ViewPager>(R.id.pdfReaderPagesViewPager)
            viewChoosePages!!.viewTreeObserver.addOnGlobalLayoutListener(
                listenerChoosePages
            )
            (view.adapter as PdfReaderPagesAdapter?)?.dispose()
            // The previous adapter is disposed first, and the new one follows the selected tab.
            view.adapter = getAdapterPages(tabLayout)
            view.currentItem = selectedPosition
        }
    }

    private fun checkBottomResource() {
        val isDoublePage = isDoublePage()

        // In spread mode the second and third bottom items are disabled; the second is the item
        // whose icon getFav sets.
        bottomBar.menu.getItem(1).isEnabled = !isDoublePage
        bottomBar.menu.getItem(2).isEnabled = !isDoublePage
    }

    /**
     * A tap first closes an open overlay; only when none is showing does it toggle the bars.
     */
    override fun onTap() {
        if (viewChoosePages != null) {
            if (viewChoosePages!!.visibility == View.VISIBLE) {
                closeChoosePages()
                return
            }
        }
        toggleBars()
    }

    override fun onLongTap() {
    }

    override fun navigate(pageId: Int) {
        // Worked example in spread mode: page index 4 becomes 2 + 0 = spread 2, and index 5
        // becomes 2 + 1 = spread 3; indexes 0 and 1 stay the same.
        var idx = pages!!.indexOfFirst { it.pageId == pageId }
        // In double-page mode the first page stands alone and the rest are shown in pairs
        if (isDoublePage() && idx > 1) {
            idx = (idx / 2) + (idx % 2)
        }
        viewPager.currentItem = idx
    }

    override fun onAttachFragment(fragment: Fragment) {
        if (fragment is PdfViewFragment) {
            // Each PdfViewFragment gets this activity as its listener and the current night mode.
            fragment.setProperties(this, nightMode)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Immersive mode is applied again on every focus change, whether focus was gained or lost.
        toggleImmersiveMode()
        Log.d("Debug", "onWindowFocusChanged::HERE")
    }

    //HIDE BOTTOM AND TOP BAR
    private fun toggleBars() {
        if (supportActionBar!!.isShowing) {
            supportActionBar!!.hide()
            bottomBar.visibility = View.GONE
            // The bottom margin is 55dp while the bottom bar shows and 0 while it is hidden, so
            // the content fills the freed space.
            setMargins(layoutMain, bottomMarginDp = 0)
        } else {
            supportActionBar!!.show()
            bottomBar.visibility = View.VISIBLE
            setMargins(layoutMain, bottomMarginDp = 55)
        }
    }

    private fun toggleImmersiveMode() {
        // IMMERSIVE_STICKY is added only when the SDK check passes; both branches hide navigation
        // and enter fullscreen.
        val uiOptions: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        } else {
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        }
        window.decorView.systemUiVisibility = uiOptions
        Log.d("Debug", "IMMERSIVE MODE ON")
    }

    private fun getFav(position: Int) {
        // A favority value of 1 means favourite; position is used directly as a page index.
        if (pages!![position].favority == 1) {
            bottomBar.menu.getItem(1).icon = ContextCompat.getDrawable(this, R.drawable.ic_favorite)
        } else {
            bottomBar.menu.getItem(1).icon = ContextCompat.getDrawable(this, R.drawable.ic_favorite_no_selected)
        }
    }

    private fun setFav(position: Int) {
        val page = pages!![position]
        // Any value other than 1 becomes 1, and 1 becomes 0, before the page is written back
        // through the datasource.
        page.favority = if (page.favority == 1) 0 else 1
        (applicationContext as MavenFlipApp).datasourcereadonly.updatePage(page)
    }

    private fun openShare() {
        // In double-page mode the position is a spread, whose first page is shared: spread 2 is page index 3.
        val position = viewPager.currentItem
        val page = pages!![if (isDoublePage() && position > 0) position * 2 - 1 else position]

        // For a page with id 57 the address ends in "&ipg=57".
        val issueShareAddress = actualIssue.linkshare + "&ipg=" + page.pageId.toString()
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(
            Intent.EXTRA_TEXT,
            resources.getString(R.string.otherMsg) + " " + issueShareAddress
        )
        startActivity(Intent.createChooser(shareIntent, "Share using generico"))
    }

    private fun getAdapterPages(tabLayout: TabLayout): PdfReaderPagesAdapter {
        return PdfReaderPagesAdapter(
            this,
            pages!!,
            indexes,
            if (tabLayout.selectedTabPosition == 0) PdfReaderPagesAdapter.TypeView.ByPage else PdfReaderPagesAdapter.TypeView.ByIndex,
            cd,
            isOnline,
            object :
                PdfReaderPagesAdapter.OnPdfReaderPagesListener {
                // position is a page index and is mapped to a spread as navigate does: page 5
                // becomes spread 3.
                override fun onClick(position: Int) {
                    var idx = position
                    if (isDoublePage() && position > 1) {
                        idx = (position / 2) + (position % 2)
                    }
                    viewPager.currentItem = idx
                }

                override fun download(url: String) {
                    // The Deferred is not kept, so the download runs in GlobalScope and is not
                    // tied to this activity's lifetime.
                    GlobalScope.async {
                        downloadPdf(context = this@PdfViewActivity, url = url)
                    }
                }
            }
        )
    }

    private fun calculateChoosePagesView() {
        // Places the overlay just above the bottom bar, using the system display height: with a
        // 1920px screen, a 600px overlay and a 150px bar, y is 1160, and 1050 in landscape.
        val y_ = Resources.getSystem().displayMetrics.heightPixels - viewChoosePages!!.height - bottomBar.height - 10
        val y = y_ - if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) 110f else 0f
        viewChoosePages!!.y = y
        // The listener removes itself, so the position is computed once per opening.
        viewChoosePages!!.viewTreeObserver.removeOnGlobalLayoutListener(listenerChoosePages)
    }

    private fun closeChoosePages() {
        if (viewChoosePages != null)
            if (viewChoosePages!!.visibility == View.VISIBLE)
                // Hidden with GONE, not removed, so openChoosePages can show the same view again.
                viewChoosePages!!.visibility = View.GONE
    }


    //SPEECH
    private fun startRead() {
        // Pressing the reading item while speech is playing stops it instead of starting a new
        // session.
        if (speechUtil != null) {
            if (speechUtil!!.playing) {
                speechUtil!!.stopService()
                stoppedRead()
                return
            }
        }
        if (isOnline) {
            val model = AndroidViewModelFactory.getInstance(application).create(IssueViewModel::class.java)

            // Online text is fetched from the page's textURL; a null or empty result stops any
            // session and shows an error toast.
            model.getPageText(pages!![viewPager.currentItem].textURL).observe(this, {
                if (it.isNullOrEmpty()) {
                    speechUtil?.stopService()
                    Toast.makeText(this, "Erro ao baixar o áudio. Verifique a internet.", Toast.LENGTH_LONG).show()
                } else
                    startSpeech(it)
            })

        } else {
            // Offline text is read from the datasource for the current pager position.
            startSpeech(getPage().textContent)
        }
    }

    private fun stoppedRead() {
        // Speech callbacks may call this from another thread, so UI changes are posted to the main
        // thread.
        runOnUiThread {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            playBar.visibility = View.GONE
            viewPager.setPagingEnabled(true)
            // All five bottom items are re-enabled before the mode and online rules disable some
            // again.
            for (i in 0..4) {
                bottomBar.menu.getItem(i).isEnabled = true
            }
            // Except what spreads and online reading keep disabled.
            checkBottomResource()
            if (isOnline) bottomBar.menu.findItem(R.id.nav_search).isEnabled = false
        }
    }

    private fun startedRead() {
        runOnUiThread {
            // While reading, the screen stays on and swiping is locked so the pager position
            // matches the page being read.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            playBar.visibility = View.VISIBLE
            viewPager.setPagingEnabled(false)
            for (i in 0..4) {
                bottomBar.menu.getItem(i).isEnabled = false
            }
            closeChoosePages()
        }
    }

    private fun startSpeech(message: String) {
        // Call order: startService, then started() shows the play bar and speaks, then done()
        // either stops or moves one position ahead and calls startSpeech again with a new
        // SpeechUtil.
        speechUtil = SpeechUtil(object : SpeechDelegate {
            override fun error() {
                runOnUiThread {
                    Toast.makeText(this@PdfViewActivity, "Houve um erro ao carregar o áudio.", Toast.LENGTH_SHORT).show()
                }
                // stoppedRead posts its own UI work, so it may be called outside runOnUiThread.
                stoppedRead()
            }

            override fun done() {
                runOnUiThread {
                    if (readUntilEnd) {
                        // With 10 positions, currentItem 9 is the last one, so reading stops
                        // instead of advancing.
                        if (viewPager.adapter!!.count == viewPager.currentItem + 1) {
                            stoppedRead()
                        } else {
                            viewPager.currentItem = viewPager.currentItem + 1

                            if (isOnline) {
                                val model = AndroidViewModelFactory
                                        .getInstance(application)
                                        .create(IssueViewModel::class.java)

                                model.getPageText(pages!![viewPager.currentItem].textURL).observe(this@PdfViewActivity, {
                                    if (it.isNullOrEmpty()) {
                                        speechUtil?.stopService()
                                        Toast.makeText(this@PdfViewActivity, "Erro ao baixar o áudio. Verifique a internet.", Toast.LENGTH_LONG).show()
                                    } else
                                        startSpeech(it)
                                })

                            } else {
                                val text = getPage().textContent
                                startSpeech(text)
                            }
                        }
                    } else
                        stoppedRead()
                }
            }

            override fun started() {
                startedRead()
                speechUtil?.speech(message)
            }

            override fun finalized() {
                stoppedRead()
            }
        })
        speechUtil!!.startService(this@PdfViewActivity)
    }

    private fun getPage(): Page {
        // The text comes from the local datasource using the pageId at the current pager position.
        val page = pages!![viewPager.currentItem]
        return (applicationContext as MavenFlipApp)
                .datasourcereadonly.getPageText(page.pageId)
    }

    private fun setButton(button: Button) {
        // Unselected look for a play bar mode button; setButtonSelected below applies the selected
        // look.
        button.setBackgroundResource(R.drawable.bg_play_read)
        button.setTextColor(resources.getColor(R.color.dynamic_read_light))
        button.setCompoundDrawablesWithIntrinsicBounds(
            resources.getDrawable(R.drawable.ic_book_play3_light),
            null,
            null,
            null
        )
    }

    private fun setButtonSelected(button: Button) {
        button.setBackgroundResource(R.drawable.bg_play_read_selected)
        button.setTextColor(resources.getColor(R.color.dynamic_read_dark))
        button.setCompoundDrawablesWithIntrinsicBounds(
            resources.getDrawable(R.drawable.ic_book_play3_dark),
            null,
            null,
            null
        )
    }

    //UTILS
    private fun setMargins(
        view: View,
        leftMarginDp: Int? = null,
        topMarginDp: Int? = null,
        rightMarginDp: Int? = null,
        bottomMarginDp: Int? = null
    ) {
        // Only margins given as arguments change; the others keep their values, and nothing
        // happens if the layout params carry no margins.
        if (view.layoutParams is ViewGroup.MarginLayoutParams) {
            val p = view.layoutParams as ViewGroup.MarginLayoutParams
            leftMarginDp?.let { p.leftMargin = dpToPx(it, view.context) }
            topMarginDp?.let { p.topMargin = dpToPx(it, view.context) }
            rightMarginDp?.let { p.rightMargin = dpToPx(it, view.context) }
            bottomMarginDp?.let { p.bottomMargin = dpToPx(it, view.context) }
            view.requestLayout()
        }
    }

    private fun dpToPx(dp: Int, context: Context): Int {
        // Converts using display density: 55dp at density 2.0 gives 110px, and any fraction is
        // truncated by toInt.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(), context.resources.displayMetrics
        ).toInt()
    }
}

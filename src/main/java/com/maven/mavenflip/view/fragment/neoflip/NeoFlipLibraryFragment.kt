/*
 * Shows a library screen in one of two layouts: a dashboard with three featured covers and a list
 * of events, or a results grid for an event's editions, a free-text search or an advanced search.
 * typeView picks the layout, and loadManager is the single switch that resets paging, toggles the
 * layouts and the back callback, then calls loadDataDashboard or loadResults. typeView is changed
 * by the search field, the back callback, a tapped event, or an "advancedBag" argument present at
 * creation. Data arrives as LiveData from a LibraryViewModel. Result pages pass through
 * finishResults, which builds the grid on page 1, appends later pages, and installs the scroll
 * listener that asks for the next page. Tapping an edition opens it when the application reports a
 * login and the login screen otherwise, while favorites are toggled through the application's
 * datasourcereadonly.
 */
package com.maven.mavenflip.view.fragment.neoflip

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoflip.Favorite
import com.maven.mavenflip.model.neoflip.IssueInterface
import com.maven.mavenflip.model.neoflip.LibraryAdvancedBag
import com.maven.mavenflip.model.neoflip.LibraryEventEditionItem
import com.maven.mavenflip.model.neoflip.LibraryEventItem
import com.maven.mavenflip.util.DateUtil
import com.maven.mavenflip.util.DeviceUtil
import com.maven.mavenflip.util.extension.onSubmit
import com.maven.mavenflip.view.activity.neoflip.NeoFlipEditionActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipLoginCpfActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipMainActivity
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipLibraryHomeAdapter
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipLibraryResultsAdapter
import com.maven.mavenflip.viewmodel.LibraryViewModel
import java.util.Calendar
import java.util.Date

/**
 * Must be hosted by NeoFlipMainActivity: onViewCreated and the advanced search button cast
 * requireActivity() to it, which throws under any other activity.
 */
class NeoFlipLibraryFragment : Fragment() {

    /**
     * Holds the event chosen on the dashboard. loadResults dereferences it with !! in Events mode,
     * so it has to be set before typeView becomes Events, as the event click callback does.
     */
    var libraryEvent: LibraryEventItem? = null
    /**
     * Current mode. It starts as DashBoard unless the fragment was created with an advancedBag
     * argument.
     */
    private var typeView = NeoFlipLibraryTypeView.DashBoard
    /**
     * Mode that back returns to. The back callback only acts while this is DashBoard, and every
     * assignment here sets it to DashBoard.
     */
    private var returnTypeView = NeoFlipLibraryTypeView.DashBoard
    /**
     * 1-based page of the current search. loadManager resets it, the scroll listener increments
     * it, and finishResults builds a new grid when it is 1 and appends otherwise.
     */
    private var page = 1
    /**
     * totalPages from the last search result. Events mode never sets it, so it stays 0 and the
     * check page < pageCount (1 < 0) stops event editions from paging.
     */
    private var pageCount = 0
    /**
     * Stays null until onViewCreated creates it, which is why loadManager reaches it with a safe
     * call.
     */
    private var callback: OnBackPressedCallback? = null
    /**
     * Counts how many of the two dashboard observers (covers and events) have delivered. The
     * progress bar is hidden when the count equals exactly 2.
     */
    private var loadServiceCount = 0

    /**
     * Column count for the results grid and the width unit for the dashboard cards: 3 on a phone,
     * 5 on a tablet in portrait, and 7 on a tablet in landscape.
     */
    private fun getSpanCount(): Int {
        var spanCount = 3

        if (DeviceUtil.isTablet(requireContext())) {
            spanCount = 5

            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                spanCount = 7
            }
        }

        return spanCount
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Phones are locked to portrait, while tablets may rotate, so only tablets ever reach the
        // 7-column landscape span.
        requireActivity().requestedOrientation = if (DeviceUtil.isTablet(requireContext())) ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        return inflater.inflate(R.layout.fragment_neo_flip_library, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A serializable advancedBag argument opens the fragment directly in SearchAdvanced mode,
        // and loadResults reads the same argument again to build the request.
        if (arguments?.getSerializable("advancedBag") != null) {
            typeView = NeoFlipLibraryTypeView.SearchAdvanced
        }

        (requireActivity() as NeoFlipMainActivity).supportActionBar?.setDisplayHomeAsUpEnabled(false)

        // This first call runs before callback is assigned, so its isEnabled update is skipped,
        // and the constructor argument below sets the initial enabled state instead.
        loadManager()

        val editText = requireView().findViewById<EditText>(R.id.txtSearch)
        // On submit, the mode switches to Search with back leading to the dashboard, the search
        // reloads from page 1, and the keyboard is hidden.
        editText?.onSubmit {
            typeView = NeoFlipLibraryTypeView.Search
            returnTypeView = NeoFlipLibraryTypeView.DashBoard

            // Because loadManager resets page to 1, finishResults builds a fresh adapter for the
            // new query instead of appending to the old results.
            loadManager()

            val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

            view.windowToken.let {
                imm.hideSoftInputFromWindow(it, 0)
            }

            requireView().findViewById<RecyclerView>(R.id.recyclerResults)?.requestFocus()
        }

        // Search Advanced
        val btnAdvancedSearch = requireView().findViewById<TextView>(R.id.txtAdvancedSearch)
        // The advanced search screen replaces this fragment through the main activity's
        // setContainer.
        btnAdvancedSearch?.setOnClickListener {
            (requireActivity() as NeoFlipMainActivity).setContainer(NeoFlipLibraryAdvancedSearchFragment())
        }

        // The callback is enabled only while results show (loadManager keeps it so), so back on
        // the dashboard leaves the screen. It switches to the dashboard only when returnTypeView
        // is DashBoard.
        callback = object : OnBackPressedCallback(typeView != NeoFlipLibraryTypeView.DashBoard) {
            override fun handleOnBackPressed() {
                if (returnTypeView == NeoFlipLibraryTypeView.DashBoard) {
                    typeView = NeoFlipLibraryTypeView.DashBoard
                    loadManager()
                }
            }
        }
        // Registered against the view lifecycle, so it is dropped with the view.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callback!!)
    }

    /**
     * Call this only after setting typeView, and also libraryEvent for Events mode. It makes the
     * results layout and the dashboard layout mutually exclusive and starts the matching load.
     */
    fun loadManager() {
        // Each mode or query starts from its own first page.
        page = 1
        // Cleared so a total left over from an earlier search cannot trigger paging before the new
        // result arrives.
        pageCount = 0
        callback?.isEnabled = typeView != NeoFlipLibraryTypeView.DashBoard
        val resultsLayout = requireView().findViewById<LinearLayout>(R.id.layoutResults)
        resultsLayout?.visibility = if (typeView != NeoFlipLibraryTypeView.DashBoard) View.VISIBLE else View.GONE

        val dashboardLayout = requireView().findViewById<LinearLayout>(R.id.layoutDashboard)
        dashboardLayout?.visibility = if (typeView != NeoFlipLibraryTypeView.DashBoard) View.GONE else View.VISIBLE

        if (typeView != NeoFlipLibraryTypeView.DashBoard) {
            loadResults()
        } else {
            loadDataDashboard()
        }
    }

    /**
     * Toggles the favorite for edition ed under the R.string.cd code. It checks the stored state
     * through isFavorite, then deletes or inserts and sets the icon to match the new state. The
     * icon is never read, so it follows the stored state, not what was showing. Dashboard covers
     * pass -1 as pageId.
     */
    fun checkFavorite(imgView: ImageView, ed: String, pageId: Int, cover: String, date: Long, title: String) {
        val application = requireActivity().application as MavenFlipApp
        val ds = application.datasourcereadonly

        // This resource string is the key for every datasource and view model call in this
        // fragment.
        val cd = getString(R.string.cd)

        if (ds.isFavorite(cd, ed)) {
            ds.deleteFavorite(cd, ed, pageId)

            imgView.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_neoflip_favorite_imagem))
        } else {
            ds.insertFavorite(cd, ed, pageId, cover, date, title)

            imgView.setImageDrawable(
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.ic_neoflip_favorite_imagem_selected
                )
            )
        }
    }

    /**
     * Starts two independent loads, one for covers and one for events, and keeps the progress bar
     * up until both have delivered. It also sizes the three cover cards and their time labels to
     * one grid column.
     */
    private fun loadDataDashboard() {
        val application = requireActivity().application
        // The factory's create makes a new LibraryViewModel on every call instead of taking one
        // from a ViewModelStore, so nothing is shared between dashboard loads.
        val libraryViewModel = ViewModelProvider
            .AndroidViewModelFactory.getInstance(application)
            .create(LibraryViewModel::class.java)

        requireView().findViewById<RelativeLayout>(R.id.progressBar)?.apply {
            this.visibility = View.VISIBLE
            // The counter is reset only when the progress bar view is found, inside this apply
            // block.
            loadServiceCount = 0
        }
        requireView().findViewById<TextView>(R.id.txtTitle)?.text =
            "Encontre edições de ${getString(R.string.app_name)}\n a partir de ${getString(R.string.filtro_ano_inicial)}"
        // The year shown comes from the device calendar when the dashboard loads.
        requireView().findViewById<TextView>(R.id.txtTitleEvent)?.text =
            "Confira as edições que cobriram os principais \n eventos de ${Calendar.getInstance().get(Calendar.YEAR)}"

        // Entries 0, 1 and 2 of listCover fill the One Year Ago, More Access and First Edition
        // slots in that order. A slot is filled only when the list is long enough, and an empty
        // list fills none but still counts toward loadServiceCount.
        libraryViewModel.getLibraryCover(getString(R.string.cd)).observe(viewLifecycleOwner) { listCover ->
            val application = requireActivity().application as MavenFlipApp
            val ds = application.datasourcereadonly

            if (listCover.isNotEmpty()) {
                val cd = getString(R.string.cd)
                val resIdFavoriteYellow = R.drawable.ic_neoflip_favorite_imagem_selected

                // One Year Ago
                requireView().findViewById<ImageView>(R.id.imgOneYearAgo)?.apply {
                    Glide.with(requireContext())
                        .load(listCover[0].thumb)
                        .into(this)

                    (this.parent as ViewGroup).setOnClickListener {
                        val application = requireActivity().application as MavenFlipApp
                        if (application.isLogin) {
                            openEdition(listCover[0].ed)
                        } else {
                            openLogin(listCover[0].ed)
                        }
                    }
                }

                requireView().findViewById<TextView>(R.id.txtOneYearAgo)?.apply {
                    // Date(Long) reads date as milliseconds since the epoch.
                    this.text = DateUtil.formatDefault(Date(listCover[0].date))
                    this.setTextColor(ContextCompat.getColor(requireContext(), R.color.neoFlipCorHintCelulaPadrao))
                }

                // Favorite
                val isFavoriteOneYearAgo = ds.isFavorite(cd, listCover[0].ed)
                requireView().findViewById<ImageView>(R.id.imgFavoriteOneYearAgo)?.apply {
                    this.setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(),
                            if (isFavoriteOneYearAgo) resIdFavoriteYellow else R.drawable.ic_neoflip_favorite_imagem
                        )
                    )
                    // The favorite icon becomes visible once this slot has a cover.
                    this.visibility = View.VISIBLE
                    this.setOnClickListener {
                        checkFavorite(
                            this,
                            listCover[0].ed,
                            -1,
                            listCover[0].thumb,
                            listCover[0].date,
                            listCover[0].title
                        )
                    }
                }

                // More Access
                if (listCover.size > 1) {
                    requireView().findViewById<ImageView>(R.id.imgMoreAccess)?.apply {
                        Glide.with(requireContext())
                            .load(listCover[1].thumb)
                            .into(this)

                        (this.parent as ViewGroup).setOnClickListener {
                            val application = requireActivity().application as MavenFlipApp
                            if (application.isLogin) {
                                openEdition(listCover[1].ed)
                            } else {
                                openLogin(listCover[1].ed)
                            }
                        }
                    }

                    requireView().findViewById<TextView>(R.id.txtMoreAccess)?.apply {
                        this.text = DateUtil.formatDefault(Date(listCover[1].date))
                        this.setTextColor(ContextCompat.getColor(requireContext(), R.color.neoFlipCorHintCelulaPadrao))
                    }

                    // Favorite
                    val isFavoriteMoreAccess = ds.isFavorite(cd, listCover[1].ed)
                    requireView().findViewById<ImageView>(R.id.imgFavoriteMoreAccess)?.apply {
                        this.setImageDrawable(
                            ContextCompat.getDrawable(
                                requireContext(),
                                if (isFavoriteMoreAccess) resIdFavoriteYellow else R.drawable.ic_neoflip_favorite_imagem
                            )
                        )
                        this.visibility = View.VISIBLE
                        this.setOnClickListener {
                            checkFavorite(
                                this,
                                listCover[1].ed,
                                -1,
                                listCover[1].thumb,
                                listCover[1].date,
                                listCover[1].title
                            )
                        }
                    }
                }

                // First Edition
                if (listCover.size > 2) {
                    requireView().findViewById<ImageView>(R.id.imgFirstEdition)?.apply {
                        Glide.with(requireContext())
                            .load(listCover[2].thumb)
                            .into(this)

                        (this.parent as ViewGroup).setOnClickListener {
                            val application = requireActivity().application as MavenFlipApp
                            if (application.isLogin) {
                                openEdition(listCover[2].ed)
                            } else {
                                openLogin(listCover[2].ed)
                            }
                        }
                    }

                    requireView().findViewById<TextView>(R.id.txtFirstEdition)?.apply {
                        this.text = DateUtil.formatDefault(Date(listCover[2].date))
                        this.setTextColor(ContextCompat.getColor(requireContext(), R.color.neoFlipCorHintCelulaPadrao))
                    }

                    // Favorite
                    val isFavoriteFirstEdition = ds.isFavorite(cd, listCover[2].ed)
                    requireView().findViewById<ImageView>(R.id.imgFavoriteFirstEdition)?.apply {
                        this.setImageDrawable(
                            ContextCompat.getDrawable(
                                requireContext(),
                                if (isFavoriteFirstEdition) resIdFavoriteYellow else R.drawable.ic_neoflip_favorite_imagem
                            )
                        )
                        this.visibility = View.VISIBLE
                        this.setOnClickListener {
                            checkFavorite(
                                this,
                                listCover[2].ed,
                                -1,
                                listCover[2].thumb,
                                listCover[2].date,
                                listCover[2].title
                            )
                        }
                    }
                }
            }

            // Whichever observer delivers second brings the count to 2 and hides the bar. For
            // example, covers first gives 1 and events next gives 2. Further emissions push the
            // count past 2, and the bar is not touched again.
            loadServiceCount++
            if (loadServiceCount == 2) {
                requireView().findViewById<RelativeLayout>(R.id.progressBar)?.apply {
                    this.visibility = View.GONE
                }
            }
        }

        // Builds the home adapter from the events, a snapshot of local favorites from
        // getFavorites(true), and four callbacks: toggle a favorite, load one event's editions,
        // select an event, and open an edition.
        libraryViewModel.getLibraryEvent(getString(R.string.cd)).observe(viewLifecycleOwner) { listEvent ->
            val application = requireActivity().application as MavenFlipApp
            val ds = application.datasourcereadonly

            val listLocalFavorite: List<Favorite> = ds.getFavorites(true)

            val adapter = NeoFlipLibraryHomeAdapter(
                listEvent,
                viewLifecycleOwner,
                listLocalFavorite,
                { imgView, libraryEditionItem ->
                    checkFavorite(
                        imgView,
                        libraryEditionItem.ed,
                        libraryEditionItem.pageId,
                        libraryEditionItem.thumb,
                        libraryEditionItem.date,
                        libraryEditionItem.title
                    )
                },
                { eventId ->
                    val eventEditions: MutableLiveData<List<LibraryEventEditionItem>> =
                        MutableLiveData<List<LibraryEventEditionItem>>()
                    // The adapter gets a new MutableLiveData at once. postValue fills it when the
                    // view model's LiveData for that event emits, and the observation lasts as
                    // long as the view lifecycle.
                    libraryViewModel.getLibraryEventEdition(getString(R.string.cd), eventId)
                        .observe(viewLifecycleOwner) { list ->
                            eventEditions.postValue(list)
                        }
                    return@NeoFlipLibraryHomeAdapter eventEditions
                },
                { libraryEventItem ->
                    libraryEvent = libraryEventItem
                    // Selecting an event stores it in libraryEvent before the switch to Events
                    // mode, because loadResults needs it there.
                    returnTypeView = NeoFlipLibraryTypeView.DashBoard
                    typeView = NeoFlipLibraryTypeView.Events
                    loadManager()
                },
                { libraryEventEditionItem ->
                    val application = requireActivity().application as MavenFlipApp
                    if (application.isLogin) {
                        openEdition(libraryEventEditionItem.ed)
                    } else {
                        openLogin(libraryEventEditionItem.ed)
                    }
                }
            )
            // The adapter is replaced each time the events LiveData emits.
            requireView().findViewById<RecyclerView>(R.id.recyclerMain)?.apply {
                this.layoutManager = LinearLayoutManager(this.context, RecyclerView.VERTICAL, false)
                this.adapter = adapter
            }

            loadServiceCount++
            if (loadServiceCount == 2) {
                requireView().findViewById<RelativeLayout>(R.id.progressBar)?.apply {
                    this.visibility = View.GONE
                }
            }
        }

        // Resources.getSystem() gives the full display width, not this fragment's width. On a 1080
        // px phone with 3 columns, each card becomes 360 px wide.
        val maxWidth = Resources.getSystem().displayMetrics.widthPixels
        val itemWidth = maxWidth / getSpanCount()

        // The labels and card layouts share one column width, so the three cards fill exactly the
        // screen width on a phone and leave room on a tablet with 5 or 7 columns.
        arrayOf(
            requireView().findViewById<TextView>(R.id.txtProgressTime1),
            requireView().findViewById<TextView>(R.id.txtProgressTime2),
            requireView().findViewById<TextView>(R.id.txtProgressTime3),
        ).forEach { textView ->
            textView?.layoutParams?.width = itemWidth
        }

        arrayOf(
            requireView().findViewById<LinearLayout>(R.id.layoutFirstEdition),
            requireView().findViewById<LinearLayout>(R.id.layoutMoreAccess),
            requireView().findViewById<LinearLayout>(R.id.layoutOneYearAgo),
        ).forEach { linearLayout ->
            linearLayout?.layoutParams?.width = itemWidth
        }
    }

    /**
     * Requests one page for the current mode. The progress bar and the tag value 1 mark a request
     * in flight until finishResults, or an error branch, ends it.
     */
    private fun loadResults() {
        val application = requireActivity().application
        val libraryViewModel = ViewModelProvider
            .AndroidViewModelFactory.getInstance(application)
            .create(LibraryViewModel::class.java)

        requireView().findViewById<RelativeLayout>(R.id.progressBar)?.apply {
            this.visibility = View.VISIBLE
        }
        requireView().findViewById<RecyclerView>(R.id.recyclerResults)?.apply {
            // The scroll listener requests a new page only while the tag is 0, so tag 1 blocks a
            // second request during this load.
            this.tag = 1
        }

        // DashBoard falls into the empty else branch, since loadManager sends that mode to
        // loadDataDashboard instead.
        when (typeView) {
            NeoFlipLibraryTypeView.Events -> {
                // Event editions come in one request, without a page argument. pageCount stays 0,
                // so the scroll listener never pages them.
                libraryViewModel
                    .getLibraryEventEdition(getString(R.string.cd), libraryEvent!!.id)
                    .observe(viewLifecycleOwner) { list: List<LibraryEventEditionItem> ->
                        finishResults(list, libraryEvent!!.name)
                    }
            }

            NeoFlipLibraryTypeView.Search -> {
                requireView().findViewById<EditText>(R.id.txtSearch)?.apply {
                    // Free search: the query text goes in the first term slot, the other three
                    // slots are empty, the order is "desc", there are no book or date filters, and
                    // the current page is passed.
                    libraryViewModel.getLibraryFreeSearch(
                        getString(R.string.cd),
                        this.text.toString(),
                        "",
                        "", "",
                        "desc",
                        null,
                        null,
                        null,
                        page
                    ).observe(viewLifecycleOwner) { search ->
                        if (search != null) {
                            // Stored so the scroll listener knows when to stop. With a totalPages
                            // of 4, pages 2, 3 and 4 are requested as the user scrolls.
                            pageCount = search.totalPages
                            finishResults(
                                search.listIssue,
                                getString(R.string.neoflip_search_results)
                            )
                        } else {
                            // A null result counts as a failure: it shows the generic error toast
                            // and ends the load without touching the grid.
                            Toast.makeText(
                                requireContext(),
                                getString(R.string.neoflip_error_default),
                                Toast.LENGTH_LONG
                            ).apply {
                                show()
                            }

                            // No results will be delivered, so the progress bar is hidden here.
                            requireView().findViewById<RelativeLayout>(R.id.progressBar)?.apply {
                                this.visibility = View.GONE
                            }
                        }
                    }
                }
            }

            NeoFlipLibraryTypeView.SearchAdvanced -> {
                (arguments?.getSerializable("advancedBag") as LibraryAdvancedBag?)?.let {
                    requireView().findViewById<TextView>(R.id.txtResultTitle)?.apply {
                        // The title starts as the not-found text, and finishResults replaces it
                        // with the results title when page 1 arrives.
                        this.text = getString(R.string.neoflip_search_not_found)
                    }

                    libraryViewModel.getLibraryFreeSearch(
                        getString(R.string.cd),
                        it.terms[0],
                        it.terms[1],
                        it.terms[2],
                        it.terms[3],
                        order = it.order,
                        books = it.book,
                        startDate = it.date1,
                        endDate = it.date2,
                        page
                    ).observe(viewLifecycleOwner) { results ->
                        if (results != null) {
                            // A totalPages of 0 means nothing matched: a toast is shown, the
                            // progress bar is hidden, and the grid is left as it was.
                            if (results.totalPages == 0) {
                                Toast.makeText(
                                    requireContext(),
                                    getString(R.string.neoflip_search_not_found),
                                    Toast.LENGTH_LONG
                                ).apply {
                                    show()
                                }

                                requireView().findViewById<RelativeLayout>(R.id.progressBar)
                                    ?.apply {
                                        this.visibility = View.GONE
                                    }
                            } else if (results.totalPages > 0) {
                                pageCount = results.totalPages
                                finishResults(
                                    results.listIssue,
                                    getString(R.string.neoflip_search_results)
                                )
                            }
                        } else {
                            Toast.makeText(
                                requireContext(),
                                getString(R.string.neoflip_error_default),
                                Toast.LENGTH_LONG
                            ).apply {
                                show()
                            }

                            requireView().findViewById<RelativeLayout>(R.id.progressBar)?.apply {
                                this.visibility = View.GONE
                            }
                        }
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * Shows one page of results. Page 1 builds a new adapter, a grid layout manager, the results
     * title and the paging scroll listener. Later pages are appended to the existing adapter. Both
     * paths set the tag to 0 and hide the progress bar.
     */
    private fun finishResults(lstIssue: List<IssueInterface>, name: String) {
        requireView().findViewById<RecyclerView>(R.id.recyclerResults)?.apply {
            val application = requireActivity().application as MavenFlipApp
            val listLocal = application.datasourcereadonly.getFavorites(true)

            // page is 1 for every new mode or query, because loadManager resets it.
            if (this@NeoFlipLibraryFragment.page == 1) {
                val adapter = NeoFlipLibraryResultsAdapter(
                    ArrayList(lstIssue),
                    listLocal,
                    { issue ->
                        val application = requireActivity().application as MavenFlipApp
                        if (application.isLogin) {
                            openEdition(issue.ed)
                        } else {
                            openLogin(issue.ed)
                        }
                    },
                    { imgView, issue ->
                        checkFavorite(
                            imgView,
                            issue.ed,
                            issue.pageId,
                            issue.thumb,
                            issue.date,
                            issue.title
                        )
                    })

                // The grid columns follow getSpanCount, so a rotated tablet gets 5 or 7 columns
                // the next time page 1 is built.
                this.layoutManager = GridLayoutManager(requireContext(), getSpanCount())
                this.adapter = adapter

                // Tag 0 means no page request is in flight.
                this.tag = 0

                val recyclerView = this

                // Scroll
                requireView().findViewById<NestedScrollView>(R.id.nestedScroll)
                    ?.apply {
                        // View.setOnScrollChangeListener exists only from API 23. Below that, no
                        // listener is set and only the first page is ever shown.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            this.setOnScrollChangeListener(View.OnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
                                if (scrollY == (v as ViewGroup).getChildAt(0).measuredHeight - v.measuredHeight) {
                                    if (recyclerView.tag == 0) {
                                        // A new page is requested only while page is below the
                                        // page count reported by the last search result.
                                        if (this@NeoFlipLibraryFragment.page < pageCount) {
                                            this@NeoFlipLibraryFragment.page += 1
                                            // loadResults sets the tag to 1 before its request, so
                                            // further scroll events wait until this page is
                                            // finished.
                                            loadResults()
                                        }
                                    }
                                }
                            })
                        }
                    }

                requireView().findViewById<TextView>(R.id.txtResultTitle)?.apply {
                    this.text = name
                }
            } else {
                // This branch relies on the adapter set up on page 1 and on its lstIssue being
                // mutable, which the ArrayList copy above provides.
                val adapter = this.adapter as NeoFlipLibraryResultsAdapter
                adapter.lstIssue.addAll(lstIssue)
                adapter.notifyDataSetChanged()
            }

            // Setting the tag back to 0 after either branch allows the next page to be requested.
            this.tag = 0

            requireView().findViewById<RelativeLayout>(R.id.progressBar)?.apply {
                this.visibility = View.GONE
            }
        }
    }

    /**
     * Starts the login activity with the edition id in the "ed" extra and FLAG_ACTIVITY_CLEAR_TOP.
     * If the fragment is detached, activity is null and nothing starts.
     */
    fun openLogin(ed: String) {
        val intent = Intent(this.context, NeoFlipLoginCpfActivity::class.java)
        val extras = Bundle()
        extras.putString("ed", ed)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtras(extras)

        this.activity?.startActivity(intent)
    }

    /**
     * Passes the edition id under the same "ed" key that openLogin uses.
     */
    fun openEdition(ed: String) {
        val intent = Intent(requireActivity(), NeoFlipEditionActivity::class.java)
        val extras = Bundle()
        extras.putString("ed", ed)
        intent.putExtras(extras)

        this.activity?.startActivity(intent)
    }

    /**
     * DashBoard shows the dashboard layout. The other three modes show the results grid and differ
     * only in the request loadResults makes.
     */
    enum class NeoFlipLibraryTypeView {
        DashBoard, Events, Search, SearchAdvanced
    }
}

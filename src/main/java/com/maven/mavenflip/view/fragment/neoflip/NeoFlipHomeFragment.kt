/*
 * Builds the home screen of the flip reader. The first issue is shown as a featured cover with
 * open, favorite and club buttons and a strip of its pages, and a grid of further issues sits
 * below it. createView reads the issue list from IssueViewModel and wires every widget; it runs
 * when the view is created, on swipe-to-refresh and on every EventUpdatedCompleted delivered
 * through EventBus. Opening an issue goes to NeoFlipEditionActivity when the app's isLogin flag is
 * set or the issue's access type is free, and to NeoFlipLoginCpfActivity otherwise. loadCount,
 * shared by onViewCreated and onEvent, hides the progress overlay after two counted load steps.
 */
package com.maven.mavenflip.view.fragment.neoflip

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.text.TextPaint
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Index
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.Page
import com.maven.mavenflip.events.EventUpdatedCompleted
import com.maven.mavenflip.util.DateUtil
import com.maven.mavenflip.util.DeviceUtil
import com.maven.mavenflip.util.extension.observeOnce
import com.maven.mavenflip.view.activity.neoflip.NeoFlipClubActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipEditionActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipLoginCpfActivity
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipHomeAdapter
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipHomeBookAdapter
import com.maven.mavenflip.viewmodel.IssueViewModel

import java.util.Date
import java.util.Locale

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class NeoFlipHomeFragment : Fragment() {
    /**
     * Counts finished load steps, and verifyFinishLoad hides the progress overlay when the count
     * equals exactly 2. Later increments past 2 change nothing.
     */
    private var loadCount = 0
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Phones are held in portrait, while tablets leave the orientation choice to the system.
        requireActivity().requestedOrientation = if (DeviceUtil.isTablet(requireContext())) ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Registration happens here so that onEvent can receive EventUpdatedCompleted while this
        // fragment's view exists; onDestroyView unregisters it.
        EventBus.getDefault().register(this)
        return inflater.inflate(R.layout.fragment_neo_flip_home, container, false)
    }

    override fun onDestroyView() {
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RelativeLayout>(R.id.progressBar)?.visibility = View.VISIBLE
        // If issues are not loading, the count becomes 1 here and 2 in the verifyFinishLoad call
        // at the end of this method, so the overlay hides at once. If they are loading, it reaches
        // only 1 here, and the EventUpdatedCompleted event supplies the second step.
        if (!(requireActivity().application as MavenFlipApp).loadingIssues) {
            loadCount++
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeHome)?.setOnRefreshListener {
            this.createView()
        }
        if (DeviceUtil.isTablet(requireContext())) {
            // Layout widths are in pixels, so both tablet buttons get a fixed 500 px width and
            // skip the text shrinking used on phones.
            requireView().findViewById<Button>(R.id.btnOpenEdition).layoutParams.width = 500
            requireView().findViewById<Button>(R.id.btnCardClub).layoutParams.width = 500
        } else {
            // On phones the club button text is shrunk after the first layout pass, because the
            // button's width is not measured before then.
            requireView().findViewById<Button>(R.id.btnCardClub).viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // The listener removes itself first so it runs once; the text size change
                    // below triggers another layout pass that would otherwise call it again.
                    requireView().findViewById<Button>(R.id.btnCardClub).viewTreeObserver.removeOnGlobalLayoutListener(this)
                    val sizeTextBtnCards = stretchButton()
                    // stretchButton returns pixels, but this setter takes scaled pixels, so the
                    // result is divided by scaledDensity: 42 px at a scaledDensity of 3 becomes 14
                    // sp.
                    requireView().findViewById<Button>(R.id.btnCardClub).textSize = (sizeTextBtnCards / requireContext().resources.displayMetrics.scaledDensity);
                }
            })
        }
        // createView fills the widgets first, then verifyFinishLoad counts this pass as one load
        // step.
        createView()
        verifyFinishLoad()
    }

    /**
     * Returns the width of the glyph bounding box of the receiver string, drawn in Roboto at
     * fontSize pixels. In this file only stretchButton calls it.
     */
    fun String.getWidth(context: Context, fontSize: Float): Float {
        val text = this
        val textPaint = TextPaint()
        textPaint.textSize = fontSize
        textPaint.typeface = ResourcesCompat.getFont(context, R.font.roboto)
        val bounds = Rect()
        textPaint.getTextBounds(text, 0, text.length, bounds)
        return bounds.width().toFloat()
    }

    // Shrinks the font until the text fits in 55% of the button width
    private fun stretchButton(): Float {
        var fontSize = requireView().findViewById<Button>(R.id.btnCardClub).textSize
        var textWidth =
            requireView().findViewById<Button>(R.id.btnCardClub).text.toString().getWidth(requireContext(), fontSize)
        // For example, a button 400 px wide gives a maxWidth of 220. The loop lowers the size one
        // pixel at a time until the measured width is at most 220, and returns the starting size
        // unchanged if the text already fits.
        val maxWidth = (requireView().findViewById<Button>(R.id.btnCardClub).width * 0.55).toInt()
        while (textWidth > maxWidth) {
            fontSize--
            textWidth =
                requireView().findViewById<Button>(R.id.btnCardClub).text.toString().getWidth(requireContext(), fontSize)
        }
        return fontSize
    }

    private fun verifyFinishLoad() {
        // Every call advances the count, whether it comes from onViewCreated or onEvent.
        loadCount++
        if (loadCount == 2) {
            requireView().findViewById<RelativeLayout>(R.id.progressBar)?.visibility = View.GONE
        }
    }

    private fun isFree(issue: Issue): Boolean {
        // Only the issue's acesso value is lowercased with the device locale, so the
        // type_access_free resource must itself be lowercase to match.
        return issue.acesso.lowercase(Locale.getDefault()) == getString(R.string.type_access_free)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EventUpdatedCompleted) {
        Log.d("Debug", "EventUpdatedCompleted ")
        // Delivered only while the view exists (registered from onCreateView to onDestroyView).
        if (isAdded) {
            createView()
        }
        // This call sits outside the isAdded check, so every delivered event advances loadCount.
        verifyFinishLoad()
    }

    /**
     * ed is null when the club button opens login. pageId is added only when present, so the login
     * screen can tell when no page was given. CLEAR_TOP removes any activities stacked above an
     * existing login instance.
     */
    private fun openLogin(ed: String?, pageId: Int?) {
        val intent = Intent(context, NeoFlipLoginCpfActivity::class.java)
        val b = Bundle()
        b.putString("ed", ed)
        if (pageId != null) {
            b.putInt("pageId", pageId)
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtras(b)
        startActivity(intent)
    }

    private fun createView() {
        // AndroidViewModelFactory.create constructs a new IssueViewModel on each call, and
        // getIssues is read synchronously.
        val model = ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application).create(IssueViewModel::class.java)
        val issues = model.getIssues()

        if (issues.isNotEmpty()) {
            // The first issue in the list is the featured one that drives the cover, buttons, page
            // strip and date.
            val issue = issues.get(0)
            context?.let { ctx ->
                val openEditionIcon = ContextCompat.getDrawable(
                    ctx, R.drawable.ic_neoflip_open_edition)
                // setCompoundDrawables draws with the drawable's own bounds, so they are set here
                // to a 50 by 40 px box starting 30 px from the left.
                openEditionIcon?.setBounds(30, 0, 80, 40)
                requireView().findViewById<Button>(R.id.btnOpenEdition)?.let { btn ->
                    btn.setCompoundDrawables(openEditionIcon, null, null, null)
                    btn.setOnClickListener {
                        // Login state is read when the button is clicked, not when createView
                        // runs, so a login made afterwards takes effect.
                        if ((requireActivity().application as MavenFlipApp).isLogin || this.isFree(issue)) {
                            openEdition(issue.ed, null)
                        } else {
                            openLogin(issue.ed, null)
                        }
                    }
                    requireView().findViewById<Button>(R.id.btnOpenEdition).setTextColor(ContextCompat.getColor(
                        requireContext(), R.color.neoFlipCorHintBotaoPadrao))
                }
                requireView().findViewById<ImageView>(R.id.imgCover)?.let {
                    it.setOnClickListener {
                        if ((requireActivity().application as MavenFlipApp).isLogin || this.isFree(issue)) {
                            openEdition(issue.ed, null)
                        } else {
                            openLogin(issue.ed, null)
                        }
                    }
                    // Passing the fragment to Glide ties the cover load to this fragment's
                    // lifecycle.
                    Glide.with(this).load(issue.capaedicao).into(it)
                }
                // Raises the favorite icon above the cover so it stays visible and clickable.
                requireView().findViewById<ImageView>(R.id.imgFavorite)?.bringToFront()
                // The page strip is filled asynchronously once the pages arrive.
                createRecyclerBook(issue)
            }
            requireView().findViewById<TextView>(R.id.txtDate)?.text =
                DateUtil.formatCoverDate(Date(issue.data))



            // The label's tag holds the toggle state: null means a collapsed horizontal strip and
            // 1 means an expanded grid. The click handler flips the state and swaps the label text
            // and the layout manager together.
            requireView().findViewById<TextView>(R.id.lblSeeAll)?.apply {
                // OR adds the underline without clearing other flags, so running createView again
                // leaves the flags unchanged.
                paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
                setOnClickListener {
                    if (tag  == null) {
                        text = "Ver Menos"
                        tag = 1
                        requireView().findViewById<RecyclerView>(R.id.recyclerBooksEdition)?.layoutManager =
                            GridLayoutManager(requireContext(), getSpanCount())
                    } else {
                        text = "Ver Mais"
                        tag = null
                        requireView().findViewById<RecyclerView>(R.id.recyclerBooksEdition)?.layoutManager =
                            LinearLayoutManager(this@NeoFlipHomeFragment.context, RecyclerView.HORIZONTAL, false)
                    }
                }
            }
            requireView().findViewById<ImageView>(R.id.imgFavorite)?.let { imgFavorite ->
                val datasourcereadonly = (requireActivity().application as MavenFlipApp).datasourcereadonly
                // idPublish is force-unwrapped, so an issue without it throws here. The
                // publication's cd together with ed keys the favorite.
                val publish = datasourcereadonly.getPublish(issue.idPublish!!)
                val isFavorite = datasourcereadonly.isFavorite(publish.cd, issue.ed)
                imgFavorite.setImageDrawable(
                ContextCompat.getDrawable(
                    requireContext(),
                    if (isFavorite) R.drawable.ic_neoflip_favorite_imagem_selected else R.drawable.ic_neoflip_favorite_imagem))
                imgFavorite.setOnClickListener{
                    // Favorite state is queried again on each click rather than reusing
                    // isFavorite, so a change made from the issue grid's toggle is respected.
                    if (datasourcereadonly.isFavorite(publish.cd, issue.ed)) {
                        // The same -1 is passed to delete and insert, so the two calls address the
                        // same stored favorite.
                        datasourcereadonly.deleteFavorite(publish.cd, issue.ed, -1)
                        imgFavorite.setImageDrawable(
                            ContextCompat.getDrawable(
                                requireContext(),
                                R.drawable.ic_neoflip_favorite_imagem))
                    } else {
                        datasourcereadonly.insertFavorite(publish.cd, issue.ed, -1, issue.capaedicao, issue.data, issue.titulo)
                        imgFavorite.setImageDrawable(
                            ContextCompat.getDrawable(
                                requireContext(),
                                R.drawable.ic_neoflip_favorite_imagem_selected))
                    }
                }
            }
            requireView().findViewById<Button>(R.id.btnCardClub)?.let {
                val clubIcon = ContextCompat.getDrawable(
                    requireContext(), R.drawable.ic_neoflip_club_nd)
                clubIcon?.setBounds(30, 0, 80, 40)
                // The drawable is force-unwrapped, so a missing resource throws here.
                val wrappedDrawable = DrawableCompat.wrap(clubIcon!!)
                DrawableCompat.setTint(wrappedDrawable, Color.WHITE)
                it.setCompoundDrawables(clubIcon, null, null, null)
                it.setOnClickListener {
                    // Unlike opening an issue, the club needs login, and free access does not
                    // bypass it. Login is opened with no edition or page.
                    if ((requireActivity().application as MavenFlipApp).isLogin) {
                        startActivity(Intent(requireActivity(), NeoFlipClubActivity::class.java))
                    } else {
                        openLogin(null, null)
                    }
                }
                // The club button is hidden only when the login type resource is exactly "NONE".
                if (resources.getString(R.string.neoFlipLoginTipo) == "NONE") {
                    it.visibility = View.GONE
                }
            }
            // With 30 issues, subList(1, 22) passes the 21 issues at positions 1 through 21. With
            // 10 issues, all 10 are passed, including the featured first one.
            createRecycler(issues.run { if (size>22) subList(1, 22) else this })
        } else {
            // With no issue createRecycler does not run, so the swipe spinner is stopped here.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeHome)?.isRefreshing = false
        }
    }

    /**
     * Grid columns are 7 on a landscape tablet, 5 on a portrait tablet and 3 on a phone.
     */
    private fun getSpanCount() : Int {
        return if (DeviceUtil.isTablet(requireContext())) {
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) 7 else 5
        } else {
            3
        }
    }

    private fun createRecyclerBook(issue: Issue) {
        requireView().findViewById<RecyclerView>(R.id.recyclerBooksEdition)?.let { recyclerView ->
            var indexes = listOf<Index>()
            var pages = listOf<Page>()
            // The page query uses the cd from resources, not the publication lookup that keys
            // favorites.
            val cd = resources.getString(R.string.cd)
            val model = ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application).create(
                IssueViewModel::class.java)
            val livePageIssue = model.getPages(cd, issue.ed)
            // observeOnce handles a single emission tied to the view lifecycle. If the result is
            // null, the strip is left without an adapter.
            livePageIssue.observeOnce(viewLifecycleOwner) { pageIssue ->
                pageIssue?.run {
                    // Missing indexes or pages fall back to empty lists, so the adapter always
                    // receives non-null lists.
                    this.indexes?.let {
                        indexes = it
                    }
                    this.pages?.let {
                        pages = it
                    }
                    // Each item click carries a pageId, so the edition, or the login that precedes
                    // it, opens at that page.
                    val adapter = NeoFlipHomeBookAdapter(pages, indexes) {
                        if ((requireActivity().application as MavenFlipApp).isLogin || this@NeoFlipHomeFragment.isFree(issue)) {
                            openEdition(issue.ed, it.pageId)
                        } else {
                            openLogin(issue.ed, it.pageId)
                        }
                    }
                    recyclerView.adapter = adapter
                    // The strip keeps the grid while the "see all" label shows it expanded (tag 1).
                    recyclerView.layoutManager = if (requireView().findViewById<TextView>(R.id.lblSeeAll)?.tag == null)
                        LinearLayoutManager(context, RecyclerView.HORIZONTAL, false) else GridLayoutManager(requireContext(), getSpanCount())
                }
            }
        }

    }

    private fun createRecycler(lstIssue: List<Issue>) {
        val datasourcereadonly = (requireActivity().application as MavenFlipApp).datasourcereadonly
        // The favorites list is read once and handed to the adapter when it is built. Toggles made
        // afterwards update the icon directly and query the store again on the next click.
        val favorites = datasourcereadonly.getFavorites(true)
        val adapter = NeoFlipHomeAdapter(
            lstIssue,
            favorites,
            {
                if ((requireActivity().application as MavenFlipApp).isLogin || isFree(it)) {
                    openEdition(it.ed, null)
                } else {
                    openLogin(it.ed, null)
                }
            },
            { imgView, issue ->
                val publish = datasourcereadonly.getPublish(issue.idPublish!!)
                // The toggle queries the store on each click, mirroring the featured favorite
                // icon, so both views stay consistent with the database.
                if (datasourcereadonly.isFavorite(publish.cd, issue.ed)) {
                    datasourcereadonly.deleteFavorite(publish.cd, issue.ed, -1)
                    imgView.setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(),
                            R.drawable.ic_neoflip_favorite_imagem
                        )
                    )
                } else {
                    datasourcereadonly.insertFavorite(publish.cd, issue.ed, -1, issue.capaedicao, issue.data, issue.titulo)
                    imgView.setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(),
                            R.drawable.ic_neoflip_favorite_imagem_selected
                        )
                    )
                }
            },
            null
        )

        requireView().findViewById<RecyclerView>(R.id.recyclerLastEditions)?.let {
            it.adapter = adapter
            // Unlike the page strip, the issue list always uses a grid whose column count comes
            // from getSpanCount.
            it.layoutManager = GridLayoutManager(requireContext(), getSpanCount())
        }
        // The swipe spinner is stopped here because this is the last step of createView with issues.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeHome)?.isRefreshing = false
    }

    /**
     * Works like openLogin, including adding pageId only when it is present, but without
     * CLEAR_TOP. The intent is built from requireActivity, so calling this while detached throws
     * before the startActivity call is reached.
     */
    private fun openEdition(ed: String, pageId: Int?) {
        val intent = Intent(requireActivity(), NeoFlipEditionActivity::class.java)
        val b = Bundle()
        b.putString("ed", ed)
        if (pageId != null) {
            b.putInt("pageId", pageId)
        }
        intent.putExtras(b)
        activity?.startActivity(intent)
    }
}

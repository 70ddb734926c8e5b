/*
 * Shows the card club screen: the signed-in user's card details above a two-column grid of club
 * items, where each item opens its link in WebViewActivity. onCreate sets the layout, orientation
 * and custom action bar, then runs loadLoginStatus and loadData. loadData reads the search box and
 * fetches the user data and the item list through IssueViewModel, using the login stored under the
 * "USER" config key, and binds each result once. onStart and onStop show and hide the back image
 * while the screen is visible.
 */
package com.maven.mavenflip.view.activity.neoflip

import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.util.DateUtil
import com.maven.mavenflip.util.DeviceUtil
import com.maven.mavenflip.util.extension.observeOnce
import com.maven.mavenflip.util.extension.onSubmit
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipCardClubAdapter
import com.maven.mavenflip.viewmodel.IssueViewModel
import com.maven.noticias.WebViewActivity
import android.content.Intent

class NeoFlipClubActivity: AppCompatActivity() {

    private var page: Int = 1
    private var pageCount: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_neo_flip_club)
        // Phones are locked to portrait, while tablets keep the unspecified orientation and may
        // rotate.
        requestedOrientation = if (DeviceUtil.isTablet(this))
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED else
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar?.setCustomView(R.layout.view_neoflip_custom_logo)
        loadLoginStatus()
        loadData()
    }

    override fun onStart() {
        super.onStart()
        // The lookup is null-safe, so a layout without imgBack simply skips this.
        findViewById<ImageView>(R.id.imgBack)?.apply {
            visibility = View.VISIBLE
            setOnClickListener {
                onBackPressed()
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Undoes onStart by hiding the back image once the screen is no longer visible.
        findViewById<ImageView>(R.id.imgBack)?.apply {
            visibility = View.GONE
        }
    }

    /**
     * Each call reads the current search text and requests both the user card data and the club
     * list again; submitting the search box calls this method again, which is how a new query is
     * run.
     */
    private fun loadData() {
        // Blank search text becomes null, so getCardClub receives null rather than an empty string
        // when nothing was typed; if txtSearch is missing, search is also null.
        val search = findViewById<EditText>(R.id.txtSearch)?.let {
            it.onSubmit {
                val inputMethodManager =
                    getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // Closes the soft keyboard before reloading, so the refreshed grid is not left
                // behind it.
                inputMethodManager.hideSoftInputFromWindow(
                    window.decorView.rootView.windowToken, 0
                )

                loadData()
            }
            val value = it.text.toString()
            if (value.isEmpty()) {
                null
            } else {
                value
            }
        }

        val viewModel: IssueViewModel =
            ViewModelProvider.AndroidViewModelFactory
                .getInstance(application).create(IssueViewModel::class.java)

        // The login id is read from the app's read-only config under "USER" and is passed to both
        // requests below.
        val login = (applicationContext as MavenFlipApp).datasourcereadonly.getConfig("USER")

        // observeOnce takes a single emission, so each loadData call fills these views once; a
        // null result leaves whatever values they already showed.
        viewModel.getCardClubUserData(login).observeOnce(this) {
            if (it != null) {
                findViewById<TextView>(R.id.txtValidateAt)?.apply {
                    text = DateUtil.formatDefault(it.date)
                }

                findViewById<TextView>(R.id.txtCpf)?.apply {
                    text = it.cpf
                    // Tapping the CPF toggles its highlight colour
                    setOnClickListener {
                        // The view's tag holds the toggle state, null for grey and 1 for
                        // highlighted: the first tap sets tag 1 and turns the text blue, and the
                        // second clears it and returns it to grey.
                        if (tag == null) {
                            tag = 1
                            setTextColor(Color.parseColor("#00376E"))
                        } else {
                            tag = null
                            setTextColor(this@NeoFlipClubActivity.resources.getColor(android.R.color.darker_gray))
                        }
                    }
                }
                findViewById<TextView>(R.id.txtName)?.apply {
                    text = it.name
                }
            }
        }

        viewModel.getCardClub(login, search).observeOnce(this) {
            if (it != null) {
                findViewById<RecyclerView>(R.id.recyclerClub)?.apply {
                    // Every load builds a new adapter from the returned items; tapping a card
                    // opens WebViewActivity with the item's link under "url" and its title under
                    // "title".
                    adapter = NeoFlipCardClubAdapter(it.listCardItem) { cardClubItemData ->

                        val intent = Intent(
                            this@NeoFlipClubActivity, WebViewActivity::class.java)
                        intent.putExtra(
                            "url", cardClubItemData.link
                        )
                        intent.putExtra(
                            "title", cardClubItemData.title
                        )
                        startActivity(intent)
                    }

                    // getSpanCount returns 2, so the grid has two columns on every device.
                    layoutManager = GridLayoutManager(this@NeoFlipClubActivity, getSpanCount())
                }
            }
        }
    }

    private fun getSpanCount(): Int {
        return 2
    }

    /**
     * The login link is shown only when the app reports no login, the login image stays hidden in
     * both cases, and nothing changes unless both txtLoginLink and imgLogin exist.
     */
    private fun loadLoginStatus() {
        val app = application as MavenFlipApp
        val txtLogin = findViewById<TextView>(R.id.txtLoginLink)
        txtLogin?.apply {
            val imgLogin = this@NeoFlipClubActivity.findViewById<ImageView>(R.id.imgLogin)
            imgLogin?.apply {
                if (app.isLogin) {
                    visibility = View.GONE
                    txtLogin.visibility = View.GONE
                } else {
                    visibility = View.GONE
                    txtLogin.visibility = View.VISIBLE
                }
            }
        }
    }
}

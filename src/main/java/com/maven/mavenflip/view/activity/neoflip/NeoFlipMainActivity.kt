/*
 * Runs a one-fragment screen whose content is switched by a bottom navigation bar and a right-side
 * drawer menu, and whose login widgets follow the login state. onCreate sets up a white custom
 * action bar, shows the home fragment and wires all listeners. Every content change goes through
 * setContainer, which swaps whatever sits in fragment_content. loadLoginStatus runs on each
 * onResume and right after logoff, and reads the login type and app.isLogin to show or hide the
 * login link, the drawer menu groups and the logoff row. Opening the drawer from the bottom bar
 * hides the action bar, and any drawer close shows it again.
 */
package com.maven.mavenflip.view.activity.neoflip

import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.util.NeoFlipConfigUtil
import com.maven.mavenflip.view.activity.MavenFlipBaseActivity
import com.maven.mavenflip.view.activity.SettingsActivity
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipHomeFragment
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipLibraryFragment
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipListEditionFragment

class NeoFlipMainActivity : MavenFlipBaseActivity() {

    override fun onResume() {
        super.onResume()
        // Refresh the login-dependent views each time the screen comes back to the front, for
        // example after the login screen started from here returns.
        loadLoginStatus()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_neo_flip_home)
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar?.setCustomView(R.layout.view_neoflip_custom_logo)
        supportActionBar?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, android.R.color.white)))
        setContainer(NeoFlipHomeFragment())
        setListeners()
    }

    /**
     * Re-runs the handler for the selected tab, so a fresh fragment for that tab is set. The
     * selected id is mapped to a menu index, for example nav_library gives 2 and then
     * menu.getItem(2). Any other id, nav_more included, falls back to index 0. This relies on
     * home, editions and library being the first three menu items in that order.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val pagerBottomBar = findViewById<BottomNavigationView>(R.id.pagerHomeBottomBar)
        pagerBottomBar?.let {
            val pos = when (pagerBottomBar.selectedItemId) {
                R.id.nav_home -> 0
                R.id.nav_editions -> 1
                R.id.nav_library -> 2
                else -> 0
            }
            val item = pagerBottomBar.menu.getItem(pos)
            // Called directly rather than through the listener, so the bar's selection is left as
            // it was.
            handlerBottomClick(item)
        }
    }

    /**
     * Shows an editions list whose "pos" argument picks what it lists. The drawer passes 2 for
     * downloads and 1 for favorites. It then closes the drawer and marks the editions tab as
     * selected.
     */
    private fun openListEdition(pos: Int) {
        val frag = NeoFlipListEditionFragment()
        val b = Bundle()
        b.putInt("pos", pos)
        frag.arguments = b
        setContainer(frag)

        val drawerLayout = findViewById<DrawerLayout>(R.id.drawerRight)
        drawerLayout?.closeDrawer(Gravity.RIGHT)
        val pagerBottomBar = findViewById<BottomNavigationView>(R.id.pagerHomeBottomBar)
        pagerBottomBar?.let {
            // Detach the listener first, because setting selectedItemId fires it. That would run
            // handlerBottomClick and replace the fragment set above with a
            // NeoFlipListEditionFragment that has no "pos" argument.
            it.setOnNavigationItemSelectedListener(null)
            it.selectedItemId = R.id.nav_editions
            // Reattach the same handler that setListeners installs.
            pagerBottomBar.setOnNavigationItemSelectedListener { item ->
                handlerBottomClick(item)
                return@setOnNavigationItemSelectedListener true
            }
        }
    }

    /**
     * Every tab tap builds a new fragment instance, so no fragment state is kept between switches.
     * nav_more does not change the content; it toggles the right drawer and hides the action bar
     * while the drawer is open.
     */
    private fun handlerBottomClick(item: MenuItem) {
        when (item.itemId) {
            R.id.nav_home -> {
                setContainer(NeoFlipHomeFragment())
            }
            R.id.nav_editions -> {
                setContainer(NeoFlipListEditionFragment())
            }
            R.id.nav_library -> {
                setContainer(NeoFlipLibraryFragment())
            }
            R.id.nav_more -> {
                val drawerLayout = findViewById<DrawerLayout>(R.id.drawerRight)
                drawerLayout?.let { dl ->
                    if (dl.isDrawerOpen(Gravity.RIGHT)) {
                        dl.closeDrawer(Gravity.RIGHT)
                        // onDrawerClosed also shows the bar, so showing it here again has no
                        // further effect.
                        supportActionBar?.show()
                    } else {
                        supportActionBar?.hide()
                        dl.openDrawer(Gravity.RIGHT)
                    }
                }
            }
            else -> {
            }
        }
    }

    private fun setListeners() {
        val pagerBottomBar = findViewById<BottomNavigationView>(R.id.pagerHomeBottomBar)
        pagerBottomBar?.setOnNavigationItemSelectedListener { item ->
            handlerBottomClick(item)
            // Returning true lets the bar draw the tapped item as selected, nav_more included.
            true
        }

        val txtLoginLink = findViewById<TextView>(R.id.txtLoginLink)

        txtLoginLink?.setOnClickListener {
            val intent = Intent(this, NeoFlipLoginCpfActivity::class.java)
            // CLEAR_TOP reuses the login screen if it is already on the back stack, and drops the
            // screens above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        }

        /*--configuraçao do drawer--*/
        val navigationView = findViewById<NavigationView>(R.id.navigationView)
        // The listener returns true for every drawer item, ids not listed here included.
        navigationView?.setNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.action_download -> {
                    openListEdition(2)
                }
                R.id.action_config -> {
                    val intent = Intent(this, SettingsActivity::class.java)
                    startActivity(intent)
                }
                R.id.action_buy -> {
                    val intent = Intent(this, NeoFlipChoosePlanActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                }
                R.id.action_login -> {
                    val intent = Intent(this, NeoFlipLoginCpfActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                }
                R.id.action_card_club -> {
                    startActivity(Intent(this, NeoFlipClubActivity::class.java))
                }
                R.id.action_favorites -> {
                    openListEdition(1)
                }
            }
            true
        }
        val drawerRight = findViewById<DrawerLayout>(R.id.drawerRight)
        // Only the close event is handled. It brings the action bar back however the drawer
        // closed: by swipe, by openListEdition or by logoff.
        drawerRight?.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {

            }

            override fun onDrawerOpened(drawerView: View) {
            }

            override fun onDrawerClosed(drawerView: View) {
                supportActionBar?.show()
            }

            override fun onDrawerStateChanged(newState: Int) {
            }
        })
        // After openLogout, loadLoginStatus refreshes the views at once instead of waiting for the
        // next onResume. Then the drawer is closed.
        findViewById<LinearLayout>(R.id.layoutLogoff)?.setOnClickListener {
            openLogout(null)
            loadLoginStatus()

            val drawerLayout = findViewById<DrawerLayout>(R.id.drawerRight)
            drawerLayout?.closeDrawer(Gravity.RIGHT)
        }
    }

    /**
     * True when no login type is configured. In that case the user widgets stay hidden whatever
     * app.isLogin says.
     */
    private fun shouldHideUser(): Boolean {
        return NeoFlipConfigUtil.getLoginType(this) == NeoFlipConfigUtil.LoginType.None
    }

    /**
     * Has three independent steps, and each is skipped when its view is missing from the layout.
     * The login link and icon are shown only when a login type exists and the user is logged out.
     */
    private fun loadLoginStatus() {
        val app = application as MavenFlipApp

        val txtLoginLink = findViewById<TextView>(R.id.txtLoginLink)
        txtLoginLink?.let {
            val imgLogin = findViewById<ImageView>(R.id.imgLogin)
            imgLogin?.let {
                if (shouldHideUser()){
                    it.isGone = true
                    txtLoginLink.isGone = true
                    // This leaves only the inner imgLogin block; the drawer menu and logoff steps
                    // below still run.
                    return@let
                }
                if (app.isLogin){
                    it.isGone = true
                    txtLoginLink.isGone = true
                } else {
                    it.isVisible = true
                    txtLoginLink.isVisible = true
                }

            }
        }
        val navigationView = findViewById<NavigationView>(R.id.navigationView)
        navigationView?.let {
            if (shouldHideUser()){
                // With no login type, the logged-in group is always shown and the card club item
                // is hidden, whatever app.isLogin says.
                navigationView.menu.setGroupVisible(R.id.neoflip_menu_group, false)
                navigationView.menu.setGroupVisible(R.id.neoflip_menu_group_logged, true)
                navigationView.menu.findItem(R.id.action_card_club).isVisible = false
            } else {
                navigationView.menu.setGroupVisible(R.id.neoflip_menu_group, !app.isLogin)
                navigationView.menu.setGroupVisible(R.id.neoflip_menu_group_logged, app.isLogin)
            }
        }

        val navLayoutLogoff = findViewById<LinearLayout>(R.id.layoutLogoff)
        navLayoutLogoff?.let {
            // Follows app.isLogin alone, even when shouldHideUser is true.
            it.visibility = if (!app.isLogin) View.GONE else View.VISIBLE
        }
    }


    /**
     * Public, so code outside this activity can also swap the content. replace removes the current
     * fragment in fragment_content, and commit applies the change later, not at once.
     */
    fun setContainer(fragment: Fragment) {
        val fragmentManager: FragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.fragment_content, fragment)
        fragmentTransaction.commit() // save the changes
    }
}

/*
 * Hosts the issue list: a ViewPager filled by IssueListPagerAdapter with tabs bound to it, and a
 * toolbar whose home button opens a navigation drawer. The drawer's menu routes to search, login
 * and logout, about, contact, language, downloads, favorites and rating. updateMenu keeps the
 * drawer header and the login and logout items in line with the LOGIN, USER and EMAIL config
 * values. It runs once at the end of onCreate and again whenever the drawer starts settling while
 * closed. onScroll is public so callers can hide the tabs when scrolling up and show them when
 * scrolling down.
 */
package com.maven.mavenflip.view.activity.issueList

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.util.extension.gone
import com.maven.mavenflip.util.extension.visible
import com.maven.mavenflip.view.activity.MavenFlipBaseActivity
import com.maven.mavenflip.view.activity.MyDownloadsActivity
import com.maven.mavenflip.view.adapter.IssueListPagerAdapter

class IssueListActivity : MavenFlipBaseActivity() {

	private var tabs: TabLayout? = null
	private var drawer: DrawerLayout? = null
	private var navigation: NavigationView? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_issue_list)

		val adapter = IssueListPagerAdapter(this, supportFragmentManager)
		val viewPager = findViewById<ViewPager>(R.id.view_pager)
		viewPager.adapter = adapter
		tabs = findViewById(R.id.tabs)
		tabs?.setupWithViewPager(viewPager)

		val toolbar = findViewById<Toolbar>(R.id.toolbarIssueList)

		setSupportActionBar(toolbar)

		toolbar.setTitleTextColor(
			ContextCompat.getColor(
				this,
				R.color.new_layout_issue_tab_text_color
			)
		)

		// Replaces the up arrow with a menu icon, since the home button opens the drawer in
		// onOptionsItemSelected.
		this.supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_baseline_menu_24)
		supportActionBar?.setDisplayHomeAsUpEnabled(true)

		navigation = findViewById(R.id.navigation_issue_list)
		// Each handled item closes the drawers after acting, and ids not listed do nothing. The
		// lambda always returns true, which marks the tapped item as selected.
		navigation?.setNavigationItemSelectedListener {
			when (it.itemId) {
				R.id.nav_issue_search -> {
					onSearchRequested()
					drawer?.closeDrawers()
				}
				R.id.nav_issue_list_home -> {
					drawer?.closeDrawers()
				}
				R.id.nav_issue_list_login -> {
					val isLogged = (applicationContext as MavenFlipApp).datasourcereadonly.getConfig("LOGIN") == "TRUE"
					openLogin(true)
					drawer?.closeDrawers()
				}
				R.id.nav_issue_list_logoff -> {
					openLogout(it)
					drawer?.closeDrawers()
				}
				R.id.nav_issue_list_about -> {
					openAbout(it)
					drawer?.closeDrawers()
				}
				R.id.nav_issue_list_talkus -> {
					showContact(it)
					drawer?.closeDrawers()
				}
				R.id.nav_issue_list_language -> {
					openLanguage(it)
					drawer?.closeDrawers()
				}
				// Downloads and favorites open the same activity and are told apart only by the
				// "content" extra.
				R.id.nav_issue_list_downloads -> {
					val intent = Intent(this, MyDownloadsActivity::class.java)
					intent.putExtra("content", "downloads")
					startActivity(intent)
					drawer?.closeDrawers()
				}
				R.id.nav_issue_list_favorite -> {
					val intent = Intent(this, MyDownloadsActivity::class.java)
					intent.putExtra("content", "favorites")
					startActivity(intent)
					drawer?.closeDrawers()
				}
				R.id.nav_issue_list_rate_app -> {
					showRate(it)
					drawer?.closeDrawers()
				}
			}

			true
		}

		// The selection listener above reads drawer only when an item is tapped, so assigning it
		// here still comes before any use; the toggle below dereferences drawer with !! and needs
		// it set first.
		drawer = findViewById(R.id.drawerIssueList)

		val toggle = object : ActionBarDrawerToggle(
			this,
			drawer!!,
			toolbar,
			R.string.drawer_open,
			R.string.drawer_close
		) {
			override fun onDrawerStateChanged(newState: Int) {
				super.onDrawerStateChanged(newState)

				// Together with the not-open check, this refreshes the header and menu as the drawer
				// starts opening, without forcing it closed.
				if (newState == DrawerLayout.STATE_SETTLING && !findViewById<DrawerLayout>(R.id.drawerIssueList).isDrawerOpen(
					Gravity.LEFT
				)
				) {
					updateMenu(false)
				}
			}
		}

		drawer?.addDrawerListener(toggle)
		// Passes forceClose true so the screen starts with the drawer closed and the header
		// matching the stored login state.
		updateMenu(true)
	}

	/**
	 * Treats only the exact string "TRUE" as logged in; any other value shows the fallback header
	 * text. When logged in, the header shows USER and EMAIL on two lines, and exactly one of the
	 * login and logoff items is visible. The drawer listener passes false so that refreshing does
	 * not close a drawer that is opening.
	 */
	fun updateMenu(forceClose : Boolean) {
		val loggedIn =
			(applicationContext as MavenFlipApp).datasourcereadonly.getConfig("LOGIN") == "TRUE"

		// Uses the first header view; if navigation or the header text view is absent, the
		// null-safe calls skip those updates.
		val headerView = navigation?.getHeaderView(0)
		val txtUserLogged = headerView?.findViewById<TextView>(R.id.txtUserLogged)

		val text = if (loggedIn) {
			"${(applicationContext as MavenFlipApp).datasourcereadonly.getConfig("USER")}\n${(applicationContext as MavenFlipApp).datasourcereadonly.getConfig("EMAIL")}"
		} else {
			 "Sem usuário"
		}

		navigation?.menu?.findItem(R.id.nav_issue_list_login)?.isVisible = !loggedIn
		navigation?.menu?.findItem(R.id.nav_issue_list_logoff)?.isVisible = loggedIn

		txtUserLogged?.text = text

		if (forceClose) drawer?.closeDrawers()
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		if (item.itemId == android.R.id.home) {
			// Opens the drawer from the start edge instead of navigating up.
			drawer!!.openDrawer(GravityCompat.START)
			return true
		} else {
			return super.onOptionsItemSelected(item)
		}
	}

	/**
	 * up=true hides the tabs only when they are VISIBLE, and up=false shows them only when they
	 * are GONE; tabs that are INVISIBLE or null trigger neither call.
	 */
	fun onScroll(up: Boolean) {
		val canAnimate =
			tabs != null && (if (up) tabs!!.visibility == View.VISIBLE else tabs!!.visibility == View.GONE)
		if (canAnimate) {
			if (up) tabs!!.gone() else tabs!!.visible()
		}
	}
}

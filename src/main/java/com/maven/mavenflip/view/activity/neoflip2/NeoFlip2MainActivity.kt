/*
 * Drawer-based main screen that swaps fragments in fragment_content and switches its toolbar
 * between a home icon, which opens the drawer, and a back icon. loadObjects finds the views and
 * builds the back callback. setup then wires the toolbar, registers that callback, adds one drawer
 * item per publication and shows the home fragment. While the back icon is visible, both system
 * back and the icon return to the home fragment. Otherwise system back uses the default handling.
 * onDestroy drops the view references and unregisters the callback.
 */
package com.maven.mavenflip.view.activity.neoflip2

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.google.android.material.navigation.NavigationView
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.view.fragment.neoflip2.NeoFlip2HomeFragment
import com.maven.mavenflip.view.fragment.neoflip2.NeoFlip2ListEditionFragment

class NeoFlip2MainActivity : AppCompatActivity() {
  private var drawer: DrawerLayout? = null
  private var navigationView: NavigationView? = null
  private var imgBack: ImageView? = null
  private var imgHome: ImageView? = null
  private var callback: OnBackPressedCallback? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_neo_flip2_main)
    // loadObjects must run before setup, because setup registers the callback created there.
    loadObjects()
    setup()
  }

  override fun onDestroy() {
    super.onDestroy()
    navigationView = null
    drawer = null

    imgHome = null
    imgBack = null
    // The callback was registered without a lifecycle owner, so it has to be removed here by hand.
    callback?.remove()
    callback = null
  }

  private fun loadObjects() {
    navigationView = findViewById(br.com.cruzeirosul.R.id.navigationView)
    drawer = findViewById(R.id.drawer)
    callback =
        object : OnBackPressedCallback(true) {
          override fun handleOnBackPressed() {
            // imgBack is only assigned later, in setup, but it is read only when back is pressed,
            // after onCreate has finished.
            if (imgBack?.visibility == View.VISIBLE) {
              showFragment(NeoFlip2HomeFragment())
              setNavigationHome()
            } else {
              // Let the default back handling run without re-entering this callback
              isEnabled = false
              onBackPressedDispatcher.onBackPressed()
              // Re-enable the callback so the next back press is handled here again if the
              // activity stays open.
              isEnabled = true
            }
          }
        }
  }

  private fun setup() {
    supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
    supportActionBar?.setCustomView(R.layout.view_neoflip2_custom_toolbar)
    supportActionBar?.setBackgroundDrawable(
        ColorDrawable(ContextCompat.getColor(this, android.R.color.white)),
    )
    imgHome = findViewById(R.id.imgHome)
    imgBack = findViewById(br.com.cruzeirosul.R.id.imgBack)
    // The drawer opens from the start edge, which the home icon stands for.
    imgHome?.setOnClickListener { drawer?.openDrawer(GravityCompat.START) }
    imgBack?.setOnClickListener {
      showFragment(NeoFlip2HomeFragment())
      setNavigationHome()
    }
    callback?.let { onBackPressedDispatcher.addCallback(it) }

    val app = applicationContext as MavenFlipApp
    for (publish in app.datasourcereadonly.allPublish) {
      // Group 0, with the item id taken from publish.dbId. Order 500 sorts these after menu items
      // with a lower order value.
      // A tap lists that publication's editions, as "see more" does.
      navigationView?.menu?.add(0, publish.dbId, 500, publish.titulo)?.setOnMenuItemClickListener {
        // The list fragment gets the publication's cd under "cd". The toolbar then switches to the
        // back icon, so back returns to home.
        showFragment(NeoFlip2ListEditionFragment().apply { arguments = Bundle().apply { putString("cd", publish.cd) } })
        setNavigationBack()
        drawer?.closeDrawer(GravityCompat.START)
        true
      }
    }
    // The first content is the home fragment, with the icons left as the layout sets them.
    showFragment(NeoFlip2HomeFragment())
  }

  /**
   * replace removes any fragment already in fragment_content; commit runs asynchronously.
   */
  fun showFragment(frag: Fragment) {
    supportFragmentManager.beginTransaction().replace(R.id.fragment_content, frag).commit()
  }

  /**
   * The two toolbar states exclude each other. The back callback tests imgBack's visibility to
   * know which state it is in.
   */
  fun setNavigationBack() {
    imgBack?.visibility = View.VISIBLE
    imgHome?.visibility = View.GONE
  }

  fun setNavigationHome() {
    imgBack?.visibility = View.GONE
    imgHome?.visibility = View.VISIBLE
  }
}

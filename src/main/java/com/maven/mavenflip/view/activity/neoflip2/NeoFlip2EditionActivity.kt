/*
 * Shows one edition under a custom action bar. Other screens open it through openEdition, which
 * starts it from any Context and passes the edition key as the String extra "ed".
 */
package com.maven.mavenflip.view.activity.neoflip2

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import com.maven.mavenflip.R

class NeoFlip2EditionActivity : AppCompatActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_neo_flip2_edition)
    supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
    supportActionBar?.setCustomView(R.layout.view_neoflip2_edition_toolbar)
  }

  companion object {
    /**
     * The given context starts the activity directly; no flags are added.
     */
    fun openEdition(
        context: Context,
        ed: String,
    ) {
      val intent = Intent(context, NeoFlip2EditionActivity::class.java)
      intent.putExtra("ed", ed)
      context.startActivity(intent)
    }
  }
}

/*
 * Hosts an edition reader whose content area, R.id.fragment_content, holds one fragment at a time,
 * starting with NeoFlipEditionFragment built from the "ed" and "pageId" intent extras.
 * setContainer is public, so callers can swap in another fragment, and the Up button returns from
 * the search or pages fragment to the default instead of leaving. setActionBarVisible and
 * setToolbarStyle are also public, letting callers hide the bar or restyle it dark or light with a
 * given title.
 */
package com.maven.mavenflip.view.activity.neoflip

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import com.maven.mavenflip.R
import com.maven.mavenflip.util.CustomTypefaceSpan
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipEditionFragment
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipEditionPagesFragment
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipEditionSearchFragment

class NeoFlipEditionActivity : AppCompatActivity() {

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        // Up from the search or pages fragment rebuilds the default edition fragment; from any
        // other fragment, including the default, it acts as Back.
        if (menuItem.itemId == android.R.id.home) {
            val currentFragment =
                supportFragmentManager.findFragmentById(R.id.fragment_content)
            if (currentFragment is NeoFlipEditionSearchFragment)
                setFragmentDefault()
            else if (currentFragment is NeoFlipEditionPagesFragment)
                setFragmentDefault()
            else
                onBackPressed()
        }
        // The superclass result is returned for every item, including home after it has been
        // handled above.
        return super.onOptionsItemSelected(menuItem)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_neo_flip_edition)
        setFragmentDefault()
    }

    fun setActionBarVisible(visible: Boolean) {
        if (visible) {
            supportActionBar?.show()
        } else {
            supportActionBar?.hide()
        }
    }

    private fun setFragmentDefault() {
        // Without an "ed" extra no fragment is added and the content area stays empty.
        var editionId = intent.extras?.getString("ed")
        if (editionId != null) {
            val args = Bundle()
            editionId.let { args.putString("ed", it) }
            // Bundle.getInt gives 0 when "pageId" is absent, so whenever extras exist the fragment
            // receives a pageId, 0 if none was sent.
            intent.extras?.getInt("pageId")?.let { args.putInt("pageId", it) }
            // A fresh fragment is created on each call, so returning to the default restarts it
            // from the intent's edition and page rather than resuming the earlier instance.
            val fragment = NeoFlipEditionFragment()
            fragment.arguments = args
            setContainer(fragment)
        }
    }

    fun setContainer(fragment: Fragment) {
        val fm = supportFragmentManager
        val fragmentTransaction = fm.beginTransaction()
        // replace removes the fragment already in the container, and the transaction is not added
        // to the back stack, so Back does not step through earlier fragments.
        fragmentTransaction.replace(R.id.fragment_content, fragment)
        fragmentTransaction.commit()
    }

    /**
     * black selects a black bar with a white title and tinted arrow; otherwise the bar is white
     * with a black title and the untinted arrow, and in both cases the title gets the font and
     * size set below.
     */
    fun setToolbarStyle(black: Boolean, title: String) {
        val spannable = SpannableString(title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        val drawable =
            ContextCompat.getDrawable(
                this,
                R.drawable.ic_neoflip_icon
            )
        // The cast requires the icon resource to load as a BitmapDrawable, otherwise it throws
        // ClassCastException; the bitmap is then rescaled to 80 by 40 pixels for the bar icon.
        val bitmap: Bitmap = (drawable as BitmapDrawable).bitmap
        val scaledDrawable: Drawable = BitmapDrawable(resources, Bitmap.createScaledBitmap(bitmap, 80, 40, true))
        supportActionBar?.setIcon(scaledDrawable)

        val typeface =
            ResourcesCompat.getFont(this, R.font.merriweather)
        // The !! throws if the font resource cannot be loaded.
        spannable.setSpan(
            CustomTypefaceSpan("", typeface!!),
            0,
            spannable.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // AbsoluteSizeSpan with a single int is in pixels, so this 58 px title looks smaller on
        // denser screens.
        spannable.setSpan(
            AbsoluteSizeSpan(58),
            0,
            spannable.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )

        supportActionBar?.setDisplayUseLogoEnabled(true)

        if (black) {
            supportActionBar?.setBackgroundDrawable(
                ColorDrawable(
                    ContextCompat.getColor(
                        this,
                        android.R.color.black
                    )
                )
            )

            val upArrow = ContextCompat.getDrawable(
                this,
                R.drawable.ic_neoflip_back_black
            )
            upArrow?.apply {
                val wrappedDrawable = DrawableCompat.wrap(this)
                // The arrow is tinted white so it shows against the black bar.
                DrawableCompat.setTint(
                    wrappedDrawable,
                    ContextCompat.getColor(
                        this@NeoFlipEditionActivity,
                        android.R.color.white
                    )
                )
                supportActionBar?.setHomeAsUpIndicator(this)
            }

            spannable.setSpan(
                ForegroundColorSpan(Color.WHITE),
                0,
                spannable.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        } else {
            supportActionBar?.setBackgroundDrawable(
                ColorDrawable(
                    ContextCompat.getColor(
                        this,
                        android.R.color.white
                    )
                )
            )
            // The light bar uses the arrow drawable as it is, without a tint.
            supportActionBar?.setHomeAsUpIndicator(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_neoflip_back_black
                )
            )
            spannable.setSpan(
                ForegroundColorSpan(Color.BLACK),
                0,
                spannable.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        // The title is set last so it carries every span added above.
        supportActionBar?.title = spannable
    }
}

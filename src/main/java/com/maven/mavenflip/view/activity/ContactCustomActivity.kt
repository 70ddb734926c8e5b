/*
 * Shows the app's contact channels (email, phone, WhatsApp and a Facebook page), read from string
 * resources, and turns a tap on each row into an outgoing intent. Any channel whose resource
 * string is empty has its row hidden. onCreate runs loadData before setListeners, so the lateinit
 * fields the click handlers read are set before any tap can reach them. Phone calls need the
 * CALL_PHONE permission: callPhone asks for it through requestPermission when it is missing, and
 * onRequestPermissionsResult calls callPhone again once it is granted.
 */
package com.maven.mavenflip.view.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.maven.mavenflip.R
import java.net.URLEncoder

class ContactCustomActivity : AppCompatActivity() {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult, so only
     * the result of the call-permission request triggers a retry.
     */
    private val permissionCode: Int = 9876

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_custom)

        loadData()
        setListeners()

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(getString(R.string.talkToUs))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        } else {
            return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Puts value into the TextView idResourceText; when value is empty it instead sets the whole
     * row idResourceView to GONE, so the row takes no space and cannot be tapped even though
     * setListeners still attaches a listener to it.
     */
    private fun setDefault(value: String, idResourceText: Int, idResourceView: Int) {

        val txt = findViewById<TextView>(idResourceText)

        if (value.isNotEmpty()) {
            txt.text = value
        } else {
            findViewById<ViewGroup>(idResourceView).visibility = View.GONE
        }
    }

    /**
     * Filled by loadData during onCreate and read later by the click handlers.
     */
    private lateinit var mailTo: String
    private lateinit var phoneNumber: String
    private lateinit var whatsNumber: String
    private lateinit var facebookPageId: String
    private lateinit var facebookPage: String

    private fun loadData() {
        mailTo = getString(R.string.emailFaleConosco)
        setDefault(mailTo, R.id.talkUsMail, R.id.talkUsMailLayout)

        phoneNumber = getString(R.string.telefoneFaleConosco)
        setDefault(phoneNumber, R.id.talkUsPhone, R.id.talkUsPhoneLayout)

        whatsNumber = getString(R.string.whatsFaleConosco)
        setDefault(whatsNumber, R.id.talkUsWhats, R.id.talkUsWhatsLayout)

        // The page id only feeds the app link in openFacebook, while facebookPage is both the
        // browser fallback and the value that decides whether the row is shown, so an empty id
        // alone does not hide the row.
        facebookPageId = getString(R.string.facebookPageIdFaleConosco)
        facebookPage = getString(R.string.facebookPageFaleConosco)
        setDefault(facebookPage, R.id.talkUsFacebook, R.id.talkUsFacebookLayout)
    }

    private fun setListeners() {
        findViewById<ViewGroup>(R.id.talkUsMailLayout).setOnClickListener { sendEmail() }
        findViewById<ViewGroup>(R.id.talkUsPhoneLayout).setOnClickListener { callPhone() }
        findViewById<ViewGroup>(R.id.talkUsWhatsLayout).setOnClickListener { sendWhatsApp() }
        findViewById<ViewGroup>(R.id.talkUsFacebookLayout).setOnClickListener { openFacebook() }
    }

    private fun openFacebook() {
        try {
            val uri = Uri.parse("fb://page/$facebookPageId")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)

        } catch (e: Exception) {
            Toast.makeText(this, "Abrindo pelo navegador", Toast.LENGTH_SHORT).show()
            val uri = Uri.parse(facebookPage)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        }
    }

    private fun callPhone() {
        // ACTION_CALL places the call directly instead of opening the dialer, which is why the
        // CALL_PHONE permission is checked before startActivity.
        val intent = Intent(Intent.ACTION_CALL)
        intent.data = Uri.parse("tel:$phoneNumber")


        // Without the permission it asks for it and returns without calling; the call is retried
        // from onRequestPermissionsResult if the user grants it.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.CALL_PHONE
            ) != PackageManager.PERMISSION_GRANTED
        ) {

            requestPermission()
            return
        }

        startActivity(intent)
    }

    private fun sendEmail() {
        // fromParts builds a mailto: URI from the address, and ACTION_SENDTO with that URI limits
        // the chooser to apps that handle mailto.
        val uri = Uri.fromParts("mailto", mailTo, null)
        val intent = Intent(Intent.ACTION_SENDTO, uri)
        intent.putExtra(Intent.EXTRA_SUBJECT, "Teste 1")
        intent.putExtra(Intent.EXTRA_TEXT, "Teste 2")
        startActivity(Intent.createChooser(intent, "Teste 3"))
    }

    private fun sendWhatsApp() {

        // Strips spaces and hyphens from the number, so "12 3456-7890" becomes "1234567890", and
        // appends an empty text parameter.
        val url =
            "https://api.whatsapp.com/send?phone=" + whatsNumber.replace(" ", "")
                .replace("-", "") + "&text=" + URLEncoder.encode("", "UTF-8")
        val whatsApp = Intent(Intent.ACTION_MAIN)
        whatsApp.action = Intent.ACTION_VIEW
        // Restricting the intent to this package makes resolveActivity return null when WhatsApp
        // is not installed, so the toast is shown instead of startActivity failing.
        whatsApp.setPackage("com.whatsapp")
        whatsApp.data = Uri.parse(url)

        if (whatsApp.resolveActivity(packageManager) == null) {
            Toast.makeText(this, getString(R.string.no_whatsapp), Toast.LENGTH_SHORT).show()
        } else {
            startActivity(whatsApp)
        }
    }


    private fun requestPermission() {

        // When the system reports that a rationale should be shown, only a toast appears and no
        // permission dialog opens on this tap; otherwise the system dialog is requested under
        // permissionCode.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {
            Toast.makeText(this, getString(R.string.no_call_permission), Toast.LENGTH_LONG).show()
        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CALL_PHONE),
                permissionCode
            )
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the call request is handled. An empty grantResults, which is what a cancelled
        // request returns, or a denial leaves the call unmade.
        when (requestCode) {
            permissionCode ->
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callPhone()
                }
        }
    }
}

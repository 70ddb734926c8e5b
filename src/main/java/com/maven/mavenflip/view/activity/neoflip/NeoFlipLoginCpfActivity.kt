/*
 * Drives a login screen that takes either a masked document number or a user name and password,
 * picking the form from a string resource. onCreate lays out the view, then loadSettings shows the
 * matching form and wires the login button, and setListeners wires the taps that close the
 * keyboard or open the plan screen. A login tap checks the input, dims the window through
 * showProgress, runs the check, and on success calls navigateSuccess, which returns or opens an
 * edition from the "ed" and "pageId" extras this activity was started with. On failure it shows a
 * message and removes the overlay. The overlay view in viewBack is the only state kept across
 * calls.
 */
package com.maven.mavenflip.view.activity.neoflip

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.maven.mavenflip.R
import com.maven.mavenflip.model.LoginUser
import com.maven.mavenflip.util.DeviceUtil
import com.maven.mavenflip.util.LoginUtil
import com.maven.mavenflip.util.Mask
import com.maven.mavenflip.util.StorageUtils
import com.maven.mavenflip.view.activity.MavenFlipBaseActivity
import com.maven.mavenflip.viewmodel.SecurityViewModel

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

class NeoFlipLoginCpfActivity : MavenFlipBaseActivity() {


    /**
     * Dimming overlay placed on the window while a login runs; null until the first showProgress
     * call.
     */
    private var viewBack: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_neo_flip_login_cpf)
        loadSettings()
        setListeners()
        // Phones are held in portrait, while tablets leave the orientation for the system to
        // choose.
        requestedOrientation = if (DeviceUtil.isTablet(this)) ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // An empty title leaves only the up arrow in the action bar.
        supportActionBar?.title = ""
    }

    private fun setListeners() {
        val layout = findViewById<LinearLayout>(R.id.layoutMain)
        // A tap on the background outside the fields dismisses the keyboard.
        layout?.setOnClickListener { closeKeyboard() }
        val txtLink = findViewById<TextView>(R.id.txtLink)
        txtLink?.setOnClickListener {
            val intent = Intent(this, NeoFlipChoosePlanActivity::class.java)
            // With CLEAR_TOP, an instance of the plan screen already in the task is brought
            // forward and the activities above it are finished, instead of a new one being
            // stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        }
    }

    /**
     * Hides the soft keyboard for whatever view has focus, then moves focus to the title so no
     * input field keeps it.
     */
    internal fun closeKeyboard() {
        val view = this.currentFocus
        if (view != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
        val txtTitle = findViewById<TextView>(R.id.txtTitle)
        txtTitle?.requestFocus()
    }

    /**
     * Modal dialog with a single button that only dismisses it; the user-and-password path reports
     * failures here, while the document path uses the inline txtMessage.
     */
    internal fun setMessageAlert(message: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Problema no Login")
        builder.setMessage(message)
        builder.setPositiveButton(android.R.string.yes) { _, _ -> }
        builder.show()
    }


    /**
     * Inline error under the document field; hideMessage clears it again on the next edit.
     */
    private fun setMessage(message: String) {
        val txtMessage = findViewById<TextView>(R.id.txtMessage)
        if (txtMessage != null) {
            txtMessage.text = message
            txtMessage.visibility = View.VISIBLE
        }
    }

    private fun hideMessage() {
        val txtMessage = findViewById<TextView>(R.id.txtMessage)
        if (txtMessage != null) {
            txtMessage.visibility = View.GONE
        }
    }

    /**
     * Guarded by the same progress-bar lookup as showProgress, so the overlay is only taken off on
     * layouts where it could have been added.
     */
    internal fun hideProgress() {
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        if (progressBar != null) {
            progressBar.visibility = View.GONE
            (window.decorView as ViewGroup).removeView(viewBack)
        }
    }


    private fun showProgress() {
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        if (progressBar != null) {
            progressBar.visibility = View.VISIBLE
            progressBar.bringToFront()
            val decorView = window.decorView as ViewGroup
            // An overlay from an earlier tap still running is replaced, not stacked.
            decorView.removeView(viewBack)
            viewBack = View(this)
            viewBack?.setBackgroundColor(Color.BLACK)
            viewBack?.alpha = 0.3f
            // Added at index 1 of the decor view and then brought to the front, so the 30% black
            // layer lies over the content.
            decorView.addView(viewBack, 1)
            viewBack?.bringToFront()
        }
    }

    internal fun navigateSuccess() {
        val ed = intent.getStringExtra("ed")
        // A missing pageId reads as 0, which is later treated as no page, so page 0 itself cannot
        // be requested this way.
        val pageId = intent.getIntExtra("pageId", 0)
        // Undimmed first, so the screen is not left dimmed when the user comes back to it.
        hideProgress()

        // With no edition to open, the screen simply returns to whatever opened it.
        if (ed.isNullOrEmpty()) {
            onBackPressed()
        } else {
            // Example: ed "abc" with pageId 0 becomes openEdition("abc", null), and no pageId
            // extra is put on the new intent.
            openEdition(ed, if (pageId == 0) null else pageId)
        }
    }

    private fun openEdition(ed: String?, pageId: Int?) {
        val intent = Intent(this, NeoFlipEditionActivity::class.java)
        val bundle = Bundle()
        bundle.putString("ed", ed)
        if (pageId != null) {
            bundle.putInt("pageId", pageId)
        }
        intent.putExtras(bundle)
        startActivity(intent)
    }

    /**
     * Read from the resource on every access; only the exact text "CPF" selects the document form,
     * and any other value, including other letter case, selects the user form.
     */
    private val isCpf: Boolean
        get() {
            val tipo = getString(R.string.neoFlipLoginTipo)
            return tipo == "CPF"
        }

    private fun loadSettings() {

        // The click listener below captures this local value rather than reading the resource
        // again on each tap.
        val isCpf = isCpf
        val llLoginCpf = findViewById<LinearLayout>(R.id.layLoginCpf)
        llLoginCpf?.visibility = if (isCpf) View.VISIBLE else View.GONE

        val llLoginUser = findViewById<LinearLayout>(R.id.layLoginUser)
        llLoginUser?.visibility = if (isCpf) View.GONE else View.VISIBLE

        val txtCpf = findViewById<EditText>(R.id.txtCpf)
        if (txtCpf != null) {
            txtCpf.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                }

                override fun afterTextChanged(editable: Editable) {
                    hideMessage()
                }
            })
            // Added after the error-clearing watcher. The pattern is 14 characters long (11 digit
            // slots and three separators), the same length the login tap tests for.
            txtCpf.addTextChangedListener(Mask.insert("###.###.###-##", "", txtCpf))
        }

        val btnLogin = findViewById<Button>(R.id.btnLogin)
        if (btnLogin != null) {
            btnLogin.background = ColorDrawable(ContextCompat.getColor(this, R.color.neoFlipCorFundoBotaoPadrao))
            btnLogin.setTextColor(ContextCompat.getColor(this, R.color.neoFlipCorHintBotaoPadrao))
            btnLogin.setOnClickListener {
                if (isCpf) {
                    val txtCpf = findViewById<EditText>(R.id.txtCpf)
                    if (txtCpf != null) {
                        // Only a complete masked entry goes to the network; shorter text shows the
                        // fill-in message at 210 and starts no progress.
                        if (txtCpf.text.toString().length == 14) {
                            showProgress()
                            // Separators are stripped before sending, e.g. "123.456.789-09"
                            // becomes "12345678909".
                            val CPF = txtCpf.text.toString().replace(".", "").replace("-", "").replace("/", "")
                            // A new view model is built on each tap from the application-level
                            // factory.
                            val viewModel =
                                ViewModelProvider.AndroidViewModelFactory.getInstance(this.application)
                                    .create(SecurityViewModel::class.java)
                            // The observer is tied to this activity's lifecycle and is passed an
                            // empty password, since this form has no password field.
                            viewModel.login(CPF, "").observe(this, Observer { valid ->
                                run {
                                    if (valid) {
                                        // The masked text is what gets stored, while Login below
                                        // receives the stripped digits.
                                        StorageUtils.saveUser(this, txtCpf.text.toString(), "")
                                        Login(true, CPF, "", "", LoginUser(), false)
                                        navigateSuccess()
                                    } else {
                                        setMessage("Login inválido")
                                        hideProgress()
                                        closeKeyboard()
                                    }
                                }
                            })
                        } else {
                            setMessage("Preencha corretamente o CPF")
                        }
                    }
                } else {
                    val loginUtil = LoginUtil(this, App)
                    val txtUser = findViewById<EditText>(R.id.txtUser)
                    if (txtUser != null) {
                        loginUtil.user = txtUser.text.toString()
                        val txtMessageUser = findViewById<TextView>(R.id.txtMessageUser)
                        if (txtMessageUser != null) {
                            // An empty user stops the tap here, before the password is checked or
                            // progress is shown. If the message view is missing from the layout,
                            // this check is skipped.
                            if (loginUtil.user.isEmpty()) {
                                txtMessageUser.text = "Preencha o usuário"
                                txtMessageUser.visibility = View.VISIBLE
                                return@setOnClickListener
                            } else txtMessageUser.visibility = View.GONE
                        }
                    }
                    val txtPassword = findViewById<EditText>(R.id.txtPassword)
                    if (txtPassword != null) {
                        loginUtil.password = txtPassword.text.toString()
                        val txtMessagePassword = findViewById<TextView>(R.id.txtMessagePassword)
                        if (txtMessagePassword != null) {
                            if (loginUtil.password.isEmpty()) {
                                txtMessagePassword.text = "Preencha a senha"
                                txtMessagePassword.visibility = View.VISIBLE
                                return@setOnClickListener
                            } else txtMessagePassword.visibility = View.GONE
                        }
                    }

                    showProgress()
                    // The login runs off the main thread and is not awaited. Every view change in
                    // its result goes through runOnUiThread because views must be touched on the
                    // main thread.
                    GlobalScope.async {
                        if (loginUtil.login(false, "")) {
                            runOnUiThread {
                                Login(true, loginUtil.user, loginUtil.password, "", LoginUser(), false)
                                navigateSuccess()
                            }
                        } else {
                            runOnUiThread {
                                // Falls back to a generic text when LoginUtil gives no message
                                // (null or empty). A screen already left shows no dialog.
                                if (!isFinishing && !isDestroyed) {
                                    setMessageAlert(if (loginUtil.message.isNullOrEmpty()) "Login inválido" else loginUtil.message)
                                }
                                // Runs even when the dialog was skipped, so the overlay is taken
                                // off in every failure case.
                                hideProgress()
                                closeKeyboard()
                            }
                        }
                    }
                }
            }
        }
    }
}

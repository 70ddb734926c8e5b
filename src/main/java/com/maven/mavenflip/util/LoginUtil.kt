package com.maven.mavenflip.util

import android.content.Context
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import java.net.URLEncoder

/**
 * Signs a user in by user and password through the sign-in web service (R.string.loginWebservice,
 * which answers "true" or "false"). message tells why a sign-in failed.
 */
class LoginUtil(private val context: Context, private val app: MavenFlipApp) {

    var user = ""
    var password = ""
    var message = ""

    /**
     * Blocking: call it off the main thread. (social, token) would name a social sign-in by token;
     * this app signs in only by user and password, (false, "").
     */
    fun login(social: Boolean, token: String): Boolean {
        val url = context.getString(R.string.loginWebservice) +
                "username=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")
        return try {
            val body = MavenFlipApp.getService(1, app).getGeneric(url).execute().body()
            val accepted = body?.use { it.string().trim().lowercase() == "true" } ?: false
            if (!accepted) message = "Usuário ou senha inválidos"
            accepted
        } catch (e: Exception) {
            message = "Não foi possível conectar ao serviço de login"
            false
        }
    }
}

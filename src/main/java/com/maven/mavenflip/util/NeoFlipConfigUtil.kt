/*
 * Reads settings from string resources and maps them to enums used elsewhere in the app.
 */
package com.maven.mavenflip.util

import android.content.Context
import com.maven.mavenflip.R

class NeoFlipConfigUtil {

    enum class LoginType {
        ByUserName,
        ByCPF,
        None
    }

    enum class LabelType {
        ByDate,
        ByName
    }

    companion object {
        fun getLabelType(context: Context): LabelType {
            // Only an exact, case-sensitive "DATA" selects ByDate. Any other value falls back to
            // ByName.
            return if(context.getString(R.string.neoFlipRotuloTipo) == "DATA")
                LabelType.ByDate
            else
                LabelType.ByName
        }

        fun getLoginType(context: Context): LoginType {
            // "CPF" and "USER" are matched exactly. Any other value, including an empty string,
            // yields None.
            return when (context.getString(R.string.neoFlipLoginTipo)) {
                "CPF" -> {
                    LoginType.ByCPF
                }
                "USER" -> {
                    LoginType.ByUserName
                }
                else -> {
                    LoginType.None
                }
            }
        }
    }
}

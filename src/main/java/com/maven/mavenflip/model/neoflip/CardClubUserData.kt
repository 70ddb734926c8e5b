/*
 * Gson model of club user data whose date property parses the stored date string again on every
 * read.
 */
package com.maven.mavenflip.model.neoflip

import com.google.gson.annotations.SerializedName

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CardClubUserData {
    @SerializedName("data")
    var dateService = ""
    var cpf = ""
    var name = ""

    val date: Date
        get() {
            val dateFormatIn = SimpleDateFormat("dd-MM-yyyy", Locale("pt", "BR"))
            // Any text not in dd-MM-yyyy form, including the empty default, makes parse throw.
            return dateFormatIn.parse(dateService)
        }
}

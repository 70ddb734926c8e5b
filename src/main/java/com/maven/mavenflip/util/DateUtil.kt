/*
 * Parses and formats dates with fixed patterns in the pt-BR locale. Each call builds a new
 * formatter, so no formatter state is shared between calls.
 */
package com.maven.mavenflip.util

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DateUtil {

    companion object {
        fun getDate(dateFormatted: String): Date? {
            // Throws ParseException when the text does not start with a day/month/year value, so
            // it returns a Date rather than null for any text it can read.
            return SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR")).parse(dateFormatted)
        }

        fun formatCoverDate(date: Date): String {
            val resultDate =
                SimpleDateFormat("EEEE dd/MM/yyyy", Locale("pt", "BR")).format(date)
            // Upper-cases only the first character, turning the lower-case pt-BR weekday name into
            // a capitalised one and leaving the rest unchanged.
            return resultDate.substring(0, 1).uppercase(Locale.ROOT) +
                    resultDate.substring(1, resultDate.length)
        }

        fun formatDefault(date: Date): String {
            return SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR")).format(date)
        }

        fun formatServiceDefault(date: Date): String {
            // Same day, month and year fields as formatDefault but without separators.
            return SimpleDateFormat("ddMMyyyy", Locale("pt", "BR")).format(date)
        }

        fun formatFullDate(date: Date): String {
            // Uses the locale's LONG date style, which spells out the month name.
            return DateFormat.getDateInstance(DateFormat.LONG, Locale("pt", "BR")).format(date)
        }

        fun formatMonthExtendedYear(date: Date): String {
            return SimpleDateFormat("MMMM/yyyy", Locale("pt", "BR")).format(date)
        }
    }
}

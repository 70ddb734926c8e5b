/*
 * Immutable favorite entry: the cd and ed strings, a page number, an image URL, a title and a Long
 * date.
 */
package com.maven.mavenflip.model.neoflip

data class Favorite(
    val cd: String,
    val ed: String,
    val page: Int,
    val imageUrl: String,
    val date: Long,
    val title: String
)

package com.maven.mavenflip.util

/**
 * A failed billing call: the store's response code and its debug message.
 */
data class BillingError(val responseCode: Int, val debugMessage: String)

package com.maven.mavenflip.util

/**
 * Receives the states of a SpeechUtil reading: started (engine ready), done (text read), error and
 * finalized (stopped).
 */
interface SpeechDelegate {
    fun error()
    fun done()
    fun started()
    fun finalized()
}

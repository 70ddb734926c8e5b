/*
 * Reads text aloud through Android's TextToSpeech, splitting long text into pieces that are spoken
 * one after another. startService raises the music stream to full volume and creates the engine.
 * The engine's init callback sets Brazilian Portuguese and registers a progress listener. speech
 * fills listWait and speaks only its head. Each onDone removes the head and speaks the next chunk,
 * so the chaining is driven by engine callbacks rather than a loop. The delegate hears started,
 * done, error and finalized, and stopService releases the engine.
 */
package com.maven.mavenflip.util

import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import java.util.Locale
import kotlin.math.min

class SpeechUtil(var delegate: SpeechDelegate) {
    private var mTTS: TextToSpeech? =null
    /**
     * Maximum characters per chunk produced by splitMessage.
     */
    private val limitSize = 3999
    /**
     * Pending chunks, with the head being the one currently spoken; each speech call replaces the
     * whole list.
     */
    var listWait : ArrayList<String>?  =null
    /**
     * Set true in onStart, and false after the last chunk finishes, on error, or in stopService.
     */
    var playing = false

    fun startService(context: Context){
        val mAudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
        if (mAudioManager != null) {
            // Changes the device's music volume to its maximum as a side effect of starting,
            // before the engine exists.
            mAudioManager.setStreamVolume(
                AudioManager.STREAM_MUSIC,
                mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                AudioManager.FLAG_PLAY_SOUND or AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE
            )
        }
        // The init listener runs after the constructor returns, so delegate.started() rather than
        // this call's return marks when speaking can begin.
        mTTS = TextToSpeech(context, TextToSpeech.OnInitListener { status ->
            mTTS?.language = Locale("pt", "BR")
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                Log.d("Debug","LOCALE->${mTTS?.voice?.locale}")
            }
            mTTS?.setOnUtteranceProgressListener(object : UtteranceProgressListener(){
                override fun onStart(utteranceId: String) {
                    playing = true
                    println("SpeechUtil:: On Start")
                }
                override fun onDone(utteranceId: String) {
                    // Drops the chunk that just finished, so index 0 becomes the next one to
                    // speak.
                    listWait?.removeAt(0)
                    if (listWait != null) {
                        if(listWait!!.size > 0){
                            println("SpeechUtil:: BYPASS ")
                            // The next chunk is sent only after the previous finishes, because
                            // speechMessage flushes the engine queue.
                            speechMessage(listWait!![0])
                        }else{
                            playing = false
                            delegate.done()
                            println("SpeechUtil:: On Done STOP")
                        }
                    }
                }

                // The chunk list is left as it is here, and the delegate is told only that an
                // error occurred.
                override fun onError(utteranceId: String) {
                    println("SpeechUtil:: On Error")
                    delegate.error()
                    playing = false
                }

            })
            // If initialisation fails, no delegate method is called.
            if(status != TextToSpeech.ERROR){
                mTTS?.language = Locale("pt", "BR")
                delegate.started()
            }
        })
    }

    fun speech(msg: String){
        splitMessage(msg)
    }

    // Splits the text into chunks of at most limitSize characters, spoken one after another
    private fun splitMessage(msg: String) {
        // For a 9000-character text, the chunks span 0–3999, 3999–7998 and 7998–9000, giving
        // lengths of 3999, 3999 and 1002.
        listWait = ArrayList()
        var i = 0
        while (i < msg.length) {
            val beginIndex = i
            i = min(i + limitSize, msg.length)
            val chunk = msg.substring(beginIndex, i)
            listWait?.add(chunk)
        }
        // Only the first chunk is spoken now, and the rest follow from onDone.
        speechMessage(listWait!![0])
    }

    internal fun speechMessage(msg: String) {
        println("SpeechUtil:: speechLength = ${msg.length}")
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            val params = Bundle()
            params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1f)
            // QUEUE_FLUSH drops anything already speaking or queued, so a new speech call cuts off
            // the current text.
            mTTS?.speak(msg, TextToSpeech.QUEUE_FLUSH, params, "")
        }else{
            val params = HashMap<String, String>()
            params[TextToSpeech.Engine.KEY_PARAM_VOLUME] = "1.0"
            // Without an utterance id the progress listener is never called.
            params[TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID] = ""
            mTTS?.speak(msg, TextToSpeech.QUEUE_FLUSH, params)
        }
    }

    /**
     * Stops and shuts down the engine without clearing mTTS, so startService must run again before
     * further speech.
     */
    fun stopService(){
        playing = false
        mTTS?.stop()
        mTTS?.shutdown()
        delegate.finalized()
    }
}

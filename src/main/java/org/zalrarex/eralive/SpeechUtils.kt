/*
 * Wraps Android speech recognition and text-to-speech behind small callback interfaces.
 * startRecognizing checks the microphone permission, creates a new SpeechRecognizer and adapts its
 * listener events into Callback calls. It also packs the top hypothesis and its confidence into a
 * Result. The isRecognizing flag, shared across these steps, blocks a second start until results
 * or an error arrive. speakOut is independent: each call builds its own TextToSpeech engine,
 * speaks once after init, and shuts the engine down.
 */
package org.zalrarex.eralive

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import org.json.JSONArray
import org.json.JSONObject

/**
 * When the microphone permission is missing, context is cast to Activity, so it must be an
 * Activity in that case or the cast throws.
 */
class SpeechUtils(private val context: Context) {

    interface Callback {
        fun onReadyForSpeech()
        fun onResults(result: Result)
        fun onPartialResults(result: String)
        fun onEndOfSpeech()
        fun onError(error: String)
    }

    interface SpeakCallback {
        fun onStart()
        fun onError(error: String)
        fun onDone()
    }

    /**
     * text and confidence describe the first hypothesis only; confidence stays -1 when the
     * recognizer reports no scores.
     */
    class Result{
        var matches: ArrayList<String>? = null
        var text: String = ""
        var confidence:Float = -1F
        override fun toString(): String {
            return "{\"text\" : \""+text+"\", \"confidence\" : "+confidence+"}"
        }

        /**
         * The "matches" key is present only when matches is non-null, so consumers must treat it
         * as optional.
         */
        fun getJsonObject():JSONObject{
            val jsonObject = JSONObject()
            jsonObject.put("text", text)
            jsonObject.put("confidence", confidence)
            if(matches!=null){
                val jsonArray = JSONArray()
                for(match in matches!!){
                    jsonArray.put(match)
                }
                jsonObject.put("matches", jsonArray)
            }
            return jsonObject
        }
    }

    /**
     * Request code handed to requestPermissions; the activity's permission-result callback
     * receives it to identify this request.
     */
    private val REQUEST_RECORD_AUDIO = 1234
    private lateinit var recognizerIntent: Intent
    private var speechRecognizer: SpeechRecognizer? = null

    /**
     * languages, languageNames and languageDisplayNames are parallel arrays: the same index gives
     * the tag, short code and label, e.g. index 2 is "mr-IN", "MR", "Marathi (MR)".
     */
    private val languages = arrayOf("en-IN", "hi-IN", "mr-IN", "gu-IN","kn-IN","ml-IN","ta-IN","te-IN","ur-IN", "bn-IN")
    private val languageNames = arrayOf("EN", "HI", "MR", "GU","KN","ML","TA","TE","UR", "BN")
    val languageDisplayNames = arrayOf("English (EN)", "Hindi (HI)", "Marathi (MR)", "Gujarati (GU)","Kannada (KN)","Malayalam (ML)","Tamil (TA)","Telugu (TE)","Urdu (UR)", "Bengali(BN)")
    /**
     * Indexes languages; it is not range-checked, so a value outside 0..9 throws at the next
     * startRecognizing.
     */
    private var selectedLanguageIndex = 0
    /**
     * True from onReadyForSpeech until onResults or onError fires.
     */
    private var isRecognizing = false;

    fun changeLanguage(index: Int){
        selectedLanguageIndex = index
    }

    /**
     * If permission is not yet granted, this only requests it and returns; the caller must call
     * again after the user grants it.
     */
    fun startRecognizing(callback: Callback) {
        if(isRecognizing) return
        // Check permission
        val permission = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // Request permission if not granted
            ActivityCompat.requestPermissions(
                context as Activity,
                arrayOf(Manifest.permission.RECORD_AUDIO),
                REQUEST_RECORD_AUDIO
            )
            return
        }

        // A new recognizer is created on every start; the previous one is destroyed first.
        speechRecognizer?.destroy()
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context)

        speechRecognizer!!.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle) {
                isRecognizing = true
                callback.onReadyForSpeech()
            }

            override fun onBeginningOfSpeech() {
            }

            override fun onRmsChanged(rmsdB: Float) {
            }

            override fun onBufferReceived(buffer: ByteArray) {
            }

            override fun onEndOfSpeech() {
                callback.onEndOfSpeech()
            }

            override fun onError(error: Int) {
                isRecognizing = false
                callback.onError(getErrorText(error))
            }

            // matches[0] and confidences[0] pair the best hypothesis with its score; all
            // alternatives stay in result.matches.
            override fun onResults(results: Bundle) {
                val result = Result()

                val matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                val confidences = results.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES)
                if (matches != null) {
                    result.matches = matches
                    result.text = matches[0]
                    if (confidences != null && confidences.isNotEmpty()) {
                        result.confidence = confidences[0]
                    }
                }
                // Cleared before the callback so the callback itself may start a new recognition.
                isRecognizing = false
                callback.onResults(result)
            }

            // Only the leading partial hypothesis is forwarded.
            override fun onPartialResults(partialResults: Bundle) {
                val matches = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                if (matches != null) {
                    callback.onPartialResults(matches[0])
                }
            }

            override fun onEvent(eventType: Int, params: Bundle) {
            }
        })

        recognizerIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_CONFIDENCE_SCORES, true)
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        // Asks for up to three alternative hypotheses, which end up in Result.matches.
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
        // The language is read at start time, so changeLanguage affects only later sessions, e.g.
        // index 1 sends "hi-IN".
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languages[selectedLanguageIndex])
        speechRecognizer!!.startListening(recognizerIntent)
    }

    /**
     * Requires a recognizer from an earlier startRecognizing, otherwise the !! throws; final
     * results still arrive through the listener.
     */
    fun stopRecognizing() {
        speechRecognizer!!.stopListening()
    }

    /**
     * Does not reset isRecognizing or clear the reference; startRecognizing destroys it again
     * safely via the null-check only after replacement.
     */
    fun destroy() {
        speechRecognizer?.destroy()
    }


    /**
     * pitchRate and speechRate go straight to the engine, where 1.0 is the normal pitch and speed.
     */
    fun speakOut(text: String, pitchRate:Float, speechRate:Float, onSpeakCallback: SpeakCallback) {
        // Declared before construction so the init and progress listeners can refer to the engine
        // once the constructor has assigned it.
        var textToSpeech: TextToSpeech? = null
        // A fresh TextToSpeech engine is created per call and shut down once its utterance ends or
        // init fails; the text is spoken only after asynchronous init succeeds.
        textToSpeech = TextToSpeech(context, object : TextToSpeech.OnInitListener {
            override fun onInit(status: Int) {
                if(status == TextToSpeech.SUCCESS){
                    textToSpeech?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                        override fun onStart(utteranceId: String?) {
                            onSpeakCallback.onStart()
                        }
                        override fun onDone(utteranceId: String?) {
                            onSpeakCallback.onDone()
                            textToSpeech?.shutdown()
                        }

                        override fun onError(utteranceId: String?) {
                            onSpeakCallback.onError("Failed to speak.")
                            textToSpeech?.shutdown()
                        }
                    })
                    textToSpeech?.setPitch(pitchRate) // voice pitch
                    textToSpeech?.setSpeechRate(speechRate) // voice speed
                    // QUEUE_FLUSH drops anything already queued; the fixed utterance id is not
                    // checked by the progress listener.
                    textToSpeech?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "id")
                }else{
                    onSpeakCallback.onError("Failed to init tts.")
                    textToSpeech?.shutdown()
                }
            }
        })
    }

    /**
     * ERROR_NO_MATCH maps to an empty string, so callers receive onError("") when nothing was
     * recognized; unknown codes fall to the generic retry message.
     */
    private fun getErrorText(errorCode: Int) : String{
        return when (errorCode) {
            SpeechRecognizer.ERROR_AUDIO ->
                "Audio recording error"
            SpeechRecognizer.ERROR_CLIENT ->
                "Client side error"
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ->
                "Insufficient permissions"
            SpeechRecognizer.ERROR_NETWORK ->
                "Network error"
            SpeechRecognizer.ERROR_NETWORK_TIMEOUT ->
                "Network timeout"
            SpeechRecognizer.ERROR_NO_MATCH ->
                ""
            SpeechRecognizer.ERROR_RECOGNIZER_BUSY ->
                "RecognitionService busy"
            SpeechRecognizer.ERROR_SERVER ->
                "This language package is not available offline. Please download package by going to the settings or try with internet."
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT ->
                "No speech input"
            else -> "Didn't understand, please try again."
        }
    }
}

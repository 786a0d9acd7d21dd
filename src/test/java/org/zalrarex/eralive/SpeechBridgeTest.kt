/*
 * Tests the speech features the page reaches through the JavaScript interface named Android. Each
 * request is a JSON string naming the SpeechToText feature, a function, a callback name and
 * params. Each answer comes back as evaluated script calling SpeechToText with that callback name
 * and a JSON string argument. Direct answers carry status and result, while recognizer and
 * text-to-speech events arrive later as a result object with from and data. init must come first
 * and creates activity.speechUtils; before it, startRecognizing and speakOut report
 * NOT_INITIALIZED. Robolectric's speech shadows fire the engine callbacks by hand.
 */
package org.zalrarex.eralive

import android.Manifest
import android.os.Bundle
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.webkit.WebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class SpeechBridgeTest {
    private val activity = launchMainActivity().get()
    private val shadowWebView = shadowOf(activity.findViewById<WebView>(R.id.webView))
    /**
     * Casting to the activity's WebAppInterface lets the tests call request directly, without page
     * JavaScript.
     */
    private val android = shadowWebView.getJavascriptInterface("Android") as MainActivity.WebAppInterface

    /**
     * params is inserted raw, so it must already be valid JSON, while function and callback are
     * placed inside quotes.
     */
    private fun request(function: String, callback: String = "onSpeech", params: String = "{}") =
        android.request("""{"feature":"SpeechToText","function":"$function","callback":"$callback","params":$params}""")

    /** Parses the last script the page got, SpeechToText.onSpeech("<json>"), as JavaScript would read it. */
    private fun answer(): JSONObject {
        val script = shadowWebView.lastEvaluatedJavascript
        assertTrue(script, script.startsWith("SpeechToText.onSpeech(") && script.endsWith(")"))
        val literal = script.removePrefix("SpeechToText.onSpeech(").removeSuffix(")")
        // The argument is a JSON string literal holding JSON, so it is unwrapped twice: setting it
        // as the value of key s lets JSONObject unescape it, and the text that results is parsed
        // again. An escaped quote around two in the literal thus becomes a plain quote in the
        // final object.
        return JSONObject(JSONObject("{\"s\":$literal}").getString("s"))
    }

    /**
     * In events the from/data pair sits under result, whereas in direct answers result is a plain
     * string.
     */
    private fun event() = answer().getJSONObject("result")

    private fun startRecognizer(): ShadowSpeechRecognizer {
        // RECORD_AUDIO is granted before each start, and the latest recognizer is the one this
        // start created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        request("startRecognizing")
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    }

    @Test
    fun speechToTextAnswersEachRecognizerEvent() {
        // Without init the call is refused with an answer rather than ignored.
        request("startRecognizing")
        assertFalse(answer().getBoolean("status"))
        assertEquals("NOT_INITIALIZED", answer().getString("result"))

        request("init")
        assertTrue(answer().getBoolean("status"))
        assertEquals("success", answer().getString("result"))
        val recognizer = startRecognizer()
        assertTrue(answer().getBoolean("status"))
        assertEquals("success", answer().getString("result"))

        recognizer.triggerOnReadyForSpeech(Bundle())
        assertEquals("onReadyForSpeech", event().getString("from"))
        // Partial results report the first recognised string as data.
        recognizer.triggerOnPartialResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("two"))
        })
        assertEquals("onPartialResults", event().getString("from"))
        assertEquals("two", event().getString("data"))
        recognizer.triggerOnEndOfSpeech()
        assertEquals("onEndOfSpeech", event().getString("from"))

        // Final results give the first match as text with the first confidence score and the whole
        // list as matches; the embedded quotes check escaping through both JSON layers.
        recognizer.triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("say \"two\"", "say to"))
            putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, floatArrayOf(0.75f, 0.25f))
        })
        assertEquals("onResults", event().getString("from"))
        val result = event().getJSONObject("data")
        assertEquals("say \"two\"", result.getString("text"))
        assertEquals(0.75, result.getDouble("confidence"), 1e-6)
        assertEquals("say to", result.getJSONArray("matches").getString(1))

        // ERROR_NETWORK is reported to the page as readable text, not as the numeric code.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NETWORK)
        assertEquals("onError", event().getString("from"))
        assertEquals("Network error", event().getString("data"))

        // Starting again destroys the previous recognizer before making a new one, and destroy
        // then releases the current one.
        val next = startRecognizer()
        assertTrue(recognizer.isDestroyed)
        request("stopRecognizing")
        assertEquals("success", answer().getString("result"))
        request("destroy")
        assertTrue(next.isDestroyed)
    }

    @Test
    fun callbackThatIsNotAnIdentifierGetsNoAnswer() {
        // A callback name that is not a plain identifier is rejected before the function runs: no
        // script is evaluated and init does not create speechUtils, so such a name is not placed
        // into evaluated script.
        request("init", callback = "alert(1)//")
        assertNull(shadowWebView.lastEvaluatedJavascript)
        assertNull(activity.speechUtils)
    }

    @Test
    fun textToSpeechSpeaksAfterTheEngineStartsAndReportsFailures() {
        val params = """{"text":"Question one","pitchRate":1.0,"speechRate":0.8}"""
        // Before init, speakOut answers through an onError event instead of a status answer.
        request("speakOut", params = params)
        assertEquals("onError", event().getString("from"))
        assertEquals("NOT_INITIALIZED", event().getString("data"))

        request("init")
        request("speakOut", params = params)
        // speakOut creates an engine and holds the text until onInit reports SUCCESS, then speaks
        // it.
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("Question one", tts.lastSpokenText)
        // When the utterance finishes, the page gets onDone and the engine is shut down, so the
        // next speakOut has to create another.
        tts.utteranceProgressListener.onDone("id")
        assertEquals("onDone", event().getString("from"))
        assertTrue(tts.isShutdown)

        request("speakOut", params = params)
        // An engine that fails to start reports the failure as onError with a fixed message.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.ERROR)
        assertEquals("onError", event().getString("from"))
        assertEquals("Failed to init tts.", event().getString("data"))
    }

    @Test
    fun changedLanguageIsUsedByTheNextRecognition() {
        request("init")
        // Index 2 picks one entry of the language list; both its display name and the locale tag
        // sent to the recognizer as EXTRA_LANGUAGE come from that entry.
        activity.speechUtils!!.changeLanguage(2)
        assertEquals("Marathi (MR)", activity.speechUtils!!.languageDisplayNames[2])
        val recognizer = startRecognizer()
        assertEquals("mr-IN", recognizer.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
    }
}

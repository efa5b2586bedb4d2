package com.talritec.cascara

import android.speech.tts.TextToSpeech
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.talritec.cascara.puro.Direcciones

/**
 * Puente de la voz (JS `KreskoVoz`): el teléfono lee en voz alta un texto de la página, y lo
 * calla. Solo en páginas de dentro.
 */
class PuenteVoz(private val actividad: AppCompatActivity, private val web: WebView) {
    @Volatile
    private var urlActual = ""

    /** El motor se arranca al conectar, para que esté listo cuando la página hable. */
    private lateinit var tts: TextToSpeech

    fun conectar() {
        tts = TextToSpeech(actividad.applicationContext, null)
        web.addJavascriptInterface(this, "KreskoVoz")
    }

    fun paginaEmpezo(url: String) { urlActual = url }

    /** Apaga el motor. */
    fun alDestruir() = tts.shutdown()

    /** Lee el texto, cortando lo que sonaba: "ok", "no" si el motor no pudo, o "fuera". */
    @JavascriptInterface
    fun decir(texto: String?): String {
        if (!Direcciones.esDeDentro(urlActual)) return "fuera"
        return if (tts.speak(texto.orEmpty(), TextToSpeech.QUEUE_FLUSH, null, "kresko") == TextToSpeech.SUCCESS) "ok" else "no"
    }

    /** Calla lo que suena. */
    @JavascriptInterface
    fun callar(): String {
        if (!Direcciones.esDeDentro(urlActual)) return "fuera"
        tts.stop()
        return "ok"
    }
}

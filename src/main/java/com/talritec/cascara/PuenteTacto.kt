package com.talritec.cascara

import android.os.VibrationEffect
import android.os.Vibrator
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.talritec.cascara.puro.Direcciones

/** Puente del tacto (JS `KreskoTacto`): un toquecito de vibración. Solo en páginas de dentro. */
class PuenteTacto(private val actividad: AppCompatActivity, private val web: WebView) {
    @Volatile
    private var urlActual = ""

    fun conectar() = web.addJavascriptInterface(this, "KreskoTacto")

    fun paginaEmpezo(url: String) { urlActual = url }

    /** Vibra 30 ms: "ok", o "fuera". */
    @JavascriptInterface
    fun toque(): String {
        if (!Direcciones.esDeDentro(urlActual)) return "fuera"
        actividad.getSystemService(Vibrator::class.java)
            ?.vibrate(VibrationEffect.createOneShot(30, VibrationEffect.DEFAULT_AMPLITUDE))
        return "ok"
    }
}

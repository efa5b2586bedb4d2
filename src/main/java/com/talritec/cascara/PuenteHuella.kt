package com.talritec.cascara

import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.talritec.cascara.puro.Direcciones

/**
 * Puente de la huella (JS `KreskoHuella`): la página pregunta si el teléfono sabe comprobar una
 * huella y pide una comprobación; la respuesta vuelve por `window.KreskoHuellaRespuesta`
 * ("ok", "fallo" o "cancelada"). Solo en páginas de dentro, y desde Android 11.
 */
class PuenteHuella(private val actividad: AppCompatActivity, private val web: WebView) {
    @Volatile
    private var urlActual = ""

    /** La comprobación en curso; null si no hay ninguna. */
    @Volatile
    private var senal: CancellationSignal? = null

    fun conectar() = web.addJavascriptInterface(this, "KreskoHuella")

    fun paginaEmpezo(url: String) { urlActual = url }

    /** Si hay una comprobación en curso, se cancela. */
    fun alDestruir() { senal?.cancel() }

    private fun sabe() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
        actividad.getSystemService(BiometricManager::class.java)
            ?.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS

    /** "si" si el teléfono puede comprobar una huella, "no" si no; "fuera" fuera. */
    @JavascriptInterface
    fun puede(): String = if (!Direcciones.esDeDentro(urlActual)) "fuera" else if (sabe()) "si" else "no"

    /** Muestra la comprobación con la razón de la página: "ok", "no", "ocupado" o "fuera". */
    @JavascriptInterface
    fun pedir(razon: String?): String {
        if (!Direcciones.esDeDentro(urlActual)) return "fuera"
        if (!sabe()) return "no"
        if (senal != null) return "ocupado"
        val s = CancellationSignal().also { senal = it }
        val ui = actividad.mainExecutor
        actividad.runOnUiThread {
            BiometricPrompt.Builder(actividad)
                .setTitle(actividad.getString(R.string.huella_titulo))
                .setDescription(razon.orEmpty())
                .setNegativeButton(actividad.getString(R.string.huella_cancelar), ui) { _, _ -> terminar(s, "cancelada") }
                .build()
                .authenticate(s, ui, object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(r: BiometricPrompt.AuthenticationResult) = terminar(s, "ok")
                    override fun onAuthenticationError(codigo: Int, texto: CharSequence) = terminar(s,
                        if (codigo == BiometricPrompt.BIOMETRIC_ERROR_CANCELED ||
                            codigo == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED) "cancelada" else "fallo")
                })
        }
        return "ok"
    }

    /** Una sola respuesta por comprobación, y solo a una página de dentro. En el hilo de la UI. */
    private fun terminar(s: CancellationSignal, r: String) {
        if (senal !== s) return
        senal = null
        if (!Direcciones.esDeDentro(urlActual)) return
        try {
            web.evaluateJavascript(
                "(function(){try{window.KreskoHuellaRespuesta&&window.KreskoHuellaRespuesta(\"$r\")}catch(e){}})()", null)
        } catch (_: Exception) { }
    }
}

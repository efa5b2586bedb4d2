/*
 * Checks the JavaScript bridges that MainActivity registers on its web view: fingerprint, speech
 * and vibration. Each bridge is fetched by its registered name and called as the page would call
 * it, answering with a status string. While the current page is on a foreign host, every bridge
 * answers fuera and does nothing. The last test confirms this by checking that the biometric
 * prompt, speech and vibrator shadows saw no activity.
 */
package com.talritec.cascara

import android.os.Looper
import android.os.Vibrator
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class PuentesTest {
    private val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val web = a.findViewById<WebView>(R.id.web)
    /**
     * Unchecked cast: the caller names the bridge class it expects behind that interface name.
     */
    private fun <T> js(nombre: String) = shadowOf(web).getJavascriptInterface(nombre) as T
    /**
     * A getter, so each read takes a fresh shadow of the vibrator service after the calls under
     * test.
     */
    private val vibrador get() = shadowOf(a.getSystemService(Vibrator::class.java))

    @Test
    fun laHuellaContestaEnLaPagina() {
        val h = js<PuenteHuella>("KreskoHuella")
        assertEquals("si", h.puede())
        // The fingerprint request answers ok at once and reports the outcome later. A second
        // request made while one is open answers ocupado.
        assertEquals("ok", h.pedir("Pagar"))
        assertEquals("ocupado", h.pedir("Otra"))
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // The result reaches the page through the main looper, so the looper is drained before
        // checking the script the bridge evaluated.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true, shadowOf(web).lastEvaluatedJavascript.contains("KreskoHuellaRespuesta(\"ok\")"))
    }

    @Test
    fun laVozLee() {
        assertEquals("ok", js<PuenteVoz>("KreskoVoz").decir("Hola"))
        assertEquals("Hola", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
    }

    @Test
    fun elTactoVibra() {
        assertEquals("ok", js<PuenteTacto>("KreskoTacto").toque())
        assertEquals(30L, vibrador.milliseconds)
    }

    @Test
    fun fueraNoHayNada() {
        // Starting a page on a foreign host is what switches the bridges into the outside state.
        shadowOf(web).webViewClient.onPageStarted(web, "https://otra.example/", null)
        val h = js<PuenteHuella>("KreskoHuella")
        assertEquals(listOf("fuera", "fuera", "fuera", "fuera"),
            listOf(h.puede(), h.pedir("x"), js<PuenteVoz>("KreskoVoz").decir("Hola"), js<PuenteTacto>("KreskoTacto").toque()))
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
        assertNull(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
        assertFalse(vibrador.isVibrating)
    }
}

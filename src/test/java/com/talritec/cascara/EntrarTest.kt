/*
 * Checks the sign-in flow that starts when the page navigates to the account's sign-in address.
 * With Nube and HojaDeGoogle installed, the web view returns to the return page carrying a pase.
 * Without a server, the cover is removed and the sign-in page opens in an external view.
 * Nube.parar runs after every test, so a server started by one test does not carry into the next.
 */
package com.talritec.cascara

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import com.talritec.cascara.puro.Direcciones
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.HojaDeGoogle
import stubs.Nube
import java.time.Duration

/** Entrar con Google desde la página de entrar de la cuenta. */
@RunWith(RobolectricTestRunner::class)
class EntrarTest {
    /**
     * The sign-in address carries the return page, URL-encoded, in volver. Both tests compare
     * their results against what Direcciones derives from this same string.
     */
    private val entrar = "https://cuenta.example/entrar?volver=" + Uri.encode("https://app.example/mis-pedidos")

    @After fun parar() = Nube.parar()

    /**
     * Shared start of both tests: the client must claim the navigation by returning true, and must
     * show the cover text while sign-in runs.
     */
    private fun tocarEntrar(): Pair<MainActivity, WebView> {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = a.findViewById<WebView>(R.id.web)
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, Pedido(entrar)))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.cubierta_texto).visibility)
        return a to web
    }

    @Test
    fun conGoogleVuelveALaPaginaConElPase() {
        Nube.arrancar(null)
        HojaDeGoogle.instalar(RuntimeEnvironment.getApplication())
        val (_, web) = tocarEntrar()
        // Sign-in completes asynchronously, so the test waits until the web view leaves its start
        // address.
        esperar { shadowOf(web).lastLoadedUrl != "https://app.example/" }
        val pase = Uri.parse(shadowOf(web).lastLoadedUrl).getQueryParameter("pase")!!
        assertTrue(pase.startsWith("kp_"))
        assertEquals(Direcciones.destinoConPase(entrar, "app.example", "https://app.example/", pase), shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun sinServidorQuitaLaCubiertaYAbreLaPestana() {
        val (a, _) = tocarEntrar()
        // Waits for the fallback to start an activity, which is the path taken when no Nube server
        // is running.
        esperar { shadowOf(a).peekNextStartedActivity() != null }
        val pestana = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, pestana.action)
        assertEquals(Direcciones.paraLaPestana(entrar, "floro"), pestana.dataString)
        // Lets delayed main-thread work run for one second, after which the cover is expected to
        // be gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, a.findViewById<View>(R.id.cubierta).visibility)
    }
}

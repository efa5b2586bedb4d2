package com.talritec.cascara

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Lo que llega de afuera decide la dirección, y cada navegación va a su lugar. */
@RunWith(RobolectricTestRunner::class)
class NavegarTest {
    private fun web(a: MainActivity) = a.findViewById<WebView>(R.id.web)

    @Test
    fun unCompartirYUnLinkDecidenLaDireccion() {
        val compartir = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "hola mundo").putExtra(Intent.EXTRA_SUBJECT, "Nota")
        val control = Robolectric.buildActivity(MainActivity::class.java, compartir).setup()
        val a = control.get()
        assertEquals("https://app.example/compartir?texto=hola%20mundo&titulo=Nota", shadowOf(web(a)).lastLoadedUrl)

        // Un link abierto con la app corriendo: primero se le pregunta a la página.
        val web = web(a)
        shadowOf(web).pushEntryToHistory("https://app.example/")
        control.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://cuenta.example/vuelta?a=https%3A%2F%2Fapp.example%2Fpedido")))
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("KreskoIr(\"https:\\/\\/app.example\\/pedido\")"))
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertEquals("https://app.example/compartir?texto=hola%20mundo&titulo=Nota", shadowOf(web).lastLoadedUrl)
        // La página no supo: se carga.
        control.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/otra")))
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("null")
        assertEquals("https://app.example/otra", shadowOf(web).lastLoadedUrl)
        // Un link que no es de la tienda ni de la cuenta manda a la casa.
        control.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://otra.example/")))
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertEquals("https://app.example/", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun cadaDestinoVaASuLugar() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = web(a)
        val cliente = shadowOf(web).webViewClient
        val va = { u: String -> cliente.shouldOverrideUrlLoading(web, Pedido(u)) }
        val abierta = { shadowOf(a).nextStartedActivity }

        assertFalse(va("https://app.example/tienda"))            // DENTRO: la carga el WebView
        assertFalse(cliente.shouldOverrideUrlLoading(web, Pedido("https://otra.example/x", false)))
        assertNull(abierta())
        assertTrue(va("javascript:alert(1)"))                    // NADA
        assertNull(abierta())

        assertTrue(va("mailto:hola@otra.example"))                // FUERA: otra app
        abierta().let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("mailto:hola@otra.example", it.dataString) }
        assertTrue(va("https://otra.example/"))
        assertTrue(abierta().hasCategory(Intent.CATEGORY_BROWSABLE))

        // PLAY: sin la tienda instalada, la ficha en la web; sin id, se abre tal cual.
        assertTrue(va("https://play.google.com/store/apps/details?id=com.otra.app"))
        val play = abierta()
        assertEquals("market://details?id=com.otra.app", play.dataString)
        assertEquals("com.android.vending", play.`package`)

        // HERMANA: en su app con el link de entrar.
        assertTrue(va("https://floro.example/lista"))
        abierta().let {
            assertEquals("https://floro.example/lista?entrar=1", it.dataString)
            assertEquals("com.talritec.floro", it.`package`)
        }

        // CUENTA que no es entrar: en una pestaña, con la app nombrada.
        assertTrue(va("https://cuenta.example/perfil"))
        assertEquals("https://cuenta.example/perfil?app=floro", abierta().dataString)
    }

    @Test
    fun sinAppQueLoAbraSeBajaOSeAvisa() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = web(a)
        shadowOf(a.application).checkActivities(true)
        // La hermana no está instalada: a su página para bajarla.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, Pedido("https://floro.example/lista")))
        assertEquals("https://app.example/apps/com.talritec.floro", shadowOf(web).lastLoadedUrl)
        // Nadie abre un tel:: se avisa.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, Pedido("tel:123")))
        assertEquals(a.getString(R.string.sin_app_para_abrir), ShadowToast.getTextOfLatestToast())
    }
}

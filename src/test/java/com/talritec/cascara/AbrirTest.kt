package com.talritec.cascara

import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Un pedido del marco principal (o no), como los que manda el WebView. */
class Pedido(private val u: String, private val principal: Boolean = true) : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(u)
    override fun isForMainFrame() = principal
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** Deja correr los hilos de red y el principal hasta que [listo], a lo sumo 10 s. */
fun esperar(listo: () -> Boolean) {
    repeat(500) { shadowOf(Looper.getMainLooper()).idle(); if (listo()) return; Thread.sleep(20) }
}

/** Abrir la app, la cubierta, el panel sin conexión con Reintentar, atrás y el estado. */
@RunWith(RobolectricTestRunner::class)
class AbrirTest {
    private val error = object : WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "sin red"
    }

    @Test
    fun abreLaTiendaConCubiertaYReintenta() {
        val control = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = control.get()
        val web = a.findViewById<WebView>(R.id.web)
        val cubierta = a.findViewById<View>(R.id.cubierta)
        val sinConexion = a.findViewById<View>(R.id.sin_conexion)
        assertEquals("https://app.example/", shadowOf(web).lastLoadedUrl)
        assertEquals(View.VISIBLE, cubierta.visibility)
        // La página se ve: la cubierta se va.
        shadowOf(web).webViewClient.onPageCommitVisible(web, "https://app.example/")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(View.GONE, cubierta.visibility)

        // Falla una página del marco principal: panel; los subrecursos no cuentan.
        shadowOf(web).webViewClient.onReceivedError(web, Pedido("https://app.example/x.png", false), error)
        assertEquals(View.GONE, sinConexion.visibility)
        shadowOf(web).webViewClient.onReceivedError(web, Pedido("https://app.example/cuenta"), error)
        assertEquals(View.VISIBLE, sinConexion.visibility)
        // Con el panel puesto, una página que termina no lo quita.
        shadowOf(web).webViewClient.onPageFinished(web, "https://app.example/cuenta")
        assertEquals(View.VISIBLE, sinConexion.visibility)
        // Atrás con el panel puesto no camina la historia: la tarea va al fondo.
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(0, shadowOf(web).goBackInvocations)
        // Reintentar carga la que falló y, al terminar, el panel se va.
        a.findViewById<View>(R.id.reintentar).performClick()
        assertEquals("https://app.example/cuenta", shadowOf(web).lastLoadedUrl)
        shadowOf(web).webViewClient.onPageFinished(web, "https://app.example/cuenta")
        assertEquals(View.GONE, sinConexion.visibility)
    }

    @Test
    fun laCubiertaSeVaSolaYAtrasCaminaLaHistoria() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        assertEquals(View.GONE, a.findViewById<View>(R.id.cubierta).visibility)
        val web = a.findViewById<WebView>(R.id.web)
        shadowOf(web).pushEntryToHistory("https://app.example/")
        shadowOf(web).pushEntryToHistory("https://app.example/b")
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(a.isFinishing)
    }

    @Test
    fun elEstadoGuardadoVuelveALaPagina() {
        val control = Robolectric.buildActivity(MainActivity::class.java).setup()
        val web = control.get().findViewById<WebView>(R.id.web)
        shadowOf(web).pushEntryToHistory("https://app.example/guardada")
        val estado = Bundle()
        control.saveInstanceState(estado).pause().stop().destroy()
        val otra = Robolectric.buildActivity(MainActivity::class.java).setup(estado).get()
        val web2 = otra.findViewById<WebView>(R.id.web)
        // Vuelve a la página guardada sin cargar la dirección de la instrucción.
        assertEquals("https://app.example/guardada", web2.url)
        assertEquals("https://app.example/guardada", shadowOf(web2).lastLoadedUrl)
    }
}

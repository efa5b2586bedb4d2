/*
 * Drives MainActivity's web view through Robolectric shadows to check three hand-offs. A download
 * goes to the system DownloadManager carrying the page's cookie and user agent. The file chooser
 * turns the page's accept list into MIME types and returns the picked URIs. A microphone request
 * from the page is granted only for the app's own origin, and only after the runtime permission.
 * JUnit builds a new instance for each test, so the activity in the field initialisers is fresh
 * every time.
 */
package com.talritec.cascara

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Descargas, archivos para subir y micrófono, por MainActivity. */
@RunWith(RobolectricTestRunner::class)
class DescargasTest {
    /**
     * setup() takes the activity through create, start and resume, so the web view and its clients
     * exist before any test touches them.
     */
    private val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val web = a.findViewById<WebView>(R.id.web)

    @Test
    fun laDescargaVaAlDownloadManager() {
        // The cookie is set for the app's host before the download starts, so the test can check
        // that it is copied into the request's Cookie header.
        CookieManager.getInstance().setCookie("https://app.example/", "sesion=abc")
        val oyente = shadowOf(web).downloadListener
        // The assertions expect the title and the file name to come from the Content-Disposition
        // filename, not from the URL path.
        oyente.onDownloadStart("https://app.example/bajar?id=7", "Agente/1",
            "attachment; filename=\"informe.pdf\"", "application/pdf", 10)
        val dm = shadowOf(a.getSystemService(DownloadManager::class.java))
        // getRequest(0) is the first enqueued request. The later blob download must not add a
        // second one, which the count of 1 below checks.
        val r = shadowOf(dm.getRequest(0))
        assertEquals("informe.pdf", r.title)
        assertTrue(r.destination.path!!.endsWith("/Download/informe.pdf"))
        // The shadow returns headers as pairs; turning them into a map lets each header be looked
        // up by name.
        val h = r.requestHeaders.associate { it.first to it.second }
        assertEquals("sesion=abc", h["Cookie"])
        assertEquals("Agente/1", h["User-Agent"])
        // Lo que el DownloadManager no puede bajar no se encola y se avisa.
        oyente.onDownloadStart("blob:https://app.example/1", "Agente/1", null, "image/png", 1)
        assertEquals(1, dm.requestCount)
        assertEquals(a.getString(R.string.descarga_fallo), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun elSelectorDevuelveLosArchivos() {
        // The single accept entry holds two comma-separated types, one of them an upper-case
        // extension, to check that the entry is split and the extension is mapped to a MIME type.
        val params = object : FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("image/png, .PDF")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        val recibidos = mutableListOf<Array<Uri>?>()
        // Each call opens the chooser, checks the intent that was started for a result, then feeds
        // the given result back. The callback appends what the page receives to recibidos, in call
        // order.
        fun elegir(resultado: Int, datos: Intent?) {
            assertTrue(web.webChromeClient!!.onShowFileChooser(web, { recibidos += it }, params))
            val pedido = shadowOf(a).nextStartedActivityForResult.intent
            assertArrayEquals(arrayOf("image/png", "application/pdf"),
                pedido.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
            shadowOf(a).receiveResult(pedido, resultado, datos)
        }
        val u1 = Uri.parse("content://x/1"); val u2 = Uri.parse("content://x/2")
        elegir(Activity.RESULT_OK, Intent().apply {
            // Multiple picks arrive as ClipData items rather than as the intent's data URI, and
            // both must reach the page in order.
            clipData = ClipData.newRawUri("", u1).apply { addItem(ClipData.Item(u2)) }
        })
        // A cancelled pick must still answer the callback, with null, so recibidos[1] exists and
        // is null.
        elegir(Activity.RESULT_CANCELED, null)
        assertArrayEquals(arrayOf(u1, u2), recibidos[0])
        assertNull(recibidos[1])
    }

    /** Un pedido de permiso que anota lo que recibe. */
    private class Pedido(val desde: String) : PermissionRequest() {
        /**
         * Stays null until grant or deny is called, so null means the request is still pending.
         * deny records an empty list so the two outcomes can be told apart.
         */
        var dado: List<String>? = null
        override fun getOrigin(): Uri = Uri.parse(desde)
        override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE)
        override fun grant(r: Array<String>) { dado = r.toList() }
        override fun deny() { dado = emptyList() }
    }

    @Test
    fun elMicrofonoSoloParaLasPaginasDeDentro() {
        val dentro = Pedido("https://app.example/"); val fuera = Pedido("https://otra.example/")
        // The first request from an in-app origin waits on the runtime RECORD_AUDIO permission
        // instead of answering at once.
        web.webChromeClient!!.onPermissionRequest(dentro)
        assertNull(dentro.dado)  // espera el permiso
        shadowOf(a.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The result is delivered with the request code the activity itself used, so it matches
        // the activity's pending request.
        a.onRequestPermissionsResult(shadowOf(a).lastRequestedPermission.requestCode,
            arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), dentro.dado)
        // The permission is already granted at this point, so the denial expected here can only
        // come from the origin.
        web.webChromeClient!!.onPermissionRequest(fuera)
        assertEquals(emptyList<String>(), fuera.dado)
    }
}

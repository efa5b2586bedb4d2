// Stand-in: Robolectric no trae ServiceWorkerController (el de Android pide el WebView de Chromium).
// Esta sombra da uno que guarda sus ajustes y su cliente y no corre ningún service worker.
package stubs

import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Gives one shared controller that only stores its settings and client; unlike Android's, it runs
 * no service worker, so the stored client is never asked to handle any request.
 */
@Implements(ServiceWorkerController::class)
class SombraServiceWorker {
    companion object {
        private val unico by lazy { Controlador() }

        @JvmStatic @Implementation
        fun getInstance(): ServiceWorkerController = unico
    }

    class Controlador : ServiceWorkerController() {
        var cliente: ServiceWorkerClient? = null
        private val ajustes = Ajustes()
        override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = ajustes
        override fun setServiceWorkerClient(client: ServiceWorkerClient?) { cliente = client }
    }

    class Ajustes : ServiceWorkerWebSettings() {
        private var modo = 0
        private var red = true
        private var archivos = false
        private var contenido = false
        private var bloqueo = false
        override fun setCacheMode(mode: Int) { modo = mode }
        override fun getCacheMode() = modo
        override fun setAllowContentAccess(allow: Boolean) { contenido = allow }
        override fun getAllowContentAccess() = contenido
        override fun setAllowFileAccess(allow: Boolean) { archivos = allow }
        override fun getAllowFileAccess() = archivos
        override fun setBlockNetworkLoads(flag: Boolean) { bloqueo = flag }
        override fun getBlockNetworkLoads() = bloqueo
    }
}

package com.talritec.cascara

import android.app.DownloadManager
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/**
 * Guarda lo que baja la pagina: cada descarga web va al DownloadManager, a la carpeta publica
 * de Descargas, con las cookies de la pagina y el agente de la WebView.
 */
class Descargas(private val actividad: AppCompatActivity, private val web: WebView) {

    /** Engancha el oyente de descargas de la WebView. */
    fun conectar() {
        web.setDownloadListener { url, agente, disposicion, mime, _ -> bajar(url, agente, disposicion, mime) }
    }

    /** Nothing to do when a page ends: each download is handed over as it starts. */
    fun alTerminarPagina() {}

    /**
     * Only http and https reach the DownloadManager; blob:, data: and the rest, like a failure to
     * hand the request over, get the "not saved" toast.
     */
    private fun bajar(url: String, agente: String?, disposicion: String?, mime: String?) {
        if (!URLUtil.isNetworkUrl(url)) return avisar(actividad.getString(R.string.descarga_fallo))
        try {
            val nombre = URLUtil.guessFileName(url, disposicion, mime)
            val pedido = DownloadManager.Request(Uri.parse(url)).apply {
                setMimeType(mime)
                CookieManager.getInstance().getCookie(url)?.let { addRequestHeader("Cookie", it) }
                agente?.let { addRequestHeader("User-Agent", it) }
                setTitle(nombre)
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, nombre)
            }
            actividad.getSystemService(DownloadManager::class.java).enqueue(pedido)
            avisar(actividad.getString(R.string.descarga_empezo, nombre))
        } catch (e: Exception) {
            avisar(actividad.getString(R.string.descarga_fallo))
        }
    }

    private fun avisar(texto: String) = Toast.makeText(actividad, texto, Toast.LENGTH_SHORT).show()
}

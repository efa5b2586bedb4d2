package com.talritec.cascara

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity

/**
 * El sabor FLORO sumado al puente puro: por ahora no añade nada.
 */
class ExtrasDelSabor(
    actividad: AppCompatActivity,
    web: WebView,
) : Extras {
    /**
     * Returning null lets the WebView load every request itself. The other hooks do nothing.
     */
    override fun interceptar(request: WebResourceRequest): WebResourceResponse? = null
    override fun paginaEmpezo(url: String) {}
    override fun ocupado(): Boolean = false
    override fun alCrear() {}
    override fun alVerse(aLaVista: Boolean) {}
    override fun alDestruir() {}
}

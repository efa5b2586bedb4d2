package com.talritec.cascara

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

/**
 * Lo que cada sabor suma a la caja. MainActivity llama a estos ganchos en su ciclo de vida y en
 * cada pedido de la web.
 */
interface Extras {
    /** Una respuesta propia para el pedido, o null para que el WebView lo cargue solo. */
    fun interceptar(request: WebResourceRequest): WebResourceResponse?
    fun paginaEmpezo(url: String)
    /** True mientras la página no debe ser interrumpida (por ejemplo, por el instalador). */
    fun ocupado(): Boolean
    fun alCrear()
    fun alVerse(aLaVista: Boolean)
    fun alDestruir()
}

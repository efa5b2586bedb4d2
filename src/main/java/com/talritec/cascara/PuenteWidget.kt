package com.talritec.cascara

import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.talritec.cascara.puro.Direcciones
import com.talritec.cascara.puro.Widget

/**
 * El puente de la cáscara: un canal entre la página de la tienda y el widget
 * de la app. Solo responde en páginas de dentro (`Direcciones.esDeDentro`).
 * La web escribe el estado del widget; el widget de la app lo pinta.
 */
class PuenteWidget(
    context: Context,
    private val web: WebView,
) {
    companion object {
        /** Nombre del objeto JS dentro de la tienda. */
        const val NOMBRE = "KreskoWidget"
    }

    private val ctx = context.applicationContext

    @Volatile
    private var urlActual: String = ""

    /** Engancha el puente al WebView con `addJavascriptInterface`. */
    fun conectar() {
        // Every `@JavascriptInterface` method becomes callable from any loaded page. Only the
        // `esDeDentro` checks limit them.
        web.addJavascriptInterface(this, NOMBRE)
    }

    fun paginaEmpezo(url: String) {
        urlActual = url
    }

    @JavascriptInterface
    fun version(): String = "1"

    /** La web escribe el estado del widget. */
    @JavascriptInterface
    fun poner(json: String?): String {
        // The check uses the URL of the last page start. A page outside gets "fuera" and nothing
        // is stored.
        if (!Direcciones.esDeDentro(urlActual)) return "fuera"
        // The reply is "no" when json is null or saving fails, and the widget is not refreshed.
        if (json == null || !WidgetDatos.guardar(ctx, json)) return "no"
        // Si el estado llega vacío, se olvida también la cuenta de Google recordada.
        if (Widget.vaciar(json, "floro")) EntrarConGoogle.olvidar(ctx)
        WidgetDeLaApp.actualizar(ctx)
        return "ok"
    }

    /** Los pendientes guardados para el widget. Nada si la página es de fuera. */
    @JavascriptInterface
    fun pendientes(): String = if (Direcciones.esDeDentro(urlActual)) WidgetDatos.pendientes(ctx) else "[]"

    /** La web quita los pendientes que ya mostró. Solo dentro. */
    @JavascriptInterface
    fun quitarPendientes(ids: String?): String {
        if (!Direcciones.esDeDentro(urlActual)) return "fuera"
        WidgetDatos.quitarPendientes(ctx, ids)
        return "ok"
    }
}

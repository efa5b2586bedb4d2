package com.talritec.cascara.puro

/** A donde va una direccion que pide la web (lo decide `Direcciones.destino`). */
enum class Destino {
    /** Pagina de la tienda: se queda en la web. */
    DENTRO,
    /** De una app hermana: en esa app, o a bajarla. */
    HERMANA,
    /** El servidor de la cuenta. */
    CUENTA,
    /** Una ficha de Play. */
    PLAY,
    /** Lo demas: lo abre otra app. */
    FUERA,
    /** No se abre en ningun lado. */
    NADA,
}

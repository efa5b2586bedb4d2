package com.talritec.cascara.puro

/** Una versión publicada en el canal: [peso] en bytes, [sha256] en hex minúscula. */
data class Publicada(val codigo: Int, val nombre: String, val url: String, val peso: Long, val sha256: String)

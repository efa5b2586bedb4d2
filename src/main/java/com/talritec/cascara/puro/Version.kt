package com.talritec.cascara.puro

import org.json.JSONObject

/**
 * Las reglas del canal de actualización, sin Android. La ficha (version.json):
 *   {"apps":{"floro":{"codigo":160,"nombre":"0.14.0",
 *     "url":"https://app.example/android/floro-160.apk","peso":123,"sha256":"<64 hex>"}}}
 * Se vuelve a mirar cada 6 h; una versión callada con "luego" no se avisa en 3 días.
 */
object Version {

    private const val CADA = 6 * 3_600_000L
    private const val SILENCIO = 3 * 86_400_000L

    /** La entrada de [app], o null si falta, falta un campo, la url no es https,
     *  el peso no es positivo o la huella no son 64 hex. */
    fun leer(texto: String?, app: String): Publicada? = try {
        val o = JSONObject(texto ?: return null).getJSONObject("apps").getJSONObject(app)
        val url = o.getString("url")
        val peso = o.getLong("peso")
        val sha = o.getString("sha256").lowercase()
        if (!url.startsWith("https://") || peso <= 0 || !sha.matches(Regex("[0-9a-f]{64}"))) null
        else Publicada(o.getInt("codigo"), o.getString("nombre"), url, peso, sha)
    } catch (_: Exception) {
        null
    }

    /** True si [texto] tiene forma de ficha (un objeto con "apps"), no basura. */
    fun esFicha(texto: String): Boolean = try {
        JSONObject(texto).getJSONObject("apps"); true
    } catch (_: Exception) {
        false
    }

    /** Nunca mirado (0), pasadas 6 h, o un reloj que fue hacia atrás. */
    fun tocaMirar(ahora: Long, ultima: Long): Boolean = ultima == 0L || ahora - ultima !in 0 until CADA

    fun hayNueva(actual: Int, publicada: Publicada): Boolean = publicada.codigo > actual

    /** La versión [callado] calla 3 días desde [calladoCuando] (menos si el reloj volvió atrás). */
    fun seAvisa(publicada: Publicada, callado: Int, calladoCuando: Long, ahora: Long): Boolean =
        publicada.codigo != callado || ahora - calladoCuando !in 0 until SILENCIO

    /** 0..100; sin [cupo] da 0. */
    fun porciento(leido: Long, cupo: Long): Int = if (cupo <= 0) 0 else (leido.coerceIn(0, cupo) * 100 / cupo).toInt()

    /** Los bytes en hex minúscula. */
    fun huella(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}

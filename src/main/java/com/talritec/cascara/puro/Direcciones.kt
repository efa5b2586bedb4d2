package com.talritec.cascara.puro

import com.talritec.cascara.BuildConfig
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Las direcciones que ve la caja, sin Android. Las reglas:
 * - DENTRO: paginas https de `host` (la tienda). CUENTA: https de la nube (BuildConfig.NUBE).
 *   HERMANA: https de una app de la familia. PLAY: `https://play.google.com/store/apps/details?id=…`
 *   y `market://details?id=…`. NADA: sin esquema, ilegible, o javascript:, file:, content:,
 *   data:, about:, intent:, blob:. FUERA: lo demas (otras webs, http, mailto:, tel:…).
 * - Un compartir va a `casa + "compartir?texto=…&titulo=…"`.
 * - La cuenta devuelve con `NUBE/vuelta?a=<pagina de dentro>`; entrar es `NUBE/entrar?volver=<pagina>`,
 *   y tras entrar se va a `volver` (o a la casa) con `pase=…`. La pestana lleva `app=…`.
 * - A la hermana se entra con `entrar=1`; se baja en `https://app.example/apps/<paquete>`.
 * Esquema y host van en minusculas; nada de esto revienta con basura.
 */
object Direcciones {

    private const val TIENDA = "app.example"

    /** La familia: dominio de cada app hermana y su paquete. */
    private val FAMILIA = mapOf(BuildConfig.DOMINIO to BuildConfig.APPLICATION_ID)

    private val NADA = setOf("javascript", "file", "content", "data", "about", "intent", "blob")

    private fun uri(url: String): URI? = try { URI(url) } catch (e: Exception) { null }

    fun esquema(url: String): String? = uri(url)?.scheme?.lowercase()

    fun host(url: String): String? = uri(url)?.host?.lowercase()

    /** True si es https y su host es `h`. */
    private fun https(url: String, h: String?) = esquema(url) == "https" && host(url) == h

    private fun deLaNube(url: String) = https(url, host(BuildConfig.NUBE))

    /** Las paginas (y origenes) https de la tienda; lo que los puentes dejan pasar. */
    fun esDeDentro(url: String): Boolean = https(url, TIENDA)

    fun destino(url: String, host: String): Destino {
        val e = esquema(url)
        return when {
            e == null || e in NADA -> Destino.NADA
            https(url, host) -> Destino.DENTRO
            deLaNube(url) -> Destino.CUENTA
            paqueteDeLaCasa(url) != null -> Destino.HERMANA
            esPlay(url) -> Destino.PLAY
            else -> Destino.FUERA
        }
    }

    /** La pagina de la casa que recibe un texto compartido; null si no hay texto. */
    fun compartir(casa: String, titulo: String?, texto: String?): String? {
        if (texto.isNullOrBlank()) return null
        return casa + "compartir?texto=" + cod(texto) +
            (if (titulo.isNullOrBlank()) "" else "&titulo=" + cod(titulo))
    }

    /** A donde lleva un link abierto: una pagina de dentro, o la que nombra la vuelta de la cuenta. */
    fun vueltaDeLaCuenta(link: String, host: String): String? {
        if (destino(link, host) == Destino.DENTRO) return link
        if (!deLaNube(link) || ruta(link) != "/vuelta") return null
        return parametro(link, "a")?.takeIf { destino(it, host) == Destino.DENTRO }
    }

    fun esEntrar(url: String): Boolean = deLaNube(url) && ruta(url) == "/entrar"

    /** La pagina de `volver` si es de dentro (si no, la casa), con el pase. */
    fun destinoConPase(url: String, host: String, casa: String, pase: String): String {
        val volver = parametro(url, "volver")?.takeIf { destino(it, host) == Destino.DENTRO } ?: casa
        return conParametro(volver, "pase", pase)
    }

    fun paraLaPestana(url: String, app: String): String = conParametro(url, "app", app)

    /** El paquete de la app hermana duena de la direccion, o null. */
    fun paqueteDeLaCasa(url: String): String? =
        if (esquema(url) == "https") FAMILIA[host(url)] else null

    fun conEntrar(url: String): String = conParametro(url, "entrar", "1")

    fun paginaParaBajar(paquete: String): String = "https://$TIENDA/apps/$paquete"

    /** El id de un link de Play; null si no trae uno valido. */
    fun paqueteDePlay(url: String): String? =
        if (esPlay(url)) parametro(url, "id")?.takeIf { it.matches(Regex("[\\w.]+")) } else null

    fun fichaEnTienda(paquete: String): String = "market://details?id=$paquete"

    fun fichaEnWeb(paquete: String): String = "https://play.google.com/store/apps/details?id=$paquete"

    private fun esPlay(url: String): Boolean =
        (https(url, "play.google.com") && ruta(url) == "/store/apps/details") ||
            (esquema(url) == "market" && host(url) == "details")

    private fun ruta(url: String): String? = uri(url)?.path?.trimEnd('/')

    private fun cod(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    /** El valor decodificado del parametro `nombre`, o null. */
    private fun parametro(url: String, nombre: String): String? = try {
        uri(url)?.rawQuery?.split('&')?.firstOrNull { it.substringBefore('=') == nombre }
            ?.substringAfter('=', "")?.let { URLDecoder.decode(it, "UTF-8") }
    } catch (e: Exception) { null }

    /** La direccion con `nombre=valor` en la consulta (reemplaza al que hubiera), antes del ancla. */
    private fun conParametro(url: String, nombre: String, valor: String): String {
        val ancla = url.indexOf('#').let { if (it < 0) url.length else it }
        val partes = url.substring(0, ancla).split('?', limit = 2)
        val otros = partes.getOrNull(1)?.split('&')
            ?.filter { it.isNotEmpty() && it.substringBefore('=') != nombre }.orEmpty()
        return partes[0] + "?" + (otros + "$nombre=${cod(valor)}").joinToString("&") + url.substring(ancla)
    }
}

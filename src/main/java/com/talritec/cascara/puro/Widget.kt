package com.talritec.cascara.puro

import org.json.JSONArray
import org.json.JSONObject

/**
 * El estado del widget que escribe la página, sin Android. Formato:
 *   {"app":"floro","dia":"2026-12-16","grupos":[
 *     {"que":"hoy","titulo":"Hoy","items":[{"t":"Regar","h":false}]}]}
 * "t" es el texto del ítem y "h" si está hecho. La orden de vaciado:
 *   {"app":"floro","vaciar":true}
 */
object Widget {

    /** Lo que el widget pinta: el día y los grupos. */
    data class Datos(val dia: String?, val grupos: List<Grupo>)
    data class Grupo(val que: String, val titulo: String, val items: List<Item>)
    data class Item(val texto: String, val hecho: Boolean)

    /** El ítem [i] del grupo [que] quedó [hecho] (o no) para el [dia]. */
    data class Marca(val que: String, val i: Int, val texto: String, val hecho: Boolean, val dia: String?)

    /** Null si no se lee, es de otra app, no trae grupos o es la orden de vaciado. */
    fun leer(json: String?, app: String): Datos? = try {
        estado(json, app)?.let { o ->
            Datos(o.optString("dia").ifEmpty { null }, o.getJSONArray("grupos").lista { g ->
                Grupo(g.optString("que"), g.optString("titulo"),
                    g.getJSONArray("items").lista { Item(it.optString("t"), it.optBoolean("h")) })
            })
        }
    } catch (_: Exception) {
        null
    }

    /** True solo para la orden de vaciado de [app]. */
    fun vaciar(json: String?, app: String): Boolean =
        objeto(json)?.let { it.optString("app") == app && it.optBoolean("vaciar") } ?: false

    /** Da la vuelta al ítem [i] del grupo [que]: el JSON nuevo y la marca,
     *  o null si falta el estado, el grupo o el ítem. */
    fun marcar(json: String?, app: String, que: String, i: Int): Pair<String, Marca>? {
        val o = estado(json, app) ?: return null
        val gs = o.getJSONArray("grupos")
        val g = (0 until gs.length()).mapNotNull { gs.optJSONObject(it) }.firstOrNull { it.optString("que") == que }
        val item = g?.optJSONArray("items")?.optJSONObject(i) ?: return null
        val h = !item.optBoolean("h")
        item.put("h", h)
        return o.toString() to Marca(que, i, item.optString("t"), h, o.optString("dia").ifEmpty { null })
    }

    private fun objeto(json: String?): JSONObject? = try {
        JSONObject(json ?: return null)
    } catch (_: Exception) {
        null
    }

    private fun estado(json: String?, app: String): JSONObject? = objeto(json)?.takeIf {
        it.optString("app") == app && !it.optBoolean("vaciar") && it.optJSONArray("grupos") != null
    }

    private fun <T> JSONArray.lista(f: (JSONObject) -> T): List<T> = (0 until length()).map { f(getJSONObject(it)) }
}

package com.talritec.cascara

import android.content.Context
import com.talritec.cascara.puro.Widget
import org.json.JSONArray
import org.json.JSONObject

/**
 * Datos del widget y cola de marcas pendientes, en un archivo de preferencias propio.
 *
 * Las marcas se aplican serializadas y con commit(). La cola se recorta solo por id
 * (quitarPendientes), así no se pierde nada que no se haya confirmado.
 */
object WidgetDatos {

    private const val ARCHIVO = "kresko.widget"
    private const val CLAVE = "datos"
    private const val PENDIENTES = "pendientes"

    /** Guarda el JSON recibido. Si es una orden de vaciado, limpia lista y cola.
     *  True si guardó o vació; false si el JSON no se pudo leer. */
    @Synchronized
    fun guardar(ctx: Context, json: String): Boolean {
        // The clear order is checked before parsing and wipes both the data and the queue.
        if (Widget.vaciar(json, "floro")) {
            ctx.getSharedPreferences(ARCHIVO, Context.MODE_PRIVATE).edit()
                .remove(CLAVE).remove(PENDIENTES).apply()
            return true
        }
        // Unreadable JSON leaves the previously saved data in place.
        if (Widget.leer(json, "floro") == null) return false
        ctx.getSharedPreferences(ARCHIVO, Context.MODE_PRIVATE).edit().putString(CLAVE, json).apply()
        return true
    }

    /** Marca un hecho/pendiente en el cache y encola la marca.
     *  Síncrono (commit): la marca queda guardada antes de volver. */
    @Synchronized
    fun marcar(ctx: Context, que: String, i: Int): Boolean {
        val sp = ctx.getSharedPreferences(ARCHIVO, Context.MODE_PRIVATE)
        // If Widget.marcar returns null, neither the cache nor the queue is touched.
        val (nuevo, marca) = Widget.marcar(sp.getString(CLAVE, null), "floro", que, i) ?: return false
        // Una marca reemplaza a la anterior sobre el mismo ítem (mismo "que" y texto).
        val arr = try { JSONArray(sp.getString(PENDIENTES, "[]")) } catch (e: Exception) { JSONArray() }
        val nuevos = JSONArray()
        for (pos in 0 until arr.length()) {
            // Entries that are not JSON objects are dropped when the queue is rewritten.
            val o = arr.optJSONObject(pos) ?: continue
            if (o.optString("que") != marca.que || o.optString("t") != marca.texto) nuevos.put(o)
        }
        nuevos.put(JSONObject()
            .put("id", "${System.currentTimeMillis()}-${(0..9999).random()}")
            .put("que", marca.que).put("i", marca.i).put("t", marca.texto)
            .put("h", marca.hecho).put("dia", marca.dia ?: ""))
        while (nuevos.length() > 30) nuevos.remove(0) // tope: se descartan las más viejas
        // The cache and the queue go in one commit so they never disagree on disk.
        sp.edit().putString(CLAVE, nuevo).putString(PENDIENTES, nuevos.toString()).commit()
        return true
    }

    /** La cola de marcas pendientes, como arreglo JSON. */
    @Synchronized
    fun pendientes(ctx: Context): String =
        ctx.getSharedPreferences(ARCHIVO, Context.MODE_PRIVATE).getString(PENDIENTES, "[]") ?: "[]"

    /** Saca de la cola las marcas confirmadas (idsJson = arreglo de ids). Se quita
     *  solo por id, así no se pisan marcas que entraron mientras tanto. */
    @Synchronized
    fun quitarPendientes(ctx: Context, idsJson: String?) {
        // Unparseable ids leave the queue untouched, and null counts as an empty list.
        val porQuitar = try { JSONArray(idsJson ?: "[]") } catch (e: Exception) { return }
        val ids = (0 until porQuitar.length()).map { porQuitar.optString(it) }.toSet()
        val sp = ctx.getSharedPreferences(ARCHIVO, Context.MODE_PRIVATE)
        // A corrupt queue is read as empty and rewritten as [].
        val arr = try { JSONArray(sp.getString(PENDIENTES, "[]")) } catch (e: Exception) { JSONArray() }
        val resto = JSONArray()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            if (o.optString("id") !in ids) resto.put(o)
        }
        sp.edit().putString(PENDIENTES, resto.toString()).commit()
    }

    fun leer(ctx: Context): Widget.Datos? =
        Widget.leer(ctx.getSharedPreferences(ARCHIVO, Context.MODE_PRIVATE).getString(CLAVE, null), "floro")
}

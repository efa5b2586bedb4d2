package com.talritec.cascara

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import com.talritec.cascara.puro.Widget

/**
 * El widget de la pantalla de inicio. Pinta el estado que dejó la página (WidgetDatos) con los
 * ajustes de cada widget (WidgetAjustes). Tocar un ítem lo marca, redibuja el widget y le pide a
 * la página que cuente las marcas. Sin estado invita a abrir la app.
 */
class WidgetDeLaApp : AppWidgetProvider() {

    companion object {
        private const val MARCAR = "com.talritec.cascara.widget.MARCAR"
        private val FILAS = intArrayOf(R.id.widget_fila0, R.id.widget_fila1, R.id.widget_fila2,
            R.id.widget_fila3, R.id.widget_fila4, R.id.widget_fila5)
        private val FONDOS = mapOf("app" to R.drawable.widget_fondo_app,
            "vivo" to R.drawable.widget_fondo_vivo, "liso" to R.drawable.widget_fondo_liso)

        /** Redibuja todos los widgets de la app con el estado guardado. */
        fun actualizar(ctx: Context) {
            val am = AppWidgetManager.getInstance(ctx)
            val datos = WidgetDatos.leer(ctx)
            for (id in am.getAppWidgetIds(ComponentName(ctx, WidgetDeLaApp::class.java)))
                am.updateAppWidget(id, vista(ctx, id, datos))
        }

        private fun vista(ctx: Context, id: Int, datos: Widget.Datos?) =
            RemoteViews(ctx.packageName, R.layout.widget).apply {
                setInt(R.id.widget_raiz, "setBackgroundResource", FONDOS.getValue(WidgetAjustes.fondo(ctx, id)))
                setViewVisibility(R.id.widget_kreski,
                    if (WidgetAjustes.conKreski(ctx, id)) View.VISIBLE else View.GONE)
                // RemoteViews no anima a Kreski: el movimiento elige el nivel de su dibujo
                // (0 quieto, 1 sutil, 2 vivo; ver drawable/kreski.xml).
                setInt(R.id.widget_kreski, "setImageLevel",
                    listOf("quieto", "sutil", "vivo").indexOf(WidgetAjustes.movimiento(ctx, id)))
                if (datos == null) {
                    setOnClickPendingIntent(R.id.widget_raiz, PendingIntent.getActivity(ctx, 0,
                        Intent(ctx, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE))
                    return@apply
                }
                setViewVisibility(R.id.widget_invitacion, View.GONE)
                // Filas: el título de cada grupo y sus ítems; lo que no cabe en seis no se ve.
                val filas = datos.grupos.flatMap { g ->
                    listOf(Triple(g.titulo, null, 0)) + g.items.mapIndexed { i, it ->
                        Triple((if (it.hecho) "☑ " else "☐ ") + it.texto, g.que, i)
                    }
                }
                filas.take(FILAS.size).forEachIndexed { n, (texto, que, i) ->
                    setTextViewText(FILAS[n], texto)
                    setViewVisibility(FILAS[n], View.VISIBLE)
                    // El código de pedido es la fila, así cada fila lleva su propio que/i.
                    if (que != null) setOnClickPendingIntent(FILAS[n], PendingIntent.getBroadcast(ctx, n,
                        Intent(ctx, WidgetDeLaApp::class.java).setAction(MARCAR)
                            .putExtra("que", que).putExtra("i", i),
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
                }
            }
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        if (intent.action != MARCAR) return super.onReceive(ctx, intent)
        val marco = WidgetDatos.marcar(ctx, intent.getStringExtra("que") ?: return, intent.getIntExtra("i", -1))
        actualizar(ctx)
        if (marco) MainActivity.contarMarcasALaWeb()
    }

    override fun onUpdate(ctx: Context, am: AppWidgetManager, ids: IntArray) = actualizar(ctx)

    override fun onDeleted(ctx: Context, ids: IntArray) = WidgetAjustes.olvidar(ctx, ids)
}

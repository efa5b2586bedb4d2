/*
 * Settings screen for one home-screen widget, plus companion readers that return its stored
 * choices by widget id. onCreate takes the widget id from the launching intent and builds the
 * whole layout in code: two radio groups and a switch, each preselected from stored values.
 * Pressing the button writes all three choices with commit, asks WidgetDeLaApp.actualizar to
 * refresh, and then closes. The readers turn unknown stored strings into defaults, and olvidar
 * removes the three keys for every id it is given.
 */
package com.talritec.cascara

import android.annotation.SuppressLint
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView

/**
 * Hoja de ajustes de un widget. Los ajustes se recuerdan por el id del widget
 * y se borran al quitarlo:
 *   - fondo: app / vivo / liso
 *   - movimiento: sutil / vivo / quieto
 *   - el interruptor de Kreski
 */
class WidgetAjustes : Activity() {

    companion object {
        private fun prefs(ctx: Context) =
            ctx.getSharedPreferences("kresko.widget.ajustes", Context.MODE_PRIVATE)

        /**
         * Any stored value other than "vivo" or "liso", including a missing one, reads back as
         * "app", so callers only ever see those three strings.
         */
        fun fondo(ctx: Context, id: Int): String = (prefs(ctx).getString("fondo_$id", "app") ?: "app")
            .let { if (it == "vivo" || it == "liso") it else "app" }

        /**
         * A widget with no saved choice shows Kreski.
         */
        fun conKreski(ctx: Context, id: Int): Boolean =
            prefs(ctx).getBoolean("kreski_$id", true)

        /**
         * Same rule as fondo: anything but "vivo" or "quieto" becomes "sutil".
         */
        fun movimiento(ctx: Context, id: Int): String = (prefs(ctx).getString("mov_$id", "sutil") ?: "sutil")
            .let { if (it == "vivo" || it == "quieto") it else "sutil" }

        /** Borrado en lote: un solo apply para todos los ids. */
        fun olvidar(ctx: Context, ids: IntArray) {
            // The first apply is Kotlin's scope function that queues the removals; the trailing
            // apply() is the editor's asynchronous write.
            prefs(ctx).edit().apply {
                ids.forEach { remove("fondo_$it"); remove("kreski_$it"); remove("mov_$it") }
            }.apply()
        }
    }

    /**
     * Stays invalid until onCreate reads the intent extras.
     */
    private var id = AppWidgetManager.INVALID_APPWIDGET_ID

    @SuppressLint("UseSwitchCompatOrMaterialCode")
    override fun onCreate(guardado: Bundle?) {
        super.onCreate(guardado)
        id = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            ?: AppWidgetManager.INVALID_APPWIDGET_ID
        // Marcadores por las dudas: si se sale sin tocar nada, sin ajustes.
        setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        // The result is set before this check, so leaving early or pressing back still returns
        // RESULT_OK with the id; without a valid id the screen closes at once.
        if (id == AppWidgetManager.INVALID_APPWIDGET_ID) { finish(); return }

        // Converts dp to pixels and truncates the result; for example, 48 dp at density 2.0 gives
        // 96 px.
        val dp = { v: Int -> TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt() }
        val raiz = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(22), dp(20), dp(22), dp(14))
        }
        raiz.addView(TextView(this).apply {
            text = getString(R.string.widget_ajustes); textSize = 18f
            setPadding(0, 0, 0, dp(12))
        })
        raiz.addView(TextView(this).apply {
            text = getString(R.string.widget_aj_fondo); textSize = 13f; alpha = .75f
        })
        val opciones = listOf("app" to R.string.widget_aj_app,
            "vivo" to R.string.widget_aj_vivo, "liso" to R.string.widget_aj_liso)
        val grupo = RadioGroup(this)
        val seleccion = fondo(this, id)
        opciones.forEachIndexed { i, par ->
            grupo.addView(RadioButton(this).apply {
                // The view id is 100 plus the list index, which is how the button handler maps the
                // checked button back to a value; for example, id 101 gives index 1, which is
                // "vivo".
                this.id = 100 + i; text = getString(par.second); textSize = 15f
                minHeight = dp(48); isChecked = par.first == seleccion
            })
        }
        raiz.addView(grupo)
        // Movimiento aparte del fondo: sutil, vivo o quieto.
        raiz.addView(TextView(this).apply {
            text = getString(R.string.widget_aj_mov); textSize = 13f; alpha = .75f
            setPadding(0, dp(10), 0, 0)
        })
        val movimientos = listOf("sutil" to R.string.widget_aj_mov_sutil,
            "vivo" to R.string.widget_aj_mov_vivo, "quieto" to R.string.widget_aj_mov_quieto)
        val grupoMov = RadioGroup(this)
        val selMov = movimiento(this, id)
        movimientos.forEachIndexed { i, par ->
            grupoMov.addView(RadioButton(this).apply {
                // The offset of 200 keeps these ids apart from the background group's ids.
                this.id = 200 + i; text = getString(par.second); textSize = 15f
                minHeight = dp(48); isChecked = par.first == selMov
            })
        }
        raiz.addView(grupoMov)
        val kreski = Switch(this).apply {
            text = getString(R.string.widget_aj_kreski); textSize = 15f
            // The qualified id is needed because a bare id inside apply would refer to the
            // Switch's own view id.
            minHeight = dp(48); isChecked = conKreski(this@WidgetAjustes, this@WidgetAjustes.id)
        }
        raiz.addView(kreski, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = dp(8) })
        raiz.addView(Button(this).apply {
            text = getString(R.string.widget_aj_listo); minHeight = dp(48)
            setOnClickListener {
                val widgetId = this@WidgetAjustes.id
                // If no button is checked, checkedRadioButtonId is -1, so the index is negative,
                // getOrNull returns null and the default is stored. commit writes the values
                // synchronously, before actualizar runs.
                prefs(this@WidgetAjustes).edit()
                    .putString("fondo_$widgetId", opciones.getOrNull(grupo.checkedRadioButtonId - 100)
                        ?.first ?: "app")
                    .putBoolean("kreski_$widgetId", kreski.isChecked)
                    .putString("mov_$widgetId", movimientos.getOrNull(grupoMov.checkedRadioButtonId - 200)
                        ?.first ?: "sutil")
                    .commit()
                WidgetDeLaApp.actualizar(this@WidgetAjustes)
                finish()
            }
        }, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = dp(14) })
        setContentView(raiz)
    }
}

/*
 * Exercises the home-screen widget end to end with Robolectric's AppWidgetManager shadow. The page
 * pushes a JSON state through the KreskoWidget bridge, and the widget's views render it as rows.
 * Tapping a row toggles its item and queues a mark for the page. The settings activity restyles
 * the widget and is forgotten when the widget is deleted. Every row assertion refers back to the
 * estado string.
 */
package com.talritec.cascara

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetDeLaAppTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val am = shadowOf(AppWidgetManager.getInstance(ctx))
    /**
     * Each test instance gets a new widget id, and both the bridge and the settings activity work
     * on this id.
     */
    private val id = am.createWidget(WidgetDeLaApp::class.java, R.layout.widget)
    private val estado = """{"app":"floro","dia":"2026-12-16","grupos":[{"que":"hoy","titulo":"Hoy",
        "items":[{"t":"Regar","h":false},{"t":"Podar","h":true}]}]}"""

    /**
     * Opens a fresh MainActivity and returns its web view together with the bridge registered as
     * KreskoWidget, which the tests call directly.
     */
    private fun abrir(): Pair<WebView, PuenteWidget> {
        val web = Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById<WebView>(R.id.web)
        return web to shadowOf(web).getJavascriptInterface("KreskoWidget") as PuenteWidget
    }

    /**
     * Reads back the views most recently applied to this widget id.
     */
    private fun vista(v: Int): View = am.getViewFor(id).findViewById(v)

    /**
     * Returns the root's visible text rows in order: the group title first, then each item
     * prefixed with an empty box when not done or a checked box when done.
     */
    private fun filas() = (vista(R.id.widget_raiz) as ViewGroup).let { r -> (0 until r.childCount).map(r::getChildAt) }
        .filter { it is TextView && it.visibility == View.VISIBLE }.map { (it as TextView).text.toString() }

    @Test
    fun laPaginaPoneElEstado() {
        // Before any state arrives, the widget shows its invitation, and tapping the root opens
        // MainActivity.
        assertEquals(View.VISIBLE, vista(R.id.widget_invitacion).visibility)
        vista(R.id.widget_raiz).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(ctx).nextStartedActivity.component?.className)
        val (web, puente) = abrir()
        assertEquals("ok", puente.poner(estado))
        assertEquals(listOf("Hoy", "☐ Regar", "☑ Podar"), filas())
        // After a navigation to a foreign host, the bridge refuses the state and answers fuera.
        shadowOf(web).webViewClient.onPageStarted(web, "https://otro.example/", null)
        assertEquals("fuera", puente.poner(estado))
    }

    @Test
    fun tocarUnItemLoMarca() {
        val (web, puente) = abrir()
        puente.poner(estado)
        vista(R.id.widget_fila1).performClick()
        // The toggle is processed through the main looper, so the looper is drained before the
        // rows are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Hoy", "☑ Regar", "☑ Podar"), filas())
        // The pending marks are a JSON array. The first entry holds the item text, its new done
        // flag and an id that is later used to remove it.
        val marca = JSONArray(puente.pendientes()).getJSONObject(0)
        assertEquals("Regar" to true, marca.getString("t") to marca.getBoolean("h"))
        // The page is told through an evaluated script that marks are waiting.
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("KreskoMarcasWidget"))
        // quitarPendientes takes a JSON array of ids; once the only mark is removed, pendientes
        // returns an empty array.
        puente.quitarPendientes("""["${marca.getString("id")}"]""")
        assertEquals("[]", puente.pendientes())
    }

    @Test
    fun losAjustesSeAplicanYSeOlvidan() {
        val a = Robolectric.buildActivity(WidgetAjustes::class.java,
            Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get()
        val hoja = a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        a.findViewById<RadioButton>(102).isChecked = true // liso
        a.findViewById<RadioButton>(202).isChecked = true // quieto
        (hoja.getChildAt(5) as Switch).isChecked = false
        // Children of the settings sheet are addressed by index, so reordering the sheet breaks
        // these lines. Clicking child 6 is what applies the choices, as the checks on the widget
        // views below show.
        hoja.getChildAt(6).performClick()
        // With the switch at child 5 turned off, the kreski image is hidden and its drawable level
        // is 0.
        assertEquals(View.GONE, vista(R.id.widget_kreski).visibility)
        assertEquals(0, (vista(R.id.widget_kreski) as ImageView).drawable.level)
        assertEquals(0xFF3C3C3C.toInt(), (vista(R.id.widget_raiz).background as GradientDrawable).color?.defaultColor)
        // After the widget is deleted, conKreski answers true for this id even though its switch
        // was turned off.
        WidgetDeLaApp().onReceive(ctx, Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        assertTrue(WidgetAjustes.conKreski(ctx, id))
    }
}

/*
 * Tests Widget's JSON handling for the home-screen widget. leer parses the state for one app,
 * vaciar recognises a clear order, and marcar toggles one item and returns the new JSON with a
 * Marca describing the change.
 */
package com.talritec.cascara.puro

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WidgetTest {

    private val json = """{"app":"floro","dia":"2026-12-16","grupos":[{"que":"hoy","titulo":"Hoy","items":[{"t":"Regar","h":false}]}]}"""

    @Test fun leer() {
        val d = Widget.leer(json, "floro")!!
        assertEquals("2026-12-16", d.dia)
        assertEquals(Widget.Grupo("hoy", "Hoy", listOf(Widget.Item("Regar", false))), d.grupos[0])
        // Broken JSON, null, another app, or a state without grupos all give null.
        assertNull(Widget.leer("{roto", "floro"))
        assertNull(Widget.leer(null, "floro"))
        assertNull(Widget.leer(json, "otra"))
        assertNull(Widget.leer("""{"app":"floro"}""", "floro"))
    }

    @Test fun vaciar() {
        val orden = """{"app":"floro","vaciar":true}"""
        assertTrue(Widget.vaciar(orden, "floro"))
        assertFalse(Widget.vaciar(orden, "otra"))
        assertFalse(Widget.vaciar(json, "floro"))
        // A clear order is not a state, so leer rejects it.
        assertNull(Widget.leer(orden, "floro"))
    }

    @Test fun marcar() {
        val (nuevo, m) = Widget.marcar(json, "floro", "hoy", 0)!!
        assertEquals(Widget.Marca("hoy", 0, "Regar", true, "2026-12-16"), m)
        assertTrue(Widget.leer(nuevo, "floro")!!.grupos[0].items[0].hecho)
        // Marking the same item again toggles it back to not done.
        assertFalse(Widget.marcar(nuevo, "floro", "hoy", 0)!!.second.hecho)
        // An unknown group, an index past the end of the items, or null JSON gives null.
        assertNull(Widget.marcar(json, "floro", "luego", 0))
        assertNull(Widget.marcar(json, "floro", "hoy", 1))
        assertNull(Widget.marcar(null, "floro", "hoy", 0))
    }
}

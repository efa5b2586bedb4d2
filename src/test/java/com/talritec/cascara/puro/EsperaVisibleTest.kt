/*
 * Tests EsperaVisible, a timeout that counts only running time, against a clock read from the hora
 * field. The limit is 90 000 ms: starting at 0 and pausing at 30 000 leaves 60 000, counted again
 * from the resume time of 1 000 000. With no wait started, or while paused, restante is null and
 * vencida is false.
 */
package com.talritec.cascara.puro

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EsperaVisibleTest {

    private var hora = 0L
    /**
     * The lambda reads hora on every call, so changing the field moves the clock that pausar,
     * which takes no time argument, relies on.
     */
    private val e = EsperaVisible { hora }

    @Test fun pausaCorreElLimite() {
        e.empezar(0)
        hora = 30_000
        e.pausar()
        e.reanudar(1_000_000)
        assertEquals(60_000L, e.restante(1_000_000))
        assertFalse(e.vencida(1_059_999))
        assertTrue(e.vencida(1_060_000))
    }

    @Test fun sinEsperaOEnPausa() {
        assertNull(e.restante(0))
        assertFalse(e.vencida(1_000_000))
        e.empezar(0)
        e.pausar()
        assertNull(e.restante(0))
        assertFalse(e.vencida(1_000_000))
    }

    @Test fun vencida() {
        e.empezar(0)
        assertFalse(e.vencida(89_999))
        assertTrue(e.vencida(90_000))
        assertEquals(0L, e.restante(100_000))
    }
}

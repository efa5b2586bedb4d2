/*
 * Tests Version, which reads the published-version JSON for one app and decides when to check for
 * updates and when to warn. ficha builds that JSON with defaults that pass validation, and each
 * case breaks one field. A missing or zero peso, a non-https URL, a short hash, or another app
 * name all give null. The hash is returned lower-cased.
 */
package com.talritec.cascara.puro

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class VersionTest {

    private val sha = "AB".repeat(32)
    private fun ficha(url: String = "https://a.b/f.apk", hash: String = sha, extra: String = ",\"peso\":5") =
        """{"apps":{"floro":{"codigo":160,"nombre":"0.14.0","url":"$url","sha256":"$hash"$extra}}}"""

    @Test fun leer() {
        assertEquals(Publicada(160, "0.14.0", "https://a.b/f.apk", 5, "ab".repeat(32)), Version.leer(ficha(), "floro"))
        assertNull(Version.leer(ficha(extra = ""), "floro"))
        assertNull(Version.leer(ficha(extra = ",\"peso\":0"), "floro"))
        assertNull(Version.leer(ficha(url = "http://a.b/f.apk"), "floro"))
        assertNull(Version.leer(ficha(hash = "ab"), "floro"))
        assertNull(Version.leer(ficha(), "otra"))
        assertNull(Version.leer("<html>", "floro"))
        assertNull(Version.leer(null, "floro"))
        assertTrue(Version.esFicha(ficha()))
        assertFalse(Version.esFicha("[1]"))
    }

    @Test fun tocaMirar() {
        val h = 3_600_000L
        // With h as one hour, a check is due when the last-check time is 0, once six hours have
        // passed, or when the clock reads earlier than the last check.
        assertTrue(Version.tocaMirar(10, 0))
        assertFalse(Version.tocaMirar(100 + 5 * h, 100))
        assertTrue(Version.tocaMirar(100 + 6 * h, 100))
        assertTrue(Version.tocaMirar(50, 100))
    }

    @Test fun seAvisa() {
        val p = Version.leer(ficha(), "floro")!!
        val d = 86_400_000L
        assertTrue(Version.hayNueva(154, p))
        // With d as one day, the same code and last time are warned about again only after three
        // days, or at once if the clock went backwards. With 159 as the second argument, the
        // warning is due at once.
        assertFalse(Version.seAvisa(p, 160, 100, 100 + 2 * d))
        assertTrue(Version.seAvisa(p, 160, 100, 100 + 3 * d))
        assertTrue(Version.seAvisa(p, 160, 100, 50))
        assertTrue(Version.seAvisa(p, 159, 100, 100))
    }

    @Test fun porcientoYHuella() {
        // porciento gives 0 when the total is 0 and caps at 100. huella writes each byte as two
        // lower-case hex digits, including negative bytes.
        assertEquals(0, Version.porciento(5, 0))
        assertEquals(50, Version.porciento(5, 10))
        assertEquals(100, Version.porciento(20, 10))
        assertEquals("00ff0a", Version.huella(byteArrayOf(0, -1, 10)))
    }
}

/*
 * Plain JUnit tests for Direcciones, imported as D, the URL rules behind navigation. They cover
 * classifying a target into a Destino and extracting host and scheme. They also cover building
 * share, return and sign-in addresses, mapping sibling-app hosts to packages and reading store
 * package ids. h and casa are the app's host and home page, passed in wherever a function needs
 * them.
 */
package com.talritec.cascara.puro

import com.talritec.cascara.puro.Direcciones as D
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DireccionesTest {

    private val h = "app.example"
    private val casa = "https://app.example/"

    @Test fun destino() {
        // Each pair maps a URL to its expected Destino, and the URL doubles as the assertion
        // message so a failure names its case. Host matching ignores case, only https reaches
        // DENTRO, and script schemes, intent addresses and unparseable input fall to NADA.
        mapOf(
            "https://APP.example/x?y=1" to Destino.DENTRO,
            "https://cuenta.example/entrar" to Destino.CUENTA,
            "https://floro.example/hoy" to Destino.HERMANA,
            "https://play.google.com/store/apps/details?id=a.b" to Destino.PLAY,
            "market://details?id=a.b" to Destino.PLAY,
            "http://app.example/" to Destino.FUERA,
            "https://otra.example/" to Destino.FUERA,
            "mailto:a@b.c" to Destino.FUERA,
            "javascript:void(0)" to Destino.NADA,
            "intent://x#Intent;end" to Destino.NADA,
            "sin/esquema" to Destino.NADA,
            "https://a b/%%" to Destino.NADA,
        ).forEach { (url, d) -> assertEquals(url, d, D.destino(url, h)) }
    }

    @Test fun partes() {
        // Host and scheme come back lower-cased. A mailto address has no host and a string without
        // a scheme has no scheme, so both give null.
        assertEquals("app.example", D.host("HTTPS://App.Example/a"))
        assertEquals("https", D.esquema("HTTPS://App.Example/a"))
        assertNull(D.host("mailto:a@b.c"))
        assertNull(D.esquema("a/b"))
        assertTrue(D.esDeDentro("https://app.example/"))
        assertTrue(D.esDeDentro("https://app.example"))
        // Only https on exactly the app host counts as inside; a longer host that merely starts
        // with the app host does not.
        assertFalse(D.esDeDentro("http://app.example/"))
        assertFalse(D.esDeDentro("https://app.example.evil/"))
    }

    @Test fun compartir() {
        // Spaces become %20 and accented letters become their UTF-8 percent bytes. A null title is
        // left out of the address, and blank text gives null.
        assertEquals("https://app.example/compartir?texto=a%20%26b&titulo=T%C3%ADtulo",
            D.compartir(casa, "Título", "a &b"))
        assertEquals("https://app.example/compartir?texto=x", D.compartir(casa, null, "x"))
        assertNull(D.compartir(casa, "t", " "))
    }

    @Test fun vuelta() {
        // An address that is already inside passes through unchanged. A return address yields its
        // decoded a parameter only on the vuelta path and only when that parameter points inside.
        assertEquals("https://app.example/p", D.vueltaDeLaCuenta("https://app.example/p", h))
        assertEquals("https://app.example/p?q=1",
            D.vueltaDeLaCuenta("https://cuenta.example/vuelta?a=https%3A%2F%2Fapp.example%2Fp%3Fq%3D1", h))
        assertNull(D.vueltaDeLaCuenta("https://cuenta.example/vuelta?a=https%3A%2F%2Fotra.example%2F", h))
        assertNull(D.vueltaDeLaCuenta("https://cuenta.example/otra?a=https%3A%2F%2Fapp.example%2F", h))
    }

    @Test fun entrar() {
        val entrar = "https://cuenta.example/entrar?volver=https%3A%2F%2Fapp.example%2Fp%3Fq%3D1%23f"
        assertTrue(D.esEntrar(entrar))
        assertFalse(D.esEntrar("https://cuenta.example/salir"))
        assertFalse(D.esEntrar("https://app.example/entrar"))
        // The pase is appended to the query decoded from volver and placed before the fragment. A
        // volver that points to another host falls back to casa.
        assertEquals("https://app.example/p?q=1&pase=kp_1#f", D.destinoConPase(entrar, h, casa, "kp_1"))
        assertEquals("https://app.example/?pase=kp_1",
            D.destinoConPase("https://cuenta.example/entrar?volver=https%3A%2F%2Fmal.example%2F", h, casa, "kp_1"))
        assertEquals("https://cuenta.example/x?app=floro", D.paraLaPestana("https://cuenta.example/x", "floro"))
    }

    @Test fun familia() {
        // Sibling hosts map to a package only over https, and conEntrar appends entrar=1 after any
        // existing parameters.
        assertEquals("com.talritec.floro", D.paqueteDeLaCasa("https://floro.example/hoy"))
        assertNull(D.paqueteDeLaCasa("http://floro.example/"))
        assertEquals("https://floro.example/hoy?a=1&entrar=1", D.conEntrar("https://floro.example/hoy?a=1"))
        assertEquals("https://app.example/apps/com.talritec.floro", D.paginaParaBajar("com.talritec.floro"))
    }

    @Test fun play() {
        // The id is found wherever it sits among the parameters. A missing or empty id, or a
        // market address without //, gives null.
        assertEquals("a.b_c", D.paqueteDePlay("https://play.google.com/store/apps/details?hl=es&id=a.b_c"))
        assertEquals("a.b", D.paqueteDePlay("market://details?id=a.b"))
        assertNull(D.paqueteDePlay("https://play.google.com/store/apps/details"))
        assertNull(D.paqueteDePlay("market://details?id="))
        assertNull(D.paqueteDePlay("market:details?id=a.b"))
        assertEquals("market://details?id=a.b", D.fichaEnTienda("a.b"))
        assertEquals("https://play.google.com/store/apps/details?id=a.b", D.fichaEnWeb("a.b"))
    }
}

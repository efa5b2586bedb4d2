/*
 * Tests the update channel end to end. `publicar` writes a random package and a matching
 * `version.json` into a temporary folder, starts `Nube` on that folder, opens `MainActivity` and
 * waits until the update bar offers "0.14.0". The first test covers the install-permission round
 * trip and the installer intent. The second checks that a hash mismatch shows the failure text and
 * leaves no file behind. The third checks that "luego" hides the bar, also for a new activity;
 * `parar` stops the server after each test.
 */
package com.talritec.cascara

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.talritec.cascara.puro.Version
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.Nube
import java.io.File
import java.security.MessageDigest
import kotlin.random.Random

/** El canal ofrece la versión 160, la baja, la comprueba y la ofrece instalar. */
@RunWith(RobolectricTestRunner::class)
class ActualizarTest {
    @get:Rule val carpeta = TemporaryFolder()

    @After fun parar() = Nube.parar()

    /** Publica el paquete 160; su huella es la de [huellaDe] (la suya, si no se dice otra). */
    private fun publicar(huellaDe: ByteArray? = null): ActivityController<MainActivity> {
        // The 3000 random bytes must match the `peso` of 3000 written into the entry below.
        val apk = Random.nextBytes(3000)
        carpeta.newFile("floro-160.apk").writeBytes(apk)
        // Passing `huellaDe`, for example `byteArrayOf(1)`, hashes other bytes, so the published
        // `sha256` no longer matches the package.
        val sha = Version.huella(MessageDigest.getInstance("SHA-256").digest(huellaDe ?: apk))
        carpeta.newFile("version.json").writeText("""{"apps":{"floro":{"codigo":160,"nombre":"0.14.0",
            "url":"https://app.example/android/floro-160.apk","peso":3000,"sha256":"$sha"}}}""")
        Nube.arrancar(carpeta.root)
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        // `esperar` polls for at most 10 s, so a failed check leaves the bar hidden and the next
        // assertion fails.
        esperar { c.get().findViewById<View>(R.id.actualizar_barra).visibility == View.VISIBLE }
        assertTrue(texto(c.get()).contains("0.14.0"))
        return c
    }

    private fun texto(a: MainActivity) = a.findViewById<TextView>(R.id.actualizar_texto).text.toString()

    @Test
    fun pidePermisoBajaYAbreElInstalador() {
        val c = publicar()
        val a = c.get()
        shadowOf(a.packageManager).setCanRequestPackageInstalls(false)
        a.findViewById<View>(R.id.actualizar_boton).performClick()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).nextStartedActivity.action)
        // Vuelve con el permiso: baja solo.
        shadowOf(a.packageManager).setCanRequestPackageInstalls(true)
        // Cycling the lifecycle stands for returning from the settings screen; with the permission
        // granted, the download starts without another click.
        c.pause().stop().restart().start().resume()
        esperar { shadowOf(a).peekNextStartedActivity() != null }
        val instalar = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, instalar.action)
        assertEquals("content://com.talritec.floro.archivos/actualizar/floro-160.apk", instalar.dataString)
        assertEquals("application/vnd.android.package-archive", instalar.type)
    }

    @Test
    fun unaHuellaQueNoCuadraFallaYNoGuardaNada() {
        val a = publicar(huellaDe = byteArrayOf(1)).get()
        shadowOf(a.packageManager).setCanRequestPackageInstalls(true)
        a.findViewById<View>(R.id.actualizar_boton).performClick()
        esperar { texto(a) == a.getString(R.string.actualizar_fallo) }
        assertEquals(a.getString(R.string.actualizar_fallo), texto(a))
        // `list()` returns null when the folder does not exist, which also counts as zero files.
        assertEquals(0, File(a.cacheDir, "actualizar").list()?.size ?: 0)
    }

    @Test
    fun luegoLaCallaTambienAlVolverAEmpezar() {
        val a = publicar().get()
        a.findViewById<View>(R.id.actualizar_luego).performClick()
        assertEquals(View.GONE, a.findViewById<View>(R.id.actualizar_barra).visibility)
        // A fresh activity shows the choice is stored, not held in the first activity's memory.
        val otra = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, otra.findViewById<View>(R.id.actualizar_barra).visibility)
    }
}

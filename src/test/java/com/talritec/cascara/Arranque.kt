package com.talritec.cascara

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.HojaDeGoogle
import stubs.Nube
import java.io.File
import java.time.Duration

/**
 * El arranque de la app en su anfitrión (no es una prueba: queda fuera de `mvn test`).
 * `mvn -q test -Dtest=Arranque -Dsurefire.failIfNoSpecifiedTests=false`
 * Levanta los stand-ins de stubs/ (la cuenta y el canal, que sirve la carpeta -Dcanal=…), abre lo
 * que el lanzador abre según el manifiesto y cuenta lo que muestra la pantalla.
 */
@RunWith(RobolectricTestRunner::class)
class Arranque {
    @Test
    fun arrancar() {
        val ctx = RuntimeEnvironment.getApplication()
        Nube.arrancar(File(System.getProperty("canal") ?: "target/canal"))
        HojaDeGoogle.instalar(ctx)
        val lanzador = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
        val nombre = ctx.packageManager.resolveActivity(lanzador, 0)!!.activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val clase = Class.forName(nombre) as Class<AppCompatActivity>
        val a = Robolectric.buildActivity(clase, lanzador.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get()
        // El canal contesta en otro hilo: se le da un momento.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(50) }
        val ve = { id: Int -> if (a.findViewById<View>(id).visibility == View.VISIBLE) "se ve" else "no se ve" }
        val texto = { id: Int -> a.findViewById<TextView>(id).text }
        println("Actividad: $nombre")
        println("Dirección cargada: ${shadowOf(a.findViewById<WebView>(R.id.web)).lastLoadedUrl}")
        println("Cubierta: ${ve(R.id.cubierta)}")
        println("Sin conexión: ${ve(R.id.sin_conexion)}")
        println("Barra de actualizar: ${ve(R.id.actualizar_barra)} «${texto(R.id.actualizar_texto)}» " +
            "[${texto(R.id.actualizar_luego)}] [${texto(R.id.actualizar_boton)}]")
        Nube.parar()
    }
}

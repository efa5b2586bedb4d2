/*
 * Shows an update bar inside the activity. It fetches a small published description, lets Version
 * decide whether to offer it, downloads the package into the cache and hands it to the system
 * installer. Work moves through the Estado states, driven by alCrear, alVerse and alDestruir and
 * by the bar's two buttons. Network and file work run on plain threads that share the volatile
 * trabajando, cancelada and conexion fields. Their results reach the views and estado through
 * principal.post. alCrear must run first so the buttons exist and stale cache files are removed.
 */
package com.talritec.cascara

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.talritec.cascara.puro.Publicada
import com.talritec.cascara.puro.Version
import java.io.File
import java.net.URL
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection

// El canal paralelo de actualizacion. La ficha se lee con el mensaje
// "floro". Nada mas va en el canal: ni el telefono, ni la cuenta, ni
// quien eres. El paquete se baja a la cache, se comprueban su peso y
// su huella (si no cuadra no se abre) y luego se ofrece instalarlo.
class ActualizadorDelCanal(
    private val actividad: AppCompatActivity,
    private val ocupado: () -> Boolean,
) : Actualizacion {

    /**
     * OCULTA hides the bar, HAY offers the update, PERMISO waits for the install permission,
     * BAJANDO is downloading, LISTA has a verified file and FALLO allows a retry. alTocar and
     * ahoraNo branch on this value.
     */
    private enum class Estado { OCULTA, HAY, PERMISO, BAJANDO, LISTA, FALLO }

    /**
     * Stores the raw ficha text under publicada and the time of the last good check under ultima.
     * The declined codigo and its time go under callado and callado_cuando.
     */
    private val memoria = actividad.getSharedPreferences("actualizar", Context.MODE_PRIVATE)
    /**
     * Holds the floro-N.apk packages and the bajando.tmp partial file, and limpiar prunes it.
     */
    private val carpeta = File(actividad.cacheDir, "actualizar")
    private val principal = Handler(Looper.getMainLooper())

    private var barra: View? = null
    private var texto: TextView? = null
    private var boton: Button? = null
    private var luego: Button? = null

    private var estado = Estado.OCULTA
    private var publicada: Publicada? = null
    /**
     * Start time of the last network check made by this instance. It spaces attempts 10 minutes
     * apart even when the stored ultima says a check is due.
     */
    private var ultimoIntento = 0L
    /**
     * Shared by mirar and bajar so only one background job runs at a time. Each thread clears it
     * before posting its result.
     */
    @Volatile private var trabajando = false
    /**
     * Set by ahoraNo or alDestruir and read by the download loop on its own thread. bajar resets
     * it before each download.
     */
    @Volatile private var cancelada = false
    /**
     * Open download connection, kept so a cancel can disconnect it from another thread.
     */
    @Volatile private var conexion: HttpsURLConnection? = null
    /**
     * Every posted block checks this, because posts can still arrive after alDestruir.
     */
    private var destruido = false
    /**
     * Verified package given to instalar. It is set only after a download succeeds.
     */
    private var listo: File? = null

    override fun alCrear() {
        barra = actividad.findViewById(R.id.actualizar_barra)
        texto = actividad.findViewById(R.id.actualizar_texto)
        boton = actividad.findViewById(R.id.actualizar_boton)
        luego = actividad.findViewById(R.id.actualizar_luego)
        boton?.setOnClickListener { alTocar() }
        luego?.setOnClickListener { ahoraNo() }
        // Runs at creation, before any download can write into the folder.
        limpiar()
    }

    override fun alVerse(aLaVista: Boolean) {
        if (!aLaVista || destruido) return
        // Al volver con el permiso ya concedido, baja solo.
        if (estado == Estado.PERMISO && puedeInstalar()) {
            bajar()
            return
        }
        // A check is attempted only while the bar is hidden, so a shown offer or a running
        // download is left alone.
        if (estado == Estado.OCULTA) mirar()
    }

    override fun alDestruir() {
        destruido = true
        // A running download is cancelled like "later" does, so it lets go of the old screen.
        cancelada = true
        // Disconnecting on a new thread keeps the main thread from waiting on the connection.
        conexion?.let { c -> Thread { try { c.disconnect() } catch (_: Exception) {} }.start() }
        // Drops pending progress and result posts. Any that are posted later still stop on
        // destruido.
        principal.removeCallbacksAndMessages(null)
    }

    private fun mirar() {
        if (trabajando) return
        val ahora = System.currentTimeMillis()
        val guardada = Version.leer(memoria.getString("publicada", null), "floro")
        // While Version.tocaMirar says no check is due, no request is made and the stored ficha is
        // offered instead.
        if (!Version.tocaMirar(ahora, memoria.getLong("ultima", 0L))) {
            ofrecer(guardada)
            return
        }
        // Spaces network attempts: after a try at t, a call at t plus 300000 ms returns here and
        // one at t plus 600000 ms proceeds. A negative difference, from a clock set back, also
        // proceeds.
        if (ultimoIntento != 0L && ahora - ultimoIntento in 0 until 600_000) return
        ultimoIntento = ahora
        trabajando = true
        Thread {
            val fresca = try {
                val conn = URL("https://app.example/android/version.json")
                    .openConnection() as HttpsURLConnection
                conn.connectTimeout = 10_000
                conn.readTimeout = 10_000
                // A redirect yields a non-200 code, so it counts as no answer instead of being
                // followed.
                conn.instanceFollowRedirects = false
                conn.setRequestProperty("Accept", "application/json")
                try {
                    if (conn.responseCode == 200) {
                        conn.inputStream.bufferedReader().use { r ->
                            val sb = StringBuilder()
                            val pedazo = CharArray(4096)
                            var n: Int
                            while (r.read(pedazo).also { n = it } >= 0) {
                                sb.append(pedazo, 0, n)
                                // Reading stops once the text passes 20000 characters. takeIf then
                                // drops it, as it also drops an empty body.
                                if (sb.length > 20_000) break
                            }
                            sb.toString().takeIf { it.length in 1..20_000 }
                        }
                    } else {
                        null
                    }
                } finally {
                    conn.disconnect()
                }
            } catch (_: Exception) {
                null
            }
            // Cleared before the post, so a click handled after the result can start bajar.
            trabajando = false
            principal.post {
                if (destruido || fresca == null) return@post
                if (!Version.esFicha(fresca)) return@post // basura no toca nada y no marca ultima
                // Only a ficha that Version.esFicha accepts is stored, together with the time that
                // tocaMirar reads on later calls.
                memoria.edit().putLong("ultima", System.currentTimeMillis()).putString("publicada", fresca).apply()
                ofrecer(Version.leer(fresca, "floro"))
            }
        }.start()
    }

    private fun ofrecer(publicada: Publicada?) {
        // Runs only from OCULTA, so a later check never replaces a bar that is already shown.
        if (destruido || estado != Estado.OCULTA || publicada == null) return
        if (!Version.hayNueva(BuildConfig.VERSION_CODE, publicada)) return
        // The declined codigo and its time are passed along so an earlier "later" can keep the bar
        // quiet, as Version.seAvisa decides.
        if (!Version.seAvisa(publicada, memoria.getInt("callado", 0), memoria.getLong("callado_cuando", 0L), System.currentTimeMillis())) return
        this.publicada = publicada
        poner(Estado.HAY)
    }

    private fun alTocar() {
        when (estado) {
            Estado.LISTA -> instalar()
            Estado.PERMISO, Estado.FALLO, Estado.HAY ->
                if (puedeInstalar()) {
                    bajar()
                } else {
                    // PERMISO is set before the settings screen opens, so alVerse downloads on
                    // return once the permission is granted.
                    poner(Estado.PERMISO)
                    try {
                        actividad.startActivity(
                            Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:${actividad.packageName}"),
                            ),
                        )
                    } catch (_: Exception) {
                        bajar() // sin la pantalla de ajustes se baja igual
                    }
                }
            Estado.BAJANDO, Estado.OCULTA -> {}
        }
    }

    private fun ahoraNo() {
        // While downloading, the later button acts as cancel, as poner labels it. Otherwise it
        // records a dismissal.
        if (estado == Estado.BAJANDO) {
            cancelada = true
            conexion?.let { c -> Thread { try { c.disconnect() } catch (_: Exception) {} }.start() }
            poner(Estado.HAY) // al borrar el archivo no queda nada medio bajado
        } else {
            publicada?.let {
                // Stores the declined codigo and when it was declined, which ofrecer reads back
                // through Version.seAvisa.
                memoria.edit().putInt("callado", it.codigo).putLong("callado_cuando", System.currentTimeMillis()).apply()
            }
            poner(Estado.OCULTA)
        }
    }

    /**
     * Any exception counts as not allowed, which sends alTocar to the settings screen.
     */
    private fun puedeInstalar(): Boolean = try {
        actividad.packageManager.canRequestPackageInstalls()
    } catch (_: Exception) {
        false
    }

    private fun bajar() {
        // Nothing starts without an offered publicada or while another job runs.
        val p = publicada ?: return
        if (trabajando) return
        // The file is named by codigo so a file left from an earlier session can be reused and
        // limpiar can tell which files to keep.
        val archivo = File(carpeta, "floro-${p.codigo}.apk")
        trabajando = true
        cancelada = false
        poner(Estado.BAJANDO)
        pintarAvance(0)
        Thread {
            // One shared partial file is enough because trabajando allows one download at a time.
            val temporal = File(carpeta, "bajando.tmp")
            var ok = false
            try {
                carpeta.mkdirs()
                // A file already present is reused only when both its length and its SHA-256 match
                // the ficha.
                if (archivo.isFile && archivo.length() == p.peso && huellaDe(archivo) == p.sha256) {
                    ok = true // ya estaba bajado y sano
                } else {
                    archivo.delete() // algo incompleto no se confia
                    val conn = URL(p.url).openConnection() as HttpsURLConnection
                    conn.connectTimeout = 15_000
                    conn.readTimeout = 30_000
                    conn.instanceFollowRedirects = false
                    conexion = conn
                    try {
                        if (conn.responseCode == 200) {
                            val digest = MessageDigest.getInstance("SHA-256")
                            val cupo = p.peso
                            var leido = 0L
                            var ultimo = -1
                            conn.inputStream.use { entra ->
                                temporal.outputStream().use { sale ->
                                    val b = ByteArray(65536)
                                    var n: Int
                                    while (entra.read(b).also { n = it } >= 0) {
                                        if (cancelada) throw IllegalStateException("cancelada")
                                        leido += n
                                        // The declared peso caps the stream. With peso 1000, a
                                        // 1200-byte body fails at the read that passes 1000, and a
                                        // 900-byte body ends the loop but fails the equality
                                        // below.
                                        if (leido > cupo) throw IllegalStateException("pesa más de lo que dijo la Nube")
                                        sale.write(b, 0, n)
                                        digest.update(b, 0, n)
                                        val pc = Version.porciento(leido, cupo)
                                        // Progress is posted only when the whole percentage
                                        // changes, not on each 64 KiB block.
                                        if (pc != ultimo) {
                                            ultimo = pc
                                            // The estado check keeps a late progress post from
                                            // overwriting the bar after a cancel.
                                            principal.post { if (!destruido && estado == Estado.BAJANDO) pintarAvance(pc) }
                                        }
                                    }
                                }
                            }
                            // Si no cuadra NO se abre nada: se borra el pedazo.
                            ok = leido == cupo && Version.huella(digest.digest()) == p.sha256
                            if (ok) {
                                // The verified temp file is renamed onto the final name, so
                                // floro-N.apk appears only after it has passed both checks.
                                archivo.delete()
                                ok = temporal.renameTo(archivo)
                            }
                        }
                    } finally {
                        conexion = null
                        conn.disconnect()
                    }
                }
            } catch (_: Exception) {
                ok = false
            }
            // A failure, cancel or mismatch leaves no partial file behind.
            if (!ok) temporal.delete()
            trabajando = false
            principal.post {
                if (destruido) return@post
                // ok is checked first, so a cancel that arrives after the file was verified still
                // ends in LISTA.
                when {
                    ok -> {
                        listo = archivo
                        poner(Estado.LISTA)
                        instalar()
                    }
                    // A cancel restores HAY only while still BAJANDO, so a bar the user has
                    // already hidden stays hidden.
                    cancelada -> if (estado == Estado.BAJANDO) poner(Estado.HAY)
                    else -> poner(Estado.FALLO)
                }
            }
        }.start()
    }

    // Si el archivo falta o la app esta ocupada se avisa en la barra
    // en vez de abrir el instalador.
    private fun instalar() {
        val a = listo
        if (a == null || !a.isFile) {
            poner(Estado.FALLO)
            return
        }
        // While ocupado reports true, estado stays LISTA and the button can be pressed again
        // later.
        if (ocupado()) {
            texto?.setText(R.string.actualizar_ocupado)
            return
        }
        try {
            // The authority must match a FileProvider declared for this package with a path
            // covering this cache folder. Otherwise the exception ends in FALLO.
            val uri = FileProvider.getUriForFile(actividad, "${actividad.packageName}.archivos", a)
            actividad.startActivity(
                Intent(Intent.ACTION_VIEW).run {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    // The read grant lets the installer open the content URI, and NEW_TASK starts
                    // it as its own task.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                },
            )
        } catch (_: Exception) {
            poner(Estado.FALLO)
        }
    }

    private fun huellaDe(archivo: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Reads in 64 KiB blocks and formats through Version.huella, as the download does, so both
        // produce matching text for the same bytes.
        archivo.inputStream().use { entra -> val b = ByteArray(65536); var n: Int; while (entra.read(b).also { n = it } >= 0) digest.update(b, 0, n) }
        return Version.huella(digest.digest())
    }

    private fun limpiar() {
        // Borra todo lo que no sea un paquete mas nuevo que esta version.
        try {
            (carpeta.listFiles() ?: emptyArray()).forEach {
                val yo = it.name.removePrefix("floro-").removeSuffix(".apk").toIntOrNull()
                // Only files named floro-N.apk with N above VERSION_CODE are kept, the same code
                // hayNueva compares. For example, at 154 floro-160.apk stays, while floro-154.apk
                // and a leftover bajando.tmp are deleted.
                if (!it.name.startsWith("floro-") || yo == null || yo <= BuildConfig.VERSION_CODE) it.delete()
            }
        } catch (_: Exception) {}
    }

    private fun pintarAvance(pc: Int) {
        texto?.text = actividad.getString(R.string.actualizar_bajando, pc)
    }

    private fun poner(nuevo: Estado) {
        estado = nuevo
        // OCULTA changes only visibility, so the texts keep their last values while the bar is
        // hidden.
        barra?.visibility = if (nuevo == Estado.OCULTA) View.GONE else View.VISIBLE
        when (nuevo) {
            Estado.HAY -> {
                texto?.text = actividad.getString(R.string.actualizar_hay, actividad.getString(R.string.app_name), publicada?.nombre ?: "")
                boton?.setText(R.string.actualizar)
            }
            Estado.PERMISO -> {
                texto?.setText(R.string.actualizar_permiso)
                boton?.setText(R.string.actualizar_seguir)
            }
            Estado.FALLO -> {
                texto?.setText(R.string.actualizar_fallo)
                boton?.setText(R.string.reintentar)
            }
            Estado.LISTA -> {
                texto?.setText(R.string.actualizar_lista)
                boton?.setText(R.string.actualizar_instalar)
            }
            Estado.BAJANDO -> {
                boton?.setText(R.string.actualizar) // el porcentaje lo pinta el avance
            }
            Estado.OCULTA -> {} // la oculta no se ve
        }
        // The main button is disabled only while downloading, and the later button then reads as
        // cancel, matching ahoraNo.
        boton?.isEnabled = nuevo != Estado.BAJANDO
        luego?.setText(if (nuevo == Estado.BAJANDO) R.string.actualizar_cancelar else R.string.actualizar_luego)
    }
}

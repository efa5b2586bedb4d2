package com.talritec.cascara

import android.app.Activity
import android.content.Context
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.talritec.cascara.puro.EsperaVisible
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Entrar con la cuenta de Google desde la app, con la hoja nativa de Google.
 *
 * La ceremonia, breve:
 *  1) Pedir al servidor un `nonce` para la app.
 *  2) Preguntarle al CredentialManager por un id_token de Google atado a ese
 *     nonce; el usuario elige la cuenta en la hoja nativa.
 *  3) Entregarle el id_token al servidor (/v1/cuenta/google/app), que devuelve
 *     un pase kp_….
 */
class EntrarConGoogle(private val actividad: Activity) {

    private val credenciales = CredentialManager.create(actividad)
    /**
     * A single worker thread runs the nonce request and the token delivery off the main thread,
     * one at a time.
     */
    internal val red: ExecutorService = Executors.newSingleThreadExecutor()

    // Un reloj para la ceremonia: si no vuelve a tiempo, nos rendimos. El tiempo
    // se detiene mientras la app está en pausa.
    private val espera = EsperaVisible()
    private val mano = Handler(Looper.getMainLooper())
    private var rendirse: (() -> Unit)? = null
    private var cancelar: CancellationSignal? = null
    private val reloj = Runnable {
        // This runs on the main looper. It gives up only while a ceremony is running and the wait
        // has run out. Otherwise it re-arms for the time still left, for example after a pause
        // pushed the deadline back.
        if (ocupado && espera.vencida(System.currentTimeMillis())) {
            rendirse?.invoke()
        } else {
            armar()
        }
    }

    private fun armar() {
        // Removing the callback first leaves at most one pending tick. When `restante` returns
        // null, nothing is scheduled.
        mano.removeCallbacks(reloj)
        val r = espera.restante(System.currentTimeMillis())
        if (r != null) mano.postDelayed(reloj, r)
    }

    fun ocupada(): Boolean = ocupado
    private var ocupado = false

    fun pausar() {
        // While paused the tick is stopped, so background time doesn't count toward the deadline.
        // When idle this does nothing.
        if (ocupado) {
            espera.pausar()
            mano.removeCallbacks(reloj)
        }
    }

    fun reanudar() {
        if (ocupado) {
            espera.reanudar(System.currentTimeMillis())
            armar()
        }
    }

    /** Empieza la ceremonia. `alTerminar` vuelve en el hilo principal con el pase
     *  (kp_…) si todo salió bien, o con null si no. */
    fun intentar(alTerminar: (pase: String?) -> Unit) {
        // A second call during a running ceremony is ignored, and its `alTerminar` is never
        // called.
        if (ocupado) return
        ocupado = true
        // Un solo cierre, venga por donde venga: no habla dos veces ni olvida
        // soltar el cerrojo.
        var redimido = false
        // `fin` can be reached from the worker thread, the timer or the credential callback.
        // Hopping to the UI thread makes the `redimido` check-and-set single-threaded, so only the
        // first result reaches `alTerminar`.
        val fin: (String?) -> Unit = { pase ->
            actividad.runOnUiThread {
                if (!redimido) {
                    redimido = true
                    ocupado = false
                    mano.removeCallbacks(reloj)
                    rendirse = null
                    cancelar = null
                    alTerminar(pase)
                }
            }
        }
        // Si no volvió a tiempo, cancelamos la petición y soltamos el cerrojo.
        rendirse = {
            try {
                // `cancel` may throw. The exception is swallowed so `fin(null)` still runs.
                cancelar?.cancel()
            } catch (_: Exception) {
            }
            fin(null)
        }
        // The clock starts before the nonce request, so the network step counts toward the
        // deadline.
        espera.empezar(System.currentTimeMillis())
        armar()

        red.execute {
            val nonce = try {
                pedir("/v1/cuenta/google/app/nonce", JSONObject().put("app", "floro"))?.optString("nonce")
            } catch (_: Exception) {
                null
            }
            // A missing or empty nonce (a network error, a non-ok reply, or no "nonce" field) ends
            // with null without showing the sheet.
            if (nonce.isNullOrEmpty()) {
                fin(null); return@execute
            }
            // El CredentialManager se llama desde el hilo principal, sin filtro
            // de cuentas autorizadas.
            actividad.runOnUiThread { preguntar(nonce, autoSolo = false, fin) }
        }
    }

    /** Un paso de la hojita de Google.
     *
     *  Con `autoSolo` solo se ofrecen las cuentas ya autorizadas. Si no hay
     *  ninguna (`NoCredentialException`), se reintenta sin filtro, que es la
     *  hojita completa. Con el id_token obtenido se pide el pase al servidor. */
    private fun preguntar(nonce: String, autoSolo: Boolean, fin: (String?) -> Unit) {
        val opcion = GetGoogleIdOption.Builder()
            .setServerClientId(
                BuildConfig.GOOGLE_WEB,
            )
            .setFilterByAuthorizedAccounts(autoSolo)
            .setAutoSelectEnabled(autoSolo)
            .setNonce(nonce)
            .build()
        val pedido = GetCredentialRequest.Builder().addCredentialOption(opcion).build()
        // La ficha para cancelar la petición si nos rendimos.
        val abortar = CancellationSignal()
        // Kept so `rendirse` cancels whichever request is current, including the retry.
        cancelar = abortar
        credenciales.getCredentialAsync(
            actividad,
            pedido,
            abortar,
            ContextCompat.getMainExecutor(actividad),
            object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                override fun onResult(result: GetCredentialResponse) {
                    val cred = result.credential
                    // Only a Google ID token credential is accepted. Any other type, or data that
                    // fails to parse, gives null.
                    val token =
                        if (cred is CustomCredential &&
                            cred.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                        ) {
                            try {
                                GoogleIdTokenCredential.createFrom(cred.data).idToken
                            } catch (_: Exception) {
                                null
                            }
                        } else {
                            null
                        }
                    if (token == null) {
                        fin(null)
                        return
                    }
                    red.execute {
                        val entrega = try {
                            pedir("/v1/cuenta/google/app", JSONObject().put("app", "floro").put("id_token", token))
                        } catch (_: Exception) {
                            null
                        }
                        // Only a pase starting with "kp_" counts. An absent field gives "", which
                        // fails the check.
                        val pase = entrega
                            ?.optString("pase")
                            ?.takeIf { it.startsWith("kp_") }
                        fin(pase)
                    }
                }

                override fun onError(e: GetCredentialException) {
                    // Sin ninguna cuenta autorizada: mostramos la hoja completa.
                    if (autoSolo && e is NoCredentialException) {
                        // The retry reuses the same nonce and `fin`, so the deadline and the
                        // single close still apply.
                        preguntar(nonce, autoSolo = false, fin)
                    } else {
                        // Cancelación u otro error: no hay pase.
                        fin(null)
                    }
                }
            },
        )
    }

    /**
     * Returns the body only when it carries "ok": true, otherwise null. Network and JSON errors
     * propagate to the callers, which catch them.
     */
    private fun pedir(ruta: String, cuerpo: JSONObject): JSONObject? {
        val c = URL("https://cuenta.example$ruta").openConnection() as HttpURLConnection
        return try {
            c.apply {
                requestMethod = "POST"
                // 4 s for connecting and 4 s for reading.
                connectTimeout = 4000
                readTimeout = 4000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            c.outputStream.use { it.write(cuerpo.toString().toByteArray(Charsets.UTF_8)) }
            // A non-2xx reply is read from the error stream so its JSON can still be parsed. If
            // there is no error stream, the result is null.
            val entrada = if (c.responseCode in 200..299) c.inputStream else c.errorStream ?: return null
            val crudo = BufferedReader(InputStreamReader(entrada, Charsets.UTF_8)).use { it.readText() }
            val j = JSONObject(crudo)
            if (j.optBoolean("ok")) j else null
        } finally {
            // Disconnects on every path, including thrown errors.
            c.disconnect()
        }
    }

    companion object {
        /** Olvida el estado de credenciales de la app en el teléfono. Al llamar
         *  de nuevo a entrar, Google vuelve a pedir elegir la cuenta. */
        fun olvidar(ctx: Context) {
            // Errors, whether thrown or reported to the callback, are ignored, so forgetting is
            // best effort.
            try {
                CredentialManager.create(ctx).clearCredentialStateAsync(
                    ClearCredentialStateRequest(),
                    null,
                    ContextCompat.getMainExecutor(ctx),
                    object : CredentialManagerCallback<Void?, ClearCredentialException> {
                        override fun onResult(result: Void?) {}
                        override fun onError(e: ClearCredentialException) {}
                    },
                )
            } catch (_: Exception) {
            }
        }
    }
}

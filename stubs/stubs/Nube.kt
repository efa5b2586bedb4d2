// Stand-in: reemplaza a los servidores de verdad: el de la cuenta (https://cuenta.example, el
// nonce y el canje del id_token de Google por un pase) y el canal (https://app.example/android/…).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.security.Security
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Un HttpsServer del JDK en 127.0.0.1:443 (el archivo hosts manda ahí a los dos nombres) con el
 * certificado de llaves.p12. Según el Host: la cuenta da nonces y canjea por un pase el token de
 * [HojaDeGoogle] (base64 de `{"nonce","sub"}`) si trae un nonce que dio ella, una sola vez; el
 * canal sirve los archivos de [carpeta] bajo /android/ y da 404 a lo que falta.
 */
object Nube {
    private var servidor: HttpsServer? = null
    private val azar = SecureRandom()
    /** Los nonces dados y aún no usados, con su app. */
    private val nonces = ConcurrentHashMap<String, String>()
    @Volatile private var carpeta: File? = null

    /** Arranca (si no está corriendo) y sirve [carpeta] en el canal. */
    @Synchronized fun arrancar(carpeta: File?) {
        this.carpeta = carpeta
        if (servidor != null) return
        val clave = "cascara".toCharArray()
        val llaves = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { llaves.load(it, clave) }
        // El TLS del JDK arma sus curvas una vez por JVM, en el primer uso, y no puede hacerlo con
        // el Conscrypt que Robolectric pone primero: ese primer uso se hace sin él.
        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(llaves, clave) }
        val tls = SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, null, null) }
        val conscrypt = Security.getProvider("Conscrypt")?.also { Security.removeProvider(it.name) }
        try { tls.createSSLEngine() } finally { conscrypt?.let { Security.insertProviderAt(it, 1) } }
        servidor = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { e -> e.use { atender(it) } }
            start()
        }
    }

    @Synchronized fun parar() {
        servidor?.stop(0)
        servidor = null
        nonces.clear()
    }

    private fun atender(e: HttpExchange) {
        val host = e.requestHeaders.getFirst("Host")?.substringBefore(':')
        val ruta = e.requestURI.path
        val cuerpo = { JSONObject(e.requestBody.readBytes().toString(Charsets.UTF_8)) }
        when {
            host == "cuenta.example" && ruta == "/v1/cuenta/google/app/nonce" -> {
                val nonce = azarHex()
                nonces[nonce] = cuerpo().getString("app")
                responder(e, 200, JSONObject().put("ok", true).put("nonce", nonce).toString().toByteArray())
            }
            host == "cuenta.example" && ruta == "/v1/cuenta/google/app" -> {
                val pedido = cuerpo()
                val ok = try {
                    val token = JSONObject(String(Base64.getUrlDecoder().decode(pedido.getString("id_token"))))
                    nonces.remove(token.getString("nonce"), pedido.getString("app"))
                } catch (_: Exception) {
                    false
                }
                val r = JSONObject().put("ok", ok)
                if (ok) r.put("pase", "kp_" + azarHex())
                responder(e, if (ok) 200 else 401, r.toString().toByteArray())
            }
            host == "app.example" && ruta.startsWith("/android/") -> {
                val f = carpeta?.let { File(it, ruta.removePrefix("/android/")) }
                if (f != null && f.isFile) responder(e, 200, f.readBytes()) else responder(e, 404, ByteArray(0))
            }
            else -> responder(e, 404, ByteArray(0))
        }
    }

    private fun responder(e: HttpExchange, codigo: Int, datos: ByteArray) {
        e.sendResponseHeaders(codigo, if (datos.isEmpty()) -1 else datos.size.toLong())
        if (datos.isNotEmpty()) e.responseBody.write(datos)
    }

    private fun azarHex() = ByteArray(16).also { azar.nextBytes(it) }.joinToString("") { "%02x".format(it) }
}

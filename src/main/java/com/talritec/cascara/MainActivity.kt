/*
 * Hosts a single WebView that loads the address taken from the launching intent, sends every
 * main-frame navigation to a handler chosen by Direcciones.destino, and follows the page lifecycle
 * to show or hide the offline panel and the cover. The flavor extras and the bridges are built in
 * onCreate after the WebView is configured, and the clients are attached only after that, because
 * client callbacks call paginaEmpezo, which reaches every bridge. File picks and microphone
 * requests from the page wait in fields until the activity-result launchers answer them. The
 * companion keeps the live instance so code outside the activity can run script in the page.
 */
package com.talritec.cascara

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.webkit.PermissionRequest
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import com.talritec.cascara.puro.Destino
import com.talritec.cascara.puro.Direcciones
import org.json.JSONObject

/**
 * La caja que pone la web en la pantalla del celular. Lee a donde
 * hay que ir, muestra la pagina con el color del sabor, guarda lo
 * que se baja, conecta la web con el celular por los puentes y mete
 * entrar-con-Google en su lugar.
 */
class MainActivity : AppCompatActivity() {

    /**
     * The only WebView; downloads, extras and every bridge receive this instance, so it must be
     * assigned before configurarWeb and the constructors in onCreate run.
     */
    private lateinit var web: WebView
    /**
     * Besides signalling a failed load, its visibility decides the back gesture: while it is
     * visible, back never walks the web history.
     */
    private lateinit var sinConexion: View
    private lateinit var reintentar: Button
    /**
     * Shown by ponerCubierta and faded out by quitarCubierta, which refuses to hide it while a
     * Google sign-in is running.
     */
    private lateinit var cubierta: View
    private lateinit var cubiertaTexto: View
    private lateinit var google: EntrarConGoogle
    private lateinit var descargas: Descargas

    /** Lo propio del sabor: sigue las paginas e intercepta pedidos. */
    private lateinit var extras: Extras

    /** Puente de la huella. */
    private lateinit var huella: PuenteHuella

    /** Puente con el widget del escritorio. */
    private lateinit var widget: PuenteWidget

    /** Puente de la voz. */
    private lateinit var voz: PuenteVoz

    /** Los toquecitos de vibracion. */
    private lateinit var tacto: PuenteTacto

    /** El que busca y avisa las versiones nuevas. */
    private lateinit var actualizador: Actualizacion

    /** URL que quedo trabada, para reintentarla. */
    private var urlFallida: String? = null

    /**
     * Set only by a main-frame error and cleared before each deliberate reload; while true,
     * onPageFinished leaves the offline panel up and onNewIntent skips the in-page navigation
     * attempt.
     */
    private var hayError = false

    /** La web esperando los archivos elegidos. */
    private var esperaArchivos: ValueCallback<Array<Uri>>? = null

    /** La web pidio el microfono y la app aun no tenia el permiso. */
    private var esperaMicro: PermissionRequest? = null

    // ── Ciclo de vida ──

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // La app va hasta el borde; ajustarBordes pone el relleno
        // y el color de los iconos de las barras.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // The layout must be inflated before the findViewById calls below, or they return null.
        setContentView(R.layout.activity_main)

        val raiz = findViewById<View>(R.id.raiz)
        web = findViewById(R.id.web)
        sinConexion = findViewById(R.id.sin_conexion)
        reintentar = findViewById(R.id.reintentar)
        cubierta = findViewById(R.id.cubierta)
        cubiertaTexto = findViewById(R.id.cubierta_texto)

        // Installed before the first layout pass so the root gets its padding on the first frame.
        ajustarBordes(raiz)
        // Antes de que exista la primera pagina, el fondo de la
        // caja es el mismo color del sabor.
        web.setBackgroundColor(ContextCompat.getColor(this, R.color.fondo))

        // La cubierta se quita sola a los ocho segundos aunque la
        // pagina no avise: nunca queda tapada la pantalla.
        google = EntrarConGoogle(this)
        // This timer posts a lambda, not quitarTarde, so ponerCubierta's removeCallbacks never
        // cancels it; because quitarCubierta returns early while google.ocupada(), it only hides
        // the cover if no sign-in is running at that moment.
        cubierta.postDelayed({ quitarCubierta() }, 8000)

        // Sin agujero abierto al inspector de Chrome.
        WebView.setWebContentsDebuggingEnabled(false)

        // Set before the bridges exist so contarMarcasALaWeb can reach this instance; onDestroy
        // clears it only if it still points here.
        vida = this
        // Settings are applied before any bridge is attached and before the first loadUrl.
        configurarWeb()
        descargas = Descargas(this, web)
        descargas.conectar()
        // extras must exist before ponerClientes, because both the page client and the
        // service-worker client call extras.interceptar.
        extras = ExtrasDelSabor(this, web)
        extras.alCrear()
        huella = PuenteHuella(this, web)
        huella.conectar()
        widget = PuenteWidget(this, web)
        widget.conectar()
        voz = PuenteVoz(this, web)
        voz.conectar()
        tacto = PuenteTacto(this, web)
        tacto.conectar()
        // The update checker gets a lambda so it can ask extras, at the time it needs to, whether
        // the page is busy.
        actualizador = ActualizadorDelCanal(this) { extras.ocupado() }
        actualizador.alCrear()
        // Attached last, since onPageStarted and shouldOverrideUrlLoading call paginaEmpezo, which
        // needs every bridge already built.
        ponerClientes()

        reintentar.setOnClickListener {
            hayError = false
            // Disabled until onPageFinished or onReceivedError enables it again, so repeated taps
            // cannot queue several loads.
            reintentar.isEnabled = false
            // With no failed address recorded, the retry goes to the home address.
            val url = urlFallida ?: LA_CASA
            paginaEmpezo(url)
            web.loadUrl(url)
        }

        // El gesto de atras: primero la web, despues la app.
        onBackPressedDispatcher.addCallback(this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (sinConexion.visibility != View.VISIBLE) {
                        if (web.canGoBack()) { web.goBack(); return }
                    }
                    // Moves the task to the background instead of finishing, so the activity and
                    // its page stay alive.
                    moveTaskToBack(true)
                }
            })

        // Si hay estado guardado, la web vuelve a donde estaba
        // sin cargar de nuevo.
        if (savedInstanceState != null && web.restoreState(savedInstanceState) != null) {
            // Returning here also skips the intent's address, so a restored activity keeps its
            // saved page.
            return
        }
        val url = direccionDe(intent)
        // The bridges hear the address before the load begins; onPageStarted will tell them again
        // once the WebView starts it.
        paginaEmpezo(url)
        web.loadUrl(url)
    }

    /**
     * Spreads one address to extras and the four bridges; it runs before each explicit loadUrl,
     * for DENTRO navigations and from onPageStarted, so a bridge can get the same address twice.
     * Descargas is not told here; it only gets alTerminarPagina.
     */
    private fun paginaEmpezo(url: String) {
        extras.paginaEmpezo(url)
        huella.paginaEmpezo(url)
        widget.paginaEmpezo(url)
        voz.paginaEmpezo(url)
        tacto.paginaEmpezo(url)
    }

    /** Llega un compartir o un link con la caja ya corriendo. Si es
     *  la misma web ya abierta, primero se le pide a la pagina que
     *  navegue ella; si no puede, se carga la direccion. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see this one.
        setIntent(intent)
        // Any other action leaves the current page untouched.
        if (intent.action != Intent.ACTION_SEND && intent.action != Intent.ACTION_VIEW) return

        val url = direccionDe(intent)
        val actual = web.url ?: ""
        // The in-page attempt only happens for an opened link, with no error showing, when both
        // the current page and the new address are on HOST.
        if (intent.action == Intent.ACTION_VIEW && !hayError
            && Direcciones.host(actual) == HOST
            && Direcciones.host(url) == HOST) {
            // quote turns the address into a quoted, escaped JavaScript string literal before it
            // is spliced into the script.
            val literal = JSONObject.quote(url)
            // The script yields true only if window.KreskoIr exists and returns a truthy value,
            // and false if it throws; evaluateJavascript passes the JSON text of the result, so
            // anything other than the text "true", such as "false" or "null", leads to a full
            // load.
            web.evaluateJavascript(
                "(function(){try{return !!(window.KreskoIr&&window.KreskoIr($literal))}catch(e){return false}})()"
            ) { resultado ->
                if (resultado != "true") {
                    hayError = false
                    paginaEmpezo(url)
                    web.loadUrl(url)
                }
            }
            // The full load below must not run while the asynchronous check is still pending.
            return
        }
        hayError = false
        paginaEmpezo(url)
        web.loadUrl(url)
    }

    /**
     * Extras and the update checker learn that the screen is visible in onStart and hidden in
     * onStop; google is paused before super.onPause and resumed after super.onResume.
     */
    override fun onStart() { super.onStart(); extras.alVerse(true); actualizador.alVerse(true) }
    override fun onResume() { super.onResume(); google.reanudar() }
    override fun onPause() { google.pausar(); super.onPause() }
    override fun onStop() { extras.alVerse(false); actualizador.alVerse(false); super.onStop() }

    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        // Writes the WebView history into the bundle that restoreState reads in onCreate.
        web.saveState(out)
    }

    override fun onDestroy() {
        // Si la web espera por archivos y la caja muere,
        // que reciba null y deje de esperar.
        esperaArchivos?.onReceiveValue(null); esperaArchivos = null
        // A pending microphone request is denied so the page does not wait forever.
        esperaMicro?.deny(); esperaMicro = null
        extras.alDestruir()
        huella.alDestruir()
        voz.alDestruir()
        actualizador.alDestruir()
        // Only the instance that is still registered clears the static reference and the
        // process-wide service-worker client, which calls into this instance's extras.
        if (vida === this) {
            vida = null
            ServiceWorkerController.getInstance().setServiceWorkerClient(null)
        }
        // La web sale de la vista antes de destruirla.
        (web.parent as? ViewGroup)?.removeView(web)
        web.destroy()
        super.onDestroy()
    }

    // ── Las entradas ──

    /** A donde la instruccion manda la caja: un compartir trae
     *  texto, un abrir trae link; si no trae nada se va a la casa. */
    private fun direccionDe(intent: Intent?): String {
        // A null intent goes to the home address.
        val i = intent ?: return LA_CASA
        // Only text shares are read; any other share falls through to the home address.
        if (i.action == Intent.ACTION_SEND && i.type?.startsWith("text/") == true) {
            val texto = i.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()
            // The subject is preferred, and the title is used only when there is no subject.
            val titulo = i.getStringExtra(Intent.EXTRA_SUBJECT) ?: i.getStringExtra(Intent.EXTRA_TITLE)
            return Direcciones.compartir(LA_CASA, titulo, texto) ?: LA_CASA
        }
        // Un link abierto: la vuelta de la cuenta dice a donde ir.
        if (i.action == Intent.ACTION_VIEW) {
            // When vueltaDeLaCuenta returns null, the address falls through to home.
            i.dataString?.let { Direcciones.vueltaDeLaCuenta(it, HOST) }?.let { return it }
        }
        return LA_CASA
    }

    // ── Pantalla y web ──

    /**
     * La app se dibuja hasta el borde: el relleno de la raiz deja
     * libres las barras del sistema, el recorte de la pantalla y el
     * teclado, y los iconos de las barras van claros u oscuros segun
     * el modo noche.
     */
    private fun ajustarBordes(raiz: View) {
        // The root is padded by the union of system bars, display cutout and keyboard insets,
        // taking the largest per side, so a 48 px navigation bar with a 300 px keyboard open gives
        // a bottom padding of 300. Returning CONSUMED keeps child views from applying the same
        // insets again.
        ViewCompat.setOnApplyWindowInsetsListener(raiz) { vista, bordes ->
            val b = bordes.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                WindowInsetsCompat.Type.displayCutout() or
                WindowInsetsCompat.Type.ime(),
            )
            vista.updatePadding(left = b.left, top = b.top, right = b.right, bottom = b.bottom)
            WindowInsetsCompat.CONSUMED
        }
        // Masks the night bits of uiMode; light bar appearance, meaning dark icons, is used only
        // when night mode is off.
        val oscuro = resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        WindowCompat.getInsetsController(window, raiz)?.apply {
            isAppearanceLightStatusBars = !oscuro
            isAppearanceLightNavigationBars = !oscuro
        }
    }

    private fun configurarWeb() {
        web.settings.apply {
            // Script and DOM storage are on; file and content access, mixed content, pop-up
            // windows and geolocation are off, so a target=_blank link loads in this same view.
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = false
            setGeolocationEnabled(false)
            // Marcas de la app al final del agente.
            userAgentString = "$userAgentString KreskoApp/1 KreskoDe/floro"
        }

        // Cookies propias si, de terceros no.
        val cookies = CookieManager.getInstance()
        cookies.setAcceptCookie(true)
        // Third-party cookies are refused per WebView, so the setting is applied to this instance.
        cookies.setAcceptThirdPartyCookies(web, false)

        // Service-worker fetches use their own settings object, so the same file and content
        // restrictions are repeated here.
        ServiceWorkerController.getInstance().serviceWorkerWebSettings.apply {
            allowFileAccess = false
            allowContentAccess = false
        }
    }

    private fun ponerClientes() {
        web.webViewClient = object : WebViewClient() {

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean {
                if (!request.isForMainFrame) return false  // los marcos internos siguen solos
                val url = request.url.toString()
                // Each main-frame address is sorted by Direcciones.destino and handled in its own
                // branch.
                when (Direcciones.destino(url, HOST)) {
                    // Only DENTRO returns false and lets the WebView load the page itself.
                    Destino.DENTRO -> { paginaEmpezo(url); return false }
                    // De la familia: en su app, o a bajarla.
                    Destino.HERMANA -> abrirHermana(url)
                    // La cuenta: entrar con Google o una pestana.
                    Destino.CUENTA -> abrirCuenta(url)
                    // Un link de Play: a la ficha en la tienda.
                    Destino.PLAY -> abrirPlay(url)
                    Destino.FUERA -> abrirFuera(url)
                    // NADA cancels the navigation and opens nothing.
                    Destino.NADA -> { }
                }
                // Every branch except DENTRO cancels the WebView navigation, because the address
                // has been handed elsewhere.
                return true
            }

            // A null result from extras lets the WebView fetch the request normally.
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest,
            ): WebResourceResponse? = extras.interceptar(request)

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // Los puentes se enteran de la pagina nueva.
                paginaEmpezo(url)
            }

            override fun onPageCommitVisible(view: WebView, url: String) {
                // Ya se ve contenido: se quita la cubierta.
                quitarCubierta()
            }

            override fun onPageFinished(view: WebView, url: String) {
                quitarCubierta()  // por si onPageCommitVisible no aviso
                descargas.alTerminarPagina()
                // Re-enables the retry button that was disabled when it was tapped.
                reintentar.isEnabled = true
                // After an error, the panel stays visible even though some page finished loading.
                if (!hayError) sinConexion.visibility = View.GONE
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError,
            ) {
                // Errors in subresources or inner frames do not show the offline panel.
                if (!request.isForMainFrame) return  // solo cuenta el marco principal
                hayError = true
                // Remembered so the retry button reloads exactly this address.
                urlFallida = request.url.toString()
                reintentar.isEnabled = true
                sinConexion.visibility = View.VISIBLE
            }
        }

        // Requests made by service workers go through the same extras.interceptar as page
        // requests.
        ServiceWorkerController.getInstance().setServiceWorkerClient(object : ServiceWorkerClient() {
            override fun shouldInterceptRequest(request: WebResourceRequest): WebResourceResponse? =
                extras.interceptar(request)
        })

        web.webChromeClient = object : WebChromeClient() {

            // Runs on the UI thread because it launches a permission request and changes
            // esperaMicro.
            override fun onPermissionRequest(request: PermissionRequest) = runOnUiThread {
                // Solo el microfono, y solo para las paginas de dentro.
                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE in request.resources &&
                    Direcciones.esDeDentro(request.origin.toString())) {
                    if (tieneMicro()) {
                        // Only audio capture is granted, even if the page asked for more resources
                        // at the same time.
                        request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                        return@runOnUiThread
                    }
                    // Any request already waiting is denied first, so only one request ever waits.
                    esperaMicro?.deny()
                    esperaMicro = request
                    // If the launch throws, the field is cleared and the page gets a denial.
                    try { pedirMicro.launch(Manifest.permission.RECORD_AUDIO) }
                    catch (e: Exception) { esperaMicro = null; request.deny() }
                    return@runOnUiThread
                }
                // Everything else is denied, including the microphone for origins that are not
                // inside.
                request.deny()
            }

            override fun onPermissionRequestCanceled(request: PermissionRequest) {
                // Drops the reference so a later permission answer cannot grant a request the page
                // has already cancelled.
                if (esperaMicro === request) esperaMicro = null
            }

            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams,
            ): Boolean {
                // Any callback still waiting is answered with null before being replaced, so each
                // callback is answered once.
                esperaArchivos?.onReceiveValue(null)
                esperaArchivos = filePathCallback
                return try {
                    // Returning true tells the WebView the app will answer the callback; on
                    // failure the callback is dropped and false is returned.
                    elegirArchivos.launch(pedirArchivos(fileChooserParams))
                    true
                } catch (e: Exception) {
                    esperaArchivos = null
                    avisar(R.string.archivos_fallo)
                    false
                }
            }
        }
    }

    private fun tieneMicro(): Boolean = ContextCompat.checkSelfPermission(
        this, Manifest.permission.RECORD_AUDIO,
    ) == PackageManager.PERMISSION_GRANTED

    /** El selector de Android con el tipo y la cantidad que haya
     *  pedido la web. */
    private fun pedirArchivos(p: FileChooserParams): Intent {
        // Only openable content is asked for; multiple selection is allowed only in
        // MODE_OPEN_MULTIPLE.
        val i = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            if (p.mode == FileChooserParams.MODE_OPEN_MULTIPLE) {
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }
        }
        // A linked set keeps the order in which types appear and drops duplicates.
        val mimes = linkedSetOf<String>()
        var todosConocidos = true
        // Each accept entry can be a comma list; ["image/png, .PDF"] gives image/png plus whatever
        // MimeTypeMap returns for pdf.
        for (a in p.acceptTypes.orEmpty()) {
            for (parte in (a ?: "").split(',')) {
                val x = parte.trim().lowercase()
                if (x.isEmpty()) continue
                // Las extensiones (".pdf") se traducen a mime; lo
                // demas sin barra no tiene mime.
                val mime = if (x.contains('/')) x
                    else if (x.startsWith(".")) MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(x.substring(1))
                    else null
                // One token that cannot become a mime type, such as a bare word or an unknown
                // extension, removes the filter entirely.
                if (mime != null) mimes.add(mime) else todosConocidos = false
            }
        }
        // Si algun tipo no se reconoce, o no pidieron nada: sin filtro.
        i.type = when {
            todosConocidos && mimes.isNotEmpty() -> if (mimes.size == 1) mimes.first() else {
                i.putExtra(Intent.EXTRA_MIME_TYPES, mimes.toTypedArray())
                "*/*"
            }
            else -> "*/*"
        }
        return i
    }

    /** Algo de afuera: lo abre la app que sepa abrirlo; si no hay
     *  ninguna, se avisa. */
    private fun abrirFuera(url: String) {
        // Any failure, including no app able to handle the address, shows a toast.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                // Solo los links web piden una app navegable.
                if (Direcciones.esquema(url) in setOf("http", "https")) {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                }
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
        } catch (e: Exception) { avisar(R.string.sin_app_para_abrir) }
    }

    /** En la app hermana, o en la pagina para bajarla. */
    private fun abrirHermana(url: String) {
        // With no package for the address, the tap does nothing.
        val paquete = Direcciones.paqueteDeLaCasa(url) ?: return
        try {
            // Directo en la app hermana, con el link de entrar.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Direcciones.conEntrar(url))).apply {
                addCategory(Intent.CATEGORY_BROWSABLE)
                // setPackage limits the intent to the sibling app, so a missing app throws
                // ActivityNotFoundException and the download page is loaded instead.
                setPackage(paquete)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
        } catch (e: ActivityNotFoundException) {
            // No esta instalada: a la pagina para bajarla.
            val aLaTienda = Direcciones.paginaParaBajar(paquete)
            paginaEmpezo(aLaTienda)
            web.loadUrl(aLaTienda)
        } catch (e: Exception) {
            avisar(R.string.sin_app_para_abrir)
        }
    }

    /** Entrar con Google va por EntrarConGoogle; si no resulta, o
     *  es otra pagina de la cuenta, se abre en una pestana. */
    private fun abrirCuenta(url: String) {
        if (Direcciones.esEntrar(url)) {
            // While an attempt is running, further taps are ignored; the navigation itself is
            // still cancelled.
            if (google.ocupada()) return  // un intento a la vez
            // La cubierta tapa la web mientras dura el intento.
            ponerCubierta(entrando = true)
            // A non-null volver becomes a destination built by destinoConPase and loaded in the
            // WebView; null removes the cover and opens the address in a tab.
            google.intentar { volver ->
                if (volver != null) {
                    val destino = Direcciones.destinoConPase(url, HOST, LA_CASA, volver)
                    hayError = false
                    paginaEmpezo(destino)
                    web.loadUrl(destino)
                } else {
                    quitarCubierta()
                    abrirPestana(url)
                }
            }
            return
        }
        abrirPestana(url)
    }

    private fun ponerCubierta(entrando: Boolean) {
        // El texto de la cubierta solo se muestra al entrar.
        cubiertaTexto.visibility = if (entrando) View.VISIBLE else View.GONE
        // A fade still running is cancelled and alpha reset, or its end action could hide the
        // cover just shown.
        cubierta.animate().cancel()
        cubierta.alpha = 1f
        cubierta.visibility = View.VISIBLE
        // Only one 12-second fallback is pending at a time, because the same Runnable is removed
        // before being posted again.
        cubierta.removeCallbacks(quitarTarde)
        cubierta.postDelayed(quitarTarde, 12000)
    }

    private fun quitarCubierta() {
        // Already hidden means nothing to do, so repeated calls are harmless.
        if (cubierta.visibility != View.VISIBLE) return
        if (google.ocupada()) return  // mientras se entra, la cubierta se queda
        // Fades out over 180 ms, then hides the view and restores alpha to 1 for the next time it
        // is shown.
        cubierta.animate().alpha(0f).setDuration(180).withEndAction {
            cubierta.visibility = View.GONE
            cubierta.alpha = 1f
        }.start()
    }

    /**
     * A single Runnable instance, so removeCallbacks can cancel it by identity.
     */
    private val quitarTarde = Runnable { quitarCubierta() }

    private fun abrirPestana(url: String) {
        val destino = Direcciones.paraLaPestana(url, "floro")
        try {
            val oscuro = resources.configuration.uiMode and
                Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
            val franja = ContextCompat.getColor(this, R.color.fondo)
            // Title shown, share off, color scheme following night mode, and the toolbar painted
            // with the same fondo color as the web background.
            val pestana = CustomTabsIntent.Builder()
                .setShowTitle(true)
                .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                .setColorScheme(if (oscuro) CustomTabsIntent.COLOR_SCHEME_DARK else CustomTabsIntent.COLOR_SCHEME_LIGHT)
                .setDefaultColorSchemeParams(
                    CustomTabColorSchemeParams.Builder().setToolbarColor(franja).build())
                .build()
            // If the tab cannot be launched, the same destination goes to abrirFuera.
            pestana.launchUrl(this, Uri.parse(destino))
        } catch (e: Exception) { abrirFuera(destino) }
    }

    /** Un link de Play va a la ficha en la tienda; sin tienda, a la
     *  ficha en la web. Si no trae paquete, se abre afuera tal cual. */
    private fun abrirPlay(url: String) {
        // With no package found, the original address is opened outside as it is.
        val paquete = Direcciones.paqueteDePlay(url)
        if (paquete == null) { abrirFuera(url); return }
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Direcciones.fichaEnTienda(paquete))).apply {
                // Limited to the Play Store package; without it installed, the web listing is
                // opened through abrirFuera.
                setPackage(PLAY_STORE)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
        } catch (e: ActivityNotFoundException) {
            abrirFuera(Direcciones.fichaEnWeb(paquete))
        }
    }

    private fun avisar(texto: Int) {
        Toast.makeText(this, texto, Toast.LENGTH_LONG).show()
    }

    // Vuelven los archivos elegidos (o nada).
    private val elegirArchivos = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { r ->
        val esperar = esperaArchivos
        // The callback is taken and the field cleared before answering, so a new chooser can
        // register its own callback.
        esperaArchivos = null
        var lista: Array<Uri>? = null
        if (r.resultCode == RESULT_OK) {
            val datos = r.data
            val clip = datos?.clipData
            // Multiple picks arrive in clipData; a single pick falls back to parseResult, and a
            // cancelled picker leaves the list null.
            if (clip != null && clip.itemCount > 0) {
                lista = Array(clip.itemCount) { clip.getItemAt(it).uri }
            } else {
                lista = FileChooserParams.parseResult(r.resultCode, datos)
            }
        }
        // Null is delivered on cancel, so the page stops waiting.
        esperar?.onReceiveValue(lista)
    }

    // La respuesta al permiso del microfono.
    private val pedirMicro = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { listo ->
        val esperar = esperaMicro
        // The field is cleared first; if the page cancelled the request meanwhile, esperar is null
        // and nothing is answered.
        esperaMicro = null
        if (esperar != null) {
            if (listo) esperar.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
            else esperar.deny()
        }
    }

    companion object {
        private const val PLAY_STORE = "com.android.vending"

        /**
         * Home address: the fallback for intents, the base for shares and the retry target when no
         * failure was recorded.
         */
        private const val LA_CASA = "https://app.example/"

        /**
         * Compared with the hosts of the current page and incoming links, and passed to
         * Direcciones for sorting.
         */
        private const val HOST = "app.example"

        /** La Activity viva, para que desde afuera se pueda hablar
         * con la web. Null si no hay ninguna. */
        private var vida: MainActivity? = null

        /** Le pide a la web que vuelva a contar las marcas del
         * widget, si la app esta abierta. */
        fun contarMarcasALaWeb() {
            // With no live activity, nothing happens.
            val self = vida ?: return
            // Callable from any thread; the script itself is posted to the UI thread.
            self.runOnUiThread {
                try {
                    // The script calls window.KreskoMarcasWidget only if it exists, errors are
                    // swallowed inside the page and here, and the result is discarded.
                    self.web.evaluateJavascript(
                        "(function(){try{window.KreskoMarcasWidget&&window.KreskoMarcasWidget()}catch(e){}})()",
                        null)
                } catch (_: Exception) { }
            }
        }
    }
}

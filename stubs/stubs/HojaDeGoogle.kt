// Stand-in: reemplaza la hoja de Google (Play Services) que da el id_token de "Entrar con Google".
package stubs

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import java.util.Base64
import java.util.concurrent.Executor

/**
 * Un proveedor de credenciales que hace de hoja de Google: a un [GetGoogleIdOption] responde, con
 * la cuenta [CUENTA] ya elegida, un id_token: base64url de `{"nonce":<el de la opción>,"sub":…}`,
 * el formato que lee [Nube]. Sin opción de Google no hay credencial.
 */
class HojaDeGoogle(contexto: Context) : CredentialProvider {

    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val opcion = request.credentialOptions.firstOrNull { it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL }
            ?.let { GetGoogleIdOption.createFrom(it.requestData) }
        executor.execute {
            if (opcion == null) {
                callback.onError(NoCredentialException())
            } else {
                val token = JSONObject().put("nonce", opcion.nonce ?: "").put("sub", CUENTA).toString()
                callback.onResult(GetCredentialResponse(GoogleIdTokenCredential.Builder().setId(CUENTA)
                    .setIdToken(Base64.getUrlEncoder().encodeToString(token.toByteArray())).build()))
            }
        }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = executor.execute { callback.onError(CreateCredentialUnsupportedException()) }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = executor.execute { callback.onResult(null) }

    companion object {
        const val CUENTA = "prueba@example.com"

        /** Apaga el servicio de credenciales del sistema (el de Robolectric nunca responde) y
         *  declara esta hoja como el proveedor de la app, donde la busca androidx.credentials. */
        @JvmStatic fun instalar(contexto: Context) {
            ShadowServiceManager.setServiceAvailability("credential", false)
            shadowOf(contexto.packageManager).addOrUpdateService(ServiceInfo().apply {
                packageName = contexto.packageName
                name = HojaDeGoogle::class.java.name
                metaData = Bundle().apply { putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", HojaDeGoogle::class.java.name) }
            })
        }
    }
}

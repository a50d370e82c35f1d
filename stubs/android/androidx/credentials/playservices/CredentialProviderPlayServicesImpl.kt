// Stands in for androidx.credentials:credentials-play-services-auth, the Credential Manager
// provider that asks Google Play services for the device's Google accounts (a sign-in service
// that cannot run here). Credential Manager finds it as it finds the real one: through the
// manifest service CredentialProviderMetadataHolder and its meta-data
// androidx.credentials.CREDENTIAL_PROVIDER_KEY. The Google account on the "device" is the one the
// run names in the system property com.torvarix.app.GOOGLE_ACCOUNT (an email); with none named
// there is no account, as on a device without one. For a Google ID option it hands back a Google
// ID token credential for that account whose ID token is a JWT (unsigned) with the account's
// email, the option's server client id as audience and its nonce.
package androidx.credentials.playservices

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.CancellationSignal
import android.os.IBinder
import android.util.Base64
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
import java.util.concurrent.Executor

class CredentialProviderPlayServicesImpl(context: Context) : CredentialProvider {
    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.filterIsInstance<GetGoogleIdOption>().firstOrNull()
        val email = System.getProperty(GOOGLE_ACCOUNT)?.trim()?.takeIf { it.isNotEmpty() }
        executor.execute {
            if (option == null || email == null) {
                callback.onError(NoCredentialException("No credentials available"))
            } else {
                val credential = GoogleIdTokenCredential.Builder()
                    .setId(email)
                    .setIdToken(idToken(email, option))
                    .build()
                callback.onResult(GetCredentialResponse(credential))
            }
        }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = executor.execute { callback.onError(CreateCredentialUnsupportedException("Not supported here")) }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = executor.execute { callback.onResult(null) }

    private fun idToken(email: String, option: GetGoogleIdOption): String {
        fun part(json: JSONObject) =
            Base64.encodeToString(json.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        val payload = JSONObject()
            .put("iss", "https://accounts.google.com")
            .put("aud", option.serverClientId)
            .put("sub", email)
            .put("email", email)
            .put("email_verified", true)
        option.nonce?.let { payload.put("nonce", it) }
        return part(JSONObject().put("alg", "none").put("typ", "JWT")) + "." + part(payload) + "."
    }

    companion object {
        /** System property naming the Google account (an email) signed in on this device. */
        const val GOOGLE_ACCOUNT = "com.torvarix.app.GOOGLE_ACCOUNT"
    }
}

/** The service the real library declares only to carry the provider's meta-data. */
class CredentialProviderMetadataHolder : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}

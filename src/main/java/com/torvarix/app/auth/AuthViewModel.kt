package com.torvarix.app.auth

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.torvarix.app.data.AuthApi
import com.torvarix.app.data.LoginRequiredException
import com.torvarix.app.data.LoginResult
import com.torvarix.app.data.UserProfile
import com.torvarix.app.fulfillment.DeviceRegistrationManager
import kotlinx.coroutines.launch

/**
 * Owns sign-in state. Uses Google's Credential Manager to obtain an ID token, swaps it server-side
 * for a Treasure Hunt session, and persists that session. Also supports username + password login.
 */
class AuthViewModel(app: Application) : AndroidViewModel(app) {
    private val session = SessionManager(app)
    private val authApi = AuthApi()

    /** Current signed-in user, or null when signed out. */
    val user: UserProfile? get() = SessionManager.signedInUser.value

    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    init {
        // Load the persisted session synchronously, then revalidate in the background.
        session.restoreIntoState()
        // Restore must come first, because refresh reads session.token and does nothing without
        // it.
        refresh()
    }

    /**
     * Launches Google sign-in. [activityContext] should be an Activity (the Compose LocalContext when
     * called from a screen) so Credential Manager can show its account picker.
     */
    fun signIn(activityContext: Context, onSignedIn: (() -> Unit)? = null) {
        if (busy) return
        busy = true
        error = null
        viewModelScope.launch {
            // The specific Credential Manager exceptions must stay caught before Exception, or the
            // cancel and no-account cases would show the generic message.
            try {
                val googleOption = GetGoogleIdOption.Builder()
                    .setServerClientId("YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com")
                    // false lists all Google accounts on the device, not only ones already
                    // authorized for this app.
                    .setFilterByAuthorizedAccounts(false)
                    .build()
                val request = GetCredentialRequest.Builder().addCredentialOption(googleOption).build()

                val credentialManager = CredentialManager.create(activityContext)
                val response = credentialManager.getCredential(activityContext, request)
                val credential = response.credential
                // Throws if the returned credential is not a Google ID token, which lands in the
                // generic catch below.
                val googleCred = GoogleIdTokenCredential.createFrom(credential.data)
                val idToken = googleCred.idToken

                val result = authApi.loginWithGoogle(idToken)
                session.save(result.token, result.user)
                // Runs only after the session is saved, so the callback sees the signed-in user.
                onSignedIn?.invoke()
            } catch (e: GetCredentialCancellationException) {
                // User dismissed the sheet — not an error worth showing.
            } catch (e: NoCredentialException) {
                error = "No Google account on this device — add one in system settings first"
            } catch (e: Exception) {
                error = e.message ?: "Sign-in failed"
            } finally {
                busy = false
            }
        }
    }

    /** Sign in with a local username + password (no Google). Same persisted session on success. */
    fun signInWithPassword(username: String, password: String, onSignedIn: (() -> Unit)? = null) =
        submitPassword(username, password, onSignedIn) { u, p -> authApi.login(u, p) }

    /** Create an account with username + password, then sign straight in. */
    fun register(username: String, password: String, onSignedIn: (() -> Unit)? = null) =
        submitPassword(username, password, onSignedIn) { u, p -> authApi.register(u, p) }

    private fun submitPassword(
        username: String,
        password: String,
        onSignedIn: (() -> Unit)?,
        call: suspend (String, String) -> LoginResult,
    ) {
        // A second tap while a request is in flight is ignored; busy is cleared in finally
        // whatever the outcome.
        if (busy) return
        // A blank username is rejected, but a password is rejected only when empty, so a password
        // of spaces passes.
        if (username.isBlank() || password.isEmpty()) {
            error = "Enter a username and password"
            return
        }
        busy = true
        error = null
        viewModelScope.launch {
            try {
                // Only the username is trimmed; the password is sent exactly as typed.
                val result = call(username.trim(), password)
                session.save(result.token, result.user)
                onSignedIn?.invoke()
            } catch (e: Exception) {
                error = e.message ?: "Sign-in failed"
            } finally {
                busy = false
            }
        }
    }

    fun signOut() {
        // Revoke this device's registration and end the session on the server, then clear locally.
        val token = session.token
        if (token != null) {
            viewModelScope.launch {
                // Revoke runs before logout so it is sent while the server session is still open;
                // the captured token keeps both calls working after the local clear below.
                DeviceRegistrationManager(getApplication<Application>()).revoke(token)
                authApi.logout(token)
            }
        }
        // Clears at once, without waiting for the server calls, so the UI turns signed-out
        // immediately.
        session.clear()
    }

    /** Re-fetch the profile to keep it fresh. No-op when signed out. */
    fun refresh() {
        val token = session.token ?: return
        viewModelScope.launch {
            try {
                val profile = authApi.me(token)
                session.updateUser(profile)
            } catch (e: LoginRequiredException) {
                session.clear() // token rejected → back to signed-out
            } catch (_: Exception) {
                // Other errors: keep the cached session.
            }
        }
    }
}

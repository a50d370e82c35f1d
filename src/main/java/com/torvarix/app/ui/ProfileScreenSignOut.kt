package com.torvarix.app.ui

import com.torvarix.app.auth.AuthViewModel

// Sign-out action of the profile screen, bound to its view model.
internal class ProfileScreenSignOut(private val receiver: AuthViewModel) : () -> Unit {
    /**
     * Each invocation calls signOut on the same bound view model.
     */
    override fun invoke() {
        receiver.signOut()
    }
}

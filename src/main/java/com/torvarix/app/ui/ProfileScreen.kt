/*
 * Builds the profile tab from AuthViewModel state that it reads on each recomposition. The user
 * field chooses between a local username-and-password form and a signed-in summary, while busy and
 * error control and annotate the sign-in controls. Submissions go straight to authVM through
 * register, signInWithPassword or signIn with the composition's context. Every navigation choice
 * goes back to the caller through the on* callbacks. The capability flags derived from user decide
 * which extra action rows appear, and the same links close the page in both states.
 */
package com.torvarix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.torvarix.app.auth.AuthViewModel
import com.torvarix.app.auth.accountCapabilities
import com.torvarix.app.ui.design.ActionRow
import com.torvarix.app.ui.design.Hairline
import com.torvarix.app.ui.design.PrimaryAction
import com.torvarix.app.ui.design.TreasureColors
import com.torvarix.app.ui.design.TreasureIconType
import com.torvarix.app.ui.design.TreasureNotice
import com.torvarix.app.ui.design.TreasurePage

/**
 * The profile tab, which is also the sign-in prompt for every action waiting on sign-in
 * ([pendingAction] says which). Signed out: username and password (sign in, or create an account
 * in register mode) or Google. Signed in: points, the account's capabilities and the places they
 * open, and sign-out. The privacy, terms and account deletion links are always there.
 */
@Composable
fun ProfileScreen(
    authVM: AuthViewModel,
    pendingAction: String?,
    onStartReport: () -> Unit,
    onMapSetup: () -> Unit,
    onSurveyHistory: () -> Unit,
    onPrivacy: () -> Unit,
    onTerms: () -> Unit,
    onDeleteAccount: () -> Unit,
    onFulfillmentOrders: () -> Unit,
    onRunner: () -> Unit,
) {
    val context = LocalContext.current
    val user = authVM.user
    // Computed from user even when it is null, so the runner and mapper rows below depend on what
    // accountCapabilities returns for a signed-out user.
    val capabilities = accountCapabilities(user)

    TreasurePage(
        title = "Profile",
        metric = user?.let { "${it.points_balance} pts" },
        metricIsReward = true,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (user == null) {
                // These saveable fields live inside the signed-out branch, so they survive
                // rotation but are forgotten once sign-in removes the branch from composition;
                // signing out later starts with empty fields.
                var username by rememberSaveable { mutableStateOf("") }
                var password by rememberSaveable { mutableStateOf("") }
                // Held as the state object rather than a delegated var because the object itself
                // is handed to ProfileScreenSignInLabel, as well as being read and toggled here.
                val registerMode = rememberSaveable { mutableStateOf(false) }

                pendingAction?.let { TreasureNotice(it) }
                OutlinedTextField(
                    value = username,
                    onValueChange = { username = it },
                    label = { Text("Username") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text("Password") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    modifier = Modifier.fillMaxWidth(),
                )
                authVM.error?.let { TreasureNotice(it, error = true) }
                // One button serves both modes: registerMode decides between register and
                // signInWithPassword, and the typed text is passed as entered. This button and the
                // Google action are disabled while authVM.busy, which keeps a second request from
                // starting during the first.
                Button(
                    onClick = {
                        if (registerMode.value) {
                            authVM.register(username, password)
                        } else {
                            authVM.signInWithPassword(username, password)
                        }
                    },
                    enabled = !authVM.busy,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    with(ProfileScreenSignInLabel(registerMode)) { invoke() }
                }
                // Flipping the mode changes only the submit action and the labels; the typed
                // username and password stay.
                TextButton(onClick = { registerMode.value = !registerMode.value }) {
                    Text(if (registerMode.value) "I already have an account" else "New here? Create an account")
                }
                PrimaryAction(
                    label = "Continue with Google",
                    onClick = { authVM.signIn(context) },
                    modifier = Modifier.fillMaxWidth(),
                    icon = TreasureIconType.Person,
                    enabled = !authVM.busy,
                )
            } else {
                Text("Signed in", style = MaterialTheme.typography.titleMedium)
                // Only the capabilities that are true reach the join; for example, mapper and
                // runner alone give "Mapper · Runner", and none gives an empty line.
                Text(
                    listOfNotNull(
                        "Shopper-hunter".takeIf { capabilities.shopperHunter },
                        "Mapper".takeIf { capabilities.mapper },
                        "Runner".takeIf { capabilities.runner },
                    ).joinToString(" · "),
                    color = TreasureColors.inkSoft,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            // These two rows show whether or not a user is signed in; the rows after them depend
            // on the capability flags.
            ActionRow("Report a sighting", "Photograph an item where it sits", TreasureIconType.Camera, onStartReport)
            ActionRow("Fulfillment orders", "Have a runner shop your list", TreasureIconType.List, onFulfillmentOrders)
            if (capabilities.runner) {
                ActionRow("Runner shifts", "Check in at a store and pick batches", TreasureIconType.Hunt, onRunner)
            }
            if (capabilities.mapper) {
                ActionRow("Map a store", "Walk a store and capture its map", TreasureIconType.Map, onMapSetup)
                ActionRow("Survey history", "Your earlier store surveys", TreasureIconType.Pin, onSurveyHistory)
            }

            if (user != null) {
                // remember keyed on authVM keeps one sign-out handler across recompositions and
                // builds a new one only if a different view model is passed.
                OutlinedButton(
                    onClick = remember(authVM) { ProfileScreenSignOut(authVM) },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Sign out") }
            }

            // The legal and deletion links sit below the rule in both states, so they are
            // reachable without signing in.
            Hairline()
            TextButton(onClick = onPrivacy) { Text("Privacy policy") }
            TextButton(onClick = onTerms) { Text("Terms of use") }
            TextButton(onClick = onDeleteAccount) { Text("Request account deletion") }
        }
    }
}

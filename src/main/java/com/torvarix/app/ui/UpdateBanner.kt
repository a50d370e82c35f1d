/*
 * Shows an UpdateInfo as a floating dark card. It has a title naming the new version, the APK URL
 * as a tappable link opened through the composition's URI handler, and a close control that only
 * calls onDismiss. The banner keeps no state of its own, so whether it shows and what dismissing
 * does are up to the caller.
 */
package com.torvarix.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.torvarix.app.ui.design.Shape
import com.torvarix.app.ui.design.Space
import com.torvarix.app.ui.design.TreasureColors
import com.torvarix.app.ui.design.TreasureIcon
import com.torvarix.app.ui.design.TreasureIconType
import com.torvarix.app.update.UpdateInfo

/** Tells of a newer build: its version and the link to download it, with a dismiss button. */
@Composable
fun UpdateBanner(
    manifest: UpdateInfo,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The link opens through LocalUriHandler, so the handler provided to this composition decides
    // how apkUrl is opened.
    val uriHandler = LocalUriHandler.current
    Surface(
        modifier = modifier.fillMaxWidth().padding(Space.md),
        shape = Shape.card,
        color = TreasureColors.darkSurface,
        contentColor = TreasureColors.paper,
        shadowElevation = 6.dp,
    ) {
        // There is no end padding because the 48 dp dismiss box sits against the card edge and
        // supplies its own spacing.
        Row(Modifier.padding(start = Space.lg, top = Space.md, bottom = Space.md), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text all the width left after the fixed 48 dp box, so a long
            // URL wraps instead of pushing the close control off the card.
            Column(Modifier.weight(1f)) {
                // A manifest without a version name shows its version code instead.
                Text(
                    "Version ${manifest.versionName.ifBlank { manifest.versionCode.toString() }} is available",
                    style = MaterialTheme.typography.titleSmall,
                )
                // The raw URL is both the label and the target. Role.Button tells accessibility
                // services that the text is actionable.
                Text(
                    manifest.apkUrl,
                    modifier = Modifier.clickable(role = Role.Button) { uriHandler.openUri(manifest.apkUrl) },
                    color = TreasureColors.goldGlow,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // The 20 dp icon is centred in a 48 dp touch target. The contentDescription gives this
            // textless control a spoken name.
            Box(
                Modifier
                    .size(48.dp)
                    .clickable(role = Role.Button, onClick = onDismiss)
                    .semantics { contentDescription = "Dismiss" },
                contentAlignment = Alignment.Center,
            ) { TreasureIcon(TreasureIconType.Close, Modifier.size(20.dp), TreasureColors.paper) }
        }
    }
}

/*
 * Draws a card with a title, a status-dependent explanation and a switch that turns nearby Hunt
 * alerts on or off through the view model. Turning the switch off goes straight to the view model.
 * Turning it on first requires sign-in. It then checks notification and location permissions and
 * either enables alerts or hands the missing set to the supplied permission launcher. The caller
 * owns the launcher's result handling and the shared permissionError state; this card only clears
 * that error on each toggle.
 */
package com.torvarix.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import com.torvarix.app.ui.design.Shape
import com.torvarix.app.ui.design.Space
import com.torvarix.app.ui.design.TreasureColors
import com.torvarix.app.ui.design.TreasureSwitch

@Composable
internal fun LazyItemScope.HuntsNotificationCardItem(
  vm: ShopperViewModel,
  onRequireSignIn: () -> Unit,
  context: Context,
  alertPermissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
  permissionError: MutableState<String?>,
) {
  Surface(
    shape = Shape.card,
    color = TreasureColors.creamDeep,
  ) {
    Row(
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
      modifier = Modifier.padding(Space.lg),
    ) {
      Column(Modifier.weight(1f)) {
        Text("Nearby Hunt alerts", style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(Space.xs))
        Text(
          text =
            if (vm.huntNotificationsEnabled) "Active only while your phone confirms you're inside a Store."
            else "Use your location to hear about item Hunts only at the Store you're currently inside.",
          style = MaterialTheme.typography.bodySmall,
          color = TreasureColors.inkSoft,
        )
      }
      Spacer(Modifier.size(Space.md))
      // The switch is disabled while the view model reports a change in progress, so a second
      // toggle cannot start before the first one settles.
      TreasureSwitch(
        checked = vm.huntNotificationsEnabled,
        enabled = !vm.huntNotificationsBusy,
        onCheckedChange = { wantOn ->
          permissionError.value = null
          if (!wantOn) {
            vm.setHuntNotifications(false)
          } else if (!vm.signedIn) {
            onRequireSignIn()
          } else {
            val missing = buildList {
              // Notification permission is a runtime permission only from Android 13 (TIRAMISU),
              // so older versions never add it.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED) {
                add(Manifest.permission.POST_NOTIFICATIONS)
              }
              // Only fine location is checked, but coarse and fine are requested together. For
              // example, on Android 13 with nothing granted, missing holds three permissions.
              if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
                add(Manifest.permission.ACCESS_COARSE_LOCATION)
                add(Manifest.permission.ACCESS_FINE_LOCATION)
              }
            }
            if (missing.isEmpty()) {
              vm.setHuntNotifications(true)
            } else {
              // This branch does not enable alerts itself. The switch stays unchecked until
              // vm.huntNotificationsEnabled changes.
              alertPermissions.launch(missing.toTypedArray())
            }
          }
        },
      )
    }
  }
}

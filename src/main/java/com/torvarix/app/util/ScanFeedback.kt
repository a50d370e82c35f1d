package com.torvarix.app.util

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/** Made once and kept: a ToneGenerator holds a native audio track. Null where none can be made. */
private val scanTone: ToneGenerator? by lazy {
    runCatching { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80) }.getOrNull()
}

/** A short acknowledgement tone when a code is read; failures are ignored. */
fun playScanDing() {
    runCatching { scanTone?.startTone(ToneGenerator.TONE_PROP_ACK, 150) }
}

/** A short tick of the vibrator when a code locks; failures are ignored. */
fun hapticScanLock(context: Context) {
    // From Android S the vibrator comes from VibratorManager; earlier versions use
    // VIBRATOR_SERVICE.
    @Suppress("DEPRECATION")
    val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator
    } else {
        context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    } ?: return
    runCatching { vibrator.vibrate(VibrationEffect.createOneShot(40L, VibrationEffect.DEFAULT_AMPLITUDE)) }
}

/*
 * Answers whether the app runs on an emulator through one property made of Build checks. Instances
 * come only from the companion's with, and they hold no state.
 */
package com.tech.dubeyinst

import android.content.Context
import android.os.Build

/**
 * Tells an emulator from a device by the marks that emulator images leave in the Build values, read at
 * each call.
 */
class EmulatorDetector private constructor() {
    /**
     * One matching test is enough, except BRAND and DEVICE, which must both start with generic.
     * For example, a fingerprint beginning google fails both prefix tests, but hardware ranchu
     * alone gives true.
     */
    val isEmulator: Boolean
        get() = Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown") ||
                Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator") ||
                Build.MODEL.contains("Android SDK built for") || Build.MODEL.startsWith("sdk_") ||
                Build.MANUFACTURER.contains("Genymotion") ||
                (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) ||
                Build.PRODUCT.contains("sdk") || Build.PRODUCT.contains("emulator") ||
                Build.HARDWARE == "goldfish" || Build.HARDWARE == "ranchu"

    companion object {
        fun with(context: Context) = EmulatorDetector()
    }
}

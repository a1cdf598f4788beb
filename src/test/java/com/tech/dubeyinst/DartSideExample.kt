/*
 * Relies on the stubbed messenger, which calls MainActivity's handler directly and records what
 * the activity invokes toward Dart. Nothing is asserted, so the run passes whatever is printed
 * unless something throws.
 */
package com.tech.dubeyinst

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The start: launches MainActivity and plays the Dart side, one call on each channel, printing each reply. */
@RunWith(RobolectricTestRunner::class)
class DartSideExample {
    @Test
    fun run() {
        // setup() carries the activity through creation to resumed, so its handlers are registered
        // before the first send.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val messenger = controller.get().flutterEngine!!.dartExecutor.binaryMessenger
        // The five security checks share one channel and take no arguments, so they become triples
        // after the eight single calls.
        val calls = listOf(
            Triple("androidId/helper", "getDeviceId", null),
            Triple("com.example.tamper_check/tamperCheck", "checkTamper", null),
            Triple("androidId/helper/emulatorDetectorChannel", "isEmulator", null),
            Triple("androidId/helper/share", "shareApp", null),
            Triple("androidId/helper/getCachePath", "getCacheDir", null),
            Triple("androidId/helper/deleteCache", "deleteCacheDir", null),
            Triple("androidId/helper/downloadFile", "downloadFile", mapOf("url" to "https://example.com/a.pdf", "fileName" to "a.pdf")),
            Triple("com.example/in_app_pdf", "renderPdf", mapOf("filePath" to "missing.pdf")),
        ) + listOf("checkIsProxyEnabled", "isGoogleTalkbackActive", "isCastingEnabled", "isDeveloperModeEnabled", "isVPNEnabled")
            .map { Triple("com.navigation/security", it, null) }
        for ((channel, method, arguments) in calls) {
            val reply = messenger.send(channel, method, arguments)
            // A handler that never answers leaves kind null, which is printed as no reply.
            println("$channel $method -> " + when (reply.kind) {
                "success" -> reply.value
                "error" -> "error ${reply.errorCode}: ${reply.errorMessage}"
                else -> reply.kind ?: "no reply"
            })
        }
        // Taking away the top-resumed state makes the activity invoke myMethod with true on its
        // own channel. If nothing reached that channel, the !! below throws.
        controller.topActivityResumed(false)
        println("com.example.myapp/my_channel received: " + messenger.received["com.example.myapp/my_channel"]!!.map { "${it.method}(${it.arguments})" })
    }
}

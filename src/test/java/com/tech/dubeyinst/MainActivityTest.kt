/*
 * Checks each MainActivity channel handler by sending calls through the stubbed messenger and
 * asserting on the Reply. Robolectric shadows supply the Android state each answer reads:
 * Settings, package signatures, Build, the download, connectivity and accessibility services, and
 * the media router. PDF rendering runs through the PDFBox-backed renderer shadow, so the test PDFs
 * are written with PDFBox too. Most tests also send an unknown method name and expect
 * notImplemented.
 */
package com.tech.dubeyinst

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import androidx.mediarouter.media.MediaControlIntent
import androidx.mediarouter.media.MediaRouteDescriptor
import androidx.mediarouter.media.MediaRouteProvider
import androidx.mediarouter.media.MediaRouteProviderDescriptor
import androidx.mediarouter.media.MediaRouter
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.encryption.AccessPermission
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own activity, engine and
     * messenger, and no handler state carries over.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger

    /**
     * The call is synchronous here, so the returned Reply already holds the handler's one answer
     * in kind, value or the error fields.
     */
    private fun send(channel: String, method: String, arguments: Any? = null) = messenger.send(channel, method, arguments)
    /**
     * All five security checks share this channel and are sent without arguments.
     */
    private fun security(method: String) = send("com.navigation/security", method)

    /**
     * System properties live for the whole JVM, not per test, so the proxy values are cleared
     * after every test and no later test sees a proxy.
     */
    @After
    fun clearProxy() {
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
    }

    @Test
    fun startSecuresTheWindowAndDrawsEdgeToEdge() {
        // FLAG_SECURE keeps the window's content out of screenshots and off non-secure displays.
        // The and-mask isolates it from any other flags.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        // False means the content is laid out behind the system bars instead of inset from them.
        assertFalse(activity.window.decorFitsSystemWindows())
    }

    @Test
    fun getDeviceIdAnswersAndroidId() {
        // Robolectric's Settings store is fresh for each test, so the value written here is the
        // one the handler must read back.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        assertEquals("9774d56d682e549c", send("androidId/helper", "getDeviceId").value)
        // An unknown method gives notImplemented rather than an error.
        assertEquals("notImplemented", send("androidId/helper", "other").kind)
    }

    @Test
    fun checkTamperRefusesAnotherSigner() {
        // Gives the installed package a single three-byte signature, which checkTamper is expected
        // to reject.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).signingInfo =
            SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(byteArrayOf(1, 2, 3)))) }
        assertEquals(false, send("com.example.tamper_check/tamperCheck", "checkTamper").value)
        assertEquals("notImplemented", send("com.example.tamper_check/tamperCheck", "other").kind)
    }

    @Test
    fun isEmulatorReadsBuildValues() {
        // These are a real phone's values: the fingerprint starts with google and the model
        // carries no emulator marker. The other Build values keep Robolectric's defaults, and they
        // must match no test either for the answer to be false.
        ShadowBuild.setFingerprint("google/oriole/oriole:14/AP2A.240805.005/12025142:user/release-keys")
        ShadowBuild.setModel("Pixel 6")
        assertEquals(false, send("androidId/helper/emulatorDetectorChannel", "isEmulator").value)
        // This fingerprint still matches no test, since it starts with google. The ranchu hardware
        // set next is what turns the answer true.
        ShadowBuild.setFingerprint("google/sdk_gphone64_x86_64/emu64xa:14/UE1A.230829.036/10769049:userdebug/dev-keys")
        ShadowBuild.setHardware("ranchu")
        assertEquals(true, send("androidId/helper/emulatorDetectorChannel", "isEmulator").value)
        assertEquals("notImplemented", send("androidId/helper/emulatorDetectorChannel", "other").kind)
    }

    @Test
    fun shareAppOpensAChooserWithTheStoreLink() {
        // shareApp answers success at once. The chooser it starts is read from Robolectric's
        // record of started activities.
        assertEquals("success", send("androidId/helper/share", "shareApp").kind)
        assertEquals("notImplemented", send("androidId/helper/share", "other").kind)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("share to:", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        // The intent to share travels inside the chooser as EXTRA_INTENT. Its text must end with
        // the store's details query for the package name.
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("details?id=com.tech.dubeyinst"))
    }

    @Test
    fun getCacheDirThenDeleteCacheDirRemovesIt() {
        // The path comes back as a String, so it is wrapped in a File to compare it with
        // activity.cacheDir.
        val cache = File(send("androidId/helper/getCachePath", "getCacheDir").value as String)
        assertEquals(activity.cacheDir, cache)
        // A file inside means deleteCacheDir must remove the contents as well as the folder before
        // it answers true.
        File(cache, "page.png").writeText("cached")
        assertEquals(true, send("androidId/helper/deleteCache", "deleteCacheDir").value)
        assertFalse(cache.exists())
        assertEquals("notImplemented", send("androidId/helper/deleteCache", "other").kind)
        assertEquals("notImplemented", send("androidId/helper/getCachePath", "other").kind)
    }

    @Test
    fun downloadFileQueuesARequestToDownloads() {
        // The arguments travel as a map, and the handler reads url and fileName from it by name.
        val reply = send("androidId/helper/downloadFile", "downloadFile", mapOf("url" to "https://example.com/a.pdf", "fileName" to "a.pdf"))
        assertEquals("success", reply.kind)
        val manager = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // Request 0 is the first one queued on this test's fresh DownloadManager shadow.
        val request = shadowOf(manager.getRequest(0))
        assertEquals("https://example.com/a.pdf", request.uri.toString())
        assertEquals("a.pdf", request.title)
        // The destination is fileName inside the public Downloads folder, given as a file Uri.
        assertEquals(Uri.fromFile(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "a.pdf")), request.destination)
        // Without url the handler answers error instead of queuing a request.
        assertEquals("error", send("androidId/helper/downloadFile", "downloadFile", mapOf("fileName" to "a.pdf")).kind)
    }

    /**
     * Writes a two-page PDF to filesDir: a 200 by 100 point page, then a 100 by 300 one. Each page
     * has a red 10-point square at the PDF origin, which is the bottom left.
     */
    private fun pdf(name: String, locked: Boolean = false) = File(activity.filesDir, name).also { file ->
        PDDocument().use { document ->
            for (box in listOf(PDRectangle(200f, 100f), PDRectangle(100f, 300f))) {
                val page = PDPage(box).also(document::addPage)
                PDPageContentStream(document, page).use { it.setNonStrokingColor(1f, 0f, 0f); it.addRect(0f, 0f, 10f, 10f); it.fill() }
            }
            // protect takes effect when the document is saved. Because a user password is set,
            // opening the file needs it.
            if (locked) document.protect(StandardProtectionPolicy("owner", "user", AccessPermission()))
            document.save(file)
        }
    }

    @Test
    fun renderPdfGivesOnePngPerPage() {
        // renderPdf answers with a list holding one image byte array per page, in page order.
        @Suppress("UNCHECKED_CAST")
        val pages = send("com.example/in_app_pdf", "renderPdf", mapOf("filePath" to pdf("two.pdf").path)).value as List<ByteArray>
        val bitmaps = pages.map { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // The shadow gives the page size in points, rounded, so the bitmaps come out one pixel per
        // point: 200 by 100, then 100 by 300.
        assertEquals(listOf(200 to 100, 100 to 300), bitmaps.map { it.width to it.height })
        // The PDF origin is the bottom left, but the bitmap's is the top left. So the square drawn
        // from (0,0) to (10,10) covers rows 90 to 99 of the 100-pixel-high first page, and pixel
        // (0, 99) is red.
        assertEquals(Color.RED, bitmaps[0].getPixel(0, 99))
    }

    @Test
    fun renderPdfRefusesWhatItCannotRender() {
        // An empty map makes the filePath lookup give null, which is answered with
        // INVALID_ARGUMENT.
        assertEquals("INVALID_ARGUMENT", send("com.example/in_app_pdf", "renderPdf", emptyMap<String, String>()).errorCode)
        val text = File(activity.filesDir, "a.txt").apply { writeText("not a pdf") }
        // The renderer shadow fails to parse a text file with IOException. The handler reports
        // that as PDF_ERROR.
        assertEquals("PDF_ERROR", send("com.example/in_app_pdf", "renderPdf", mapOf("filePath" to text.path)).errorCode)
        // A password-protected file makes the renderer throw SecurityException, which also comes
        // back as PDF_ERROR.
        assertEquals("PDF_ERROR", send("com.example/in_app_pdf", "renderPdf", mapOf("filePath" to pdf("locked.pdf", locked = true).path)).errorCode)
    }

    @Test
    fun checkIsProxyEnabledNeedsHostAndPort() {
        // A host alone is not enough; the check needs both the host and the port properties.
        System.setProperty("http.proxyHost", "localhost")
        assertEquals(false, security("checkIsProxyEnabled").value)
        System.setProperty("http.proxyPort", "8080")
        assertEquals(true, security("checkIsProxyEnabled").value)
    }

    @Test
    fun isGoogleTalkbackActiveNeedsTouchExploration() {
        val accessibility = shadowOf(activity.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager)
        // Accessibility that is enabled but has no touch exploration still gives false. Touch
        // exploration is what turns the answer true.
        accessibility.setEnabled(true)
        assertEquals(false, security("isGoogleTalkbackActive").value)
        accessibility.setTouchExplorationEnabled(true)
        assertEquals(true, security("isGoogleTalkbackActive").value)
    }

    @Test
    fun isCastingEnabledNeedsAConnectedRemotePlaybackRoute() {
        // With no route provider added yet, no connected route exists, so the answer is false.
        assertEquals(false, security("isCastingEnabled").value)
        // The provider publishes one TV route with the remote-playback category, first
        // disconnected, then connected. Only the connected state may give true.
        val castDevice = object : MediaRouteProvider(activity) {}
        MediaRouter.getInstance(activity).addProvider(castDevice)
        for (state in listOf(MediaRouter.RouteInfo.CONNECTION_STATE_DISCONNECTED, MediaRouter.RouteInfo.CONNECTION_STATE_CONNECTED)) {
            castDevice.descriptor = MediaRouteProviderDescriptor.Builder().addRoute(MediaRouteDescriptor.Builder("tv", "TV")
                .addControlFilter(IntentFilter().apply { addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK) })
                .setConnectionState(state).build()).build()
            // MediaRouter applies the new descriptor on the main looper, so the looper is idled
            // before the check reads the routes.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(state == MediaRouter.RouteInfo.CONNECTION_STATE_CONNECTED, security("isCastingEnabled").value)
            // The global callback count must be zero after every check, so the handler may leave
            // no MediaRouter callback registered.
            assertEquals(0, ReflectionHelpers.callStaticMethod<Int>(MediaRouter::class.java, "getGlobalCallbackCount"))
        }
    }

    @Test
    fun isDeveloperModeEnabledReadsDevelopmentSettings() {
        // While unset, the development setting reads as off and the answer is false.
        assertEquals(false, security("isDeveloperModeEnabled").value)
        Settings.Secure.putInt(activity.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        assertEquals(true, security("isDeveloperModeEnabled").value)
    }

    @Test
    fun isVPNEnabledReadsTheActiveNetwork() {
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        assertEquals(false, security("isVPNEnabled").value)
        // Capabilities with the VPN transport are attached to the active network, which is where
        // the handler looks.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        assertEquals(true, security("isVPNEnabled").value)
        // The security channel also answers an unknown method with notImplemented.
        assertEquals("notImplemented", security("other").kind)
    }

    @Test
    fun focusChangesReachDartInverted() {
        // The activity sends myMethod with the negated flag each time, so false arrives as true
        // and true as false.
        controller.topActivityResumed(false)
        controller.topActivityResumed(true)
        // takeLast(2) skips any call sent during setup and keeps only the two caused here.
        val calls = messenger.received.getValue("com.example.myapp/my_channel").takeLast(2)
        assertEquals(listOf("myMethod" to true, "myMethod" to false), calls.map { it.method to it.arguments })
    }
}

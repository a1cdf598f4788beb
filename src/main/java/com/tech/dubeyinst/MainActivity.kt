/*
 * Bridges the Flutter side to Android: configureFlutterEngine registers one MethodChannel handler
 * per channel name, and each handler answers a Dart call by running a platform API or a private
 * helper and replying through result. The handlers cover the ANDROID_ID, a signing-certificate
 * check, an emulator check, a share chooser, removing and locating the cache directory,
 * DownloadManager downloads, rendering PDF pages to PNG bytes, and the SecurityManager checks. The
 * activity also sets FLAG_SECURE on its window. It also pushes a Boolean to Dart on
 * "com.example.myapp/my_channel" whenever it gains or loses top-resumed status.
 */
package com.tech.dubeyinst

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.Settings
import android.view.WindowManager

import androidx.core.view.WindowCompat

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class MainActivity : FlutterActivity() {
    /**
     * These channel fields are lateinit, so they can only be used after configureFlutterEngine has
     * assigned them.
     */
    lateinit var deviceIdChannel: MethodChannel
    lateinit var shareAppChannel: MethodChannel
    lateinit var deleteCacheAppChannel: MethodChannel
    lateinit var getCacheAppChannel: MethodChannel
    lateinit var downloadFileAppChannel: MethodChannel
    /**
     * A Dart call reaches a handler only if it uses exactly one of these channel names; an
     * unmatched name finds no handler on this side.
     */
    val DEVICE_ID_CHANNEL = "androidId/helper"
    val SHARECHANNEL = "androidId/helper/share"
    val DELETE_CACHE_CHANNEL = "androidId/helper/deleteCache"
    val GET_CACHE_PATH_CHANNEL = "androidId/helper/getCachePath"
    val DOWNLOAD_FILE_CHANNEL = "androidId/helper/downloadFile"
    val DWNLOAD_FILE_CHANNEL = "androidId/helper/downloadFile"
    val DOWNLOAD_PROGRESS_CHANNEL = "androidId/helper/downloadFileProgress"
    val ZOOM_SDK_CHANNEL = "zoom_native_sdk"
    val ZOOM_STATUS_CHANNEL = "zoom_status_channel"
    val PDF_CHANNEL = "com.example/in_app_pdf"
    private val SECURITY_CHANNEL = "com.navigation/security"
    val EMULATOR_DETECTOR_CHANNEL = "androidId/helper/emulatorDetectorChannel"

    private var progress = 0
    /**
     * Resolved lazily, so the system service is looked up only when the first download is
     * enqueued.
     */
    private val downloadManager: DownloadManager by lazy {
        (getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // FLAG_SECURE keeps the window contents out of screenshots and non-secure displays; it is
        // applied here as well as in onCreate.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        super.configureFlutterEngine(flutterEngine)

        // Device ID channel
        deviceIdChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, DEVICE_ID_CHANNEL)
        // Answers getDeviceId with the ANDROID_ID string from Settings.Secure; any other method
        // name gets notImplemented, which Dart sees as a MissingPluginException.
        deviceIdChannel.setMethodCallHandler { call, result ->
            when(call.method){
                "getDeviceId"->{
                        result.success(Settings.Secure.getString(applicationContext.contentResolver, Settings.Secure.ANDROID_ID))
                }
                else -> result.notImplemented()
            }
        }

        // Replies true only when one of the app's signing certificates hashes to validationJNI;
        // see checkTamper.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.example.tamper_check/tamperCheck")
            .setMethodCallHandler { call, result ->
                if (call.method == "checkTamper") {
                    val isOriginal: Boolean = checkTamper()
                    result.success(isOriginal)
                } else {
                    result.notImplemented()
                }
            }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, EMULATOR_DETECTOR_CHANNEL)
            .setMethodCallHandler { call, result ->
                if (call.method == "isEmulator") {
                    // The Boolean from EmulatorDetector.with(this).isEmulator is passed straight
                    // back as the reply.
                    result.success(EmulatorDetector.with(this).isEmulator)
                } else {
                    result.notImplemented()
                }
            }

        shareAppChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, SHARECHANNEL)
        shareAppChannel.setMethodCallHandler { call, result ->
            when(call.method){
                "shareApp"->{
                    // ACTION_SEND with type text/plain, wrapped in a chooser, offers every app
                    // that accepts shared text. Success is sent as soon as the chooser starts, not
                    // when sharing completes.
                    val shareIntent = Intent(Intent.ACTION_SEND)
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "Hey Check out this Great app: https://play.google.com/store/apps/details?id=$packageName")
                    shareIntent.type = "text/plain"
                    startActivity(Intent.createChooser(shareIntent, "share to:"))
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
        deleteCacheAppChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, DELETE_CACHE_CHANNEL)
        deleteCacheAppChannel.setMethodCallHandler { call, result ->
            when(call.method){
                "deleteCacheDir"->{
                    try {
                        // Removes the cache directory itself along with its contents;
                        // deleteRecursively reports partial failure by returning false, not by
                        // throwing, and that value is what Dart receives.
                        result.success(context?.cacheDir?.deleteRecursively())
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // Any exception thrown while deleting becomes a CACHE_ERROR platform error
                        // carrying the exception message.
                        result.error("CACHE_ERROR", e.message, null)
                    }
                }
                else -> result.notImplemented()
            }
        }
        downloadFileAppChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            DOWNLOAD_FILE_CHANNEL
        )
        downloadFileAppChannel.setMethodCallHandler { call, result ->
            if (call.method == "downloadFile") {
                try {
                    // Both values come from the argument map Dart sends; a missing key yields
                    // null.
                    val fileUrl = call.argument<String>("url")
                    val fileName = call.argument<String>("fileName")


                    // Create a DownloadManager request
                    val downloadRequest = DownloadManager.Request(Uri.parse(fileUrl))
                        .setTitle(fileName)
                        .setRequiresDeviceIdle(false)

                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)

                    // Add the request to the DownloadManager
                    downloadManager.enqueue(downloadRequest)

                    // Success is sent once the request is queued. The download then runs inside
                    // the system DownloadManager into the public Downloads directory under
                    // fileName, and the returned download id is not kept.
                    result.success(null)
                } catch (e: Exception) {
                    e.printStackTrace()
                    result.error("DOWNLOAD_ERROR", e.message, null)
                }
            } else {
                result.notImplemented()
            }
        }

        getCacheAppChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger,
            GET_CACHE_PATH_CHANNEL)
        getCacheAppChannel.setMethodCallHandler { call, result ->
            when(call.method){
                "getCacheDir"->{
                    try {
                        // Replies with the absolute path of the app's cache directory, which is
                        // the same directory that deleteCacheDir removes.
                        result.success(context?.cacheDir?.absolutePath)
                    }catch (e:Exception){
                        e.printStackTrace()
                        result.error("CACHE_ERROR", e.message, null)
                    }
                }
                else -> result.notImplemented()
            }
        }
        // PDF render channel
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, PDF_CHANNEL)
            .setMethodCallHandler { call, result ->
                if (call.method == "renderPdf") {
                    val filePath = call.argument<String>("filePath")
                    val password = call.argument<String>("password") ?: ""

                    // Without filePath the call fails with INVALID_ARGUMENT. Any exception from
                    // opening or rendering the file becomes PDF_ERROR with its message.
                    if (filePath != null) {
                        try {
                            // The reply is a list of PNG byte arrays, one per page in page order,
                            // which the standard codec delivers to Dart as Uint8List values.
                            result.success(renderPdf(filePath, password))
                        } catch (e: Exception) {
                            result.error("PDF_ERROR", e.message, null)
                        }
                    } else {
                        result.error("INVALID_ARGUMENT", "File path is required", null)
                    }
                } else {
                    result.notImplemented()
                }
            }
        // One SecurityManager instance serves every call on the security channel. Each method name
        // maps to one of its checks, and the Boolean result is returned unchanged.
        val securityManager = SecurityManager()
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, SECURITY_CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "checkIsProxyEnabled" -> result.success(securityManager.checkIsProxyEnabled())
                "isGoogleTalkbackActive" -> result.success(securityManager.isGoogleTalkbackActive(this))
                "isCastingEnabled" -> result.success(securityManager.isCastingEnabled(this))
                "isDeveloperModeEnabled" -> result.success(securityManager.isDeveloperModeEnabled(this))
                "isVPNEnabled" -> result.success(securityManager.isVPNEnabled(this))
                else -> result.notImplemented()
            }
        }
    }

    /**
     * Reads the app's own signing certificates, hashes each one with SHA-1 into upper-case hex,
     * and returns true as soon as one hash equals validationJNI. No certificates, a lookup failure
     * on API 28 and later, or no match all give false.
     */
    private fun checkTamper(): Boolean {
        val context: Context = applicationContext
        var signatures: Array<Signature>? = null
        // From API 28, GET_SIGNING_CERTIFICATES with getApkContentsSigners gives the certificates
        // currently signing the APK; older versions only offer the deprecated signatures field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                @SuppressLint("InlinedApi") val signingInfo: SigningInfo? =
                    context.getPackageManager()
                        .getPackageInfo(
                            context.getPackageName(),
                            PackageManager.GET_SIGNING_CERTIFICATES
                        )
                        .signingInfo
                if (signingInfo != null) {
                    signatures = signingInfo.getApkContentsSigners()
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        } else {
            @Suppress("deprecation") val packageInfo: PackageInfo = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES)
            @Suppress("deprecation") signatures = packageInfo.signatures
        }

        if (signatures != null) {
            for (signature in signatures) {
                val currentSignatures = signature.toByteArray()
                // For example, a digest beginning with bytes 0x0A 0xF3 gives a string beginning
                // "0AF3"; the comparison is an exact match against upper-case hex.
                val filtersignature = getSHA1(currentSignatures)

                if (validationJNI == filtersignature) {
                    return true
                }
            }
        }
        return false
    }

    @Throws(NoSuchAlgorithmException::class)
    private fun getSHA1(sig: ByteArray): String {
        // The 20-byte SHA-1 digest becomes a 40-character hex string in bytesToHex.
        val digest = MessageDigest.getInstance("SHA1")
        digest.update(sig)
        val hashText = digest.digest()
        // Simple byte to hex conversion
        return bytesToHex(hashText)
    }

    private fun bytesToHex(bytes: ByteArray): String {
        val hexArray = "0123456789ABCDEF".toCharArray()
        val hexChars = CharArray(bytes.size * 2)
        for (i in bytes.indices) {
            // Masking with 0xFF undoes sign extension, so the byte -1 becomes 255 and maps to "FF"
            // instead of producing a negative index.
            val v = bytes[i].toInt() and 0xFF
            // The high nibble is written first: 0x3C becomes '3' followed by 'C'.
            hexChars[i * 2] = hexArray[v ushr 4]
            hexChars[i * 2 + 1] = hexArray[v and 0x0F]
        }
        return String(hexChars)
    }

    /**
     * Expected certificate hash for checkTamper, compared as 40 upper-case hex characters.
     */
    private val validationJNI: String
        get() = "E76E0A04DFE3681FA61A7FC50B2E750188AF328C"

    /**
     * The system calls this on Android 10 and later with true when this activity becomes the top
     * resumed one, and with false when it stops being so. The value sent to Dart is the inverse:
     * false on gaining top position and true on losing it.
     */
    override fun onTopResumedActivityChanged(isTopResumedActivity: Boolean) {
        if(isTopResumedActivity) {
            println("HomeActivity.onResume")
            // A new MethodChannel object with the same name is created for each send; it only
            // invokes Dart, so no handler is registered on it.
            MethodChannel(
                flutterEngine!!.dartExecutor.binaryMessenger,
                "com.example.myapp/my_channel"
            ).invokeMethod("myMethod", false)
        } else {
            println("HomeActivity.onPaused")
            MethodChannel(
                flutterEngine!!.dartExecutor.binaryMessenger,
                "com.example.myapp/my_channel"
            ).invokeMethod("myMethod", true)
        }
    }

    // PDF render function
    private fun renderPdf(filePath: String, password: String): List<ByteArray> {
        val file = File(filePath)
        // If the file is missing or unreadable, open throws, and the channel handler reports that
        // as PDF_ERROR.
        val fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        // If PdfRenderer rejects the file, for example because it is corrupt or needs a password,
        // the descriptor is closed here before rethrowing, because the later finally block is
        // never reached.
        val pdfRenderer = try {
            PdfRenderer(fileDescriptor)
        } catch (e: Exception) {
            fileDescriptor.close()
            throw e
        }

        val renderedPages = mutableListOf<ByteArray>()

        try {
            for (i in 0 until pdfRenderer.pageCount) {
                // PdfRenderer allows only one open page at a time, so each page must be closed before
                // the next openPage, also when rendering it fails.
                val page = pdfRenderer.openPage(i)
                try {
                    // Page width and height are in points but are used directly as pixels, so a
                    // 612 by 792 page becomes a 612 by 792 ARGB_8888 bitmap.
                    val bitmap = Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888)
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)

                    val byteArrayOutputStream = ByteArrayOutputStream()
                    // PNG is lossless, so the quality value of 100 is ignored. A 612 by 792 bitmap
                    // takes 612 × 792 × 4 = 1,938,816 bytes, and the PNG bytes of every page stay
                    // in memory until the list is returned.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)

                    renderedPages.add(byteArrayOutputStream.toByteArray())
                } finally {
                    page.close()
                }
            }
        } finally {
            // The renderer is closed before the descriptor it reads from, whether or not every page
            // rendered.
            pdfRenderer.close()
            fileDescriptor.close()
        }

        return renderedPages
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        // Prevent screen capture
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)

        // Enable edge-to-edge UI
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // The window flags are set before super.onCreate, so they are already in place when
        // FlutterActivity creates its view during that call.
        super.onCreate(savedInstanceState)
    }
}

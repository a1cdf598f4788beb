/*
 * Holds environment checks that the activity's security channel calls one at a time, each
 * returning a Boolean: an active VPN transport, JVM HTTP proxy properties, a connected cast route,
 * touch exploration, and the developer options setting. The class keeps no fields, so a single
 * instance can serve every call, and the checks that need system services receive a Context.
 */
package com.tech.dubeyinst

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import android.view.accessibility.AccessibilityManager

import androidx.mediarouter.media.MediaControlIntent
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter

class SecurityManager() {


     /**
      * Only the currently active network is examined; when no active network exists, the
      * capabilities are null and the result is false.
      */
     fun isVPNEnabled(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val nc = cm.getNetworkCapabilities(cm.activeNetwork)
        return nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
    }

     fun checkIsProxyEnabled(): Boolean {
        var enabled = false
        try {
            val proxyHost = System.getProperty("http.proxyHost")
            val proxyPort = System.getProperty("http.proxyPort")
            if (!proxyHost.isNullOrEmpty() && proxyHost != "null" && !proxyPort.isNullOrEmpty() && proxyPort != "null") {
                enabled = true
            }
        } catch (e: Exception) {
        }
        return enabled
    }

     fun isCastingEnabled(context: Context): Boolean {
        val mediaRouter = MediaRouter.getInstance(context)
        // With at most one route, usually just the default one, there is no cast target, so the
        // check ends early.
        if (mediaRouter.routes.size <= 1) {
            return false
        }

        val selector = MediaRouteSelector.Builder()
            .addControlCategory(MediaControlIntent.CATEGORY_LIVE_VIDEO)
            .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
            .build()
        // The callback only runs later on the main looper, so the routes known now decide the answer
        // and the callback is removed again before returning.
        var isCastingEnabled = mediaRouter.routes.any {
            // A route counts only when it is not the default route, supports live video or remote
            // playback, and is connecting or connected.
            it != mediaRouter.defaultRoute && it.matchesSelector(selector) &&
                    it.connectionState != MediaRouter.RouteInfo.CONNECTION_STATE_DISCONNECTED
        }
        val callback = object : MediaRouter.Callback() {
            override fun onRouteChanged(router: MediaRouter, route: MediaRouter.RouteInfo) {
                super.onRouteChanged(router, route)
                isCastingEnabled =
                    route != mediaRouter.defaultRoute && (route.connectionState == MediaRouter.RouteInfo.CONNECTION_STATE_DISCONNECTED).not()
            }
        }
        mediaRouter.addCallback(
            selector,
            callback,
        )
        mediaRouter.removeCallback(callback)

        return isCastingEnabled
    }

     /**
      * Touch exploration, which TalkBack turns on, is required in addition to accessibility being
      * enabled. Accessibility services that do not request touch exploration therefore give false.
      */
     fun isGoogleTalkbackActive(context: Context): Boolean {
        val accessibilityManager =
            context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager?
        return accessibilityManager != null &&
                accessibilityManager.isEnabled &&
                accessibilityManager.isTouchExplorationEnabled
    }

    /**
     * Reads DEVELOPMENT_SETTINGS_ENABLED with a default of 0, so a missing setting counts as off
     * and only the value 1 gives true.
     */
    fun isDeveloperModeEnabled(context: Context): Boolean {
        var devOptionEnabled = false

        // 0 = off, 1 = on
        try {
            devOptionEnabled = Settings.Secure.getInt(
                context.contentResolver,
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0
            ) == 1
            return devOptionEnabled
        } catch (e: Settings.SettingNotFoundException) {
        }
        return devOptionEnabled
    }

}

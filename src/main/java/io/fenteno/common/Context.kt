/*
 * Context helpers: TV detection, the device-type name built on it, and paywall strings resolved in
 * the language of the presentation on screen.
 */
package io.fenteno.common

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import androidx.annotation.StringRes
import io.fenteno.views.template.PLYViewController
import java.util.Locale

/** True on a TV: a television UI mode, or a device with the leanback feature. */
fun Context.isTV(): Boolean =
    (resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION ||
        packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)

/** "TV" on a TV, else "phone". */
fun Context.getDeviceType(): String = if (isTV()) "TV" else "phone"

/**
 * Both functions compile to a static getDeviceType(Context), so renaming this one on the JVM
 * avoids the signature clash.
 */
@JvmName("deviceTypeOf")
fun getDeviceType(context: Context): String = context.getDeviceType()

/** The string in the language of the displayed paywall, else in the device's. */
fun Context.plyPaywallString(@StringRes id: Int): String {
    val language = PLYViewController.current?.presentation?.language ?: return getString(id)
    // Works on a copy of the configuration with the paywall's locale; for example "fr" yields
    // French resources. The context's own configuration stays unchanged.
    val configuration = Configuration(resources.configuration).apply { setLocale(Locale.forLanguageTag(language)) }
    return createConfigurationContext(configuration).getString(id)
}

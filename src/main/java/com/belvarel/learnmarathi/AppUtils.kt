/*
 * Returns the version name of the app's own package, looked up by its package name with no flags;
 * the result can be null.
 */
package com.belvarel.learnmarathi

import android.content.Context

object AppUtils {

    /** The versionName of the app's manifest, as PackageManager reports it. */
    fun getAppVersionName(context: Context): String? =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
}

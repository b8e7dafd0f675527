package com.renvavan.localchat.updates

/** Release record describing an available app update. */
data class AppUpdate(
    val versionCode: Long,
    val versionName: String,
    val minSdk: Int,
    val apkUrl: String,
    val sha256: String,
    val sizeBytes: Long,
    val notes: List<String>,
    val publishedAt: String,
) {
    /** True when this release is newer than the installed version and supports the device SDK. */
    fun isNewerThan(installed: Long, sdk: Int): Boolean =
        versionCode > installed && sdk >= minSdk
}

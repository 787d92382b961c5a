/*
 * Pairs Android update info with a hotfix config that may be null.
 */
package kr.evrorel.qrwidget.update

data class RemoteManifest(
    val android: AndroidUpdateInfo,
    val hotfix: HotfixConfig?,
)

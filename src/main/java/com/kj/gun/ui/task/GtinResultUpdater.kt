/*
 * Writes a resolved GTIN match into the activity's result text after a fixed summary prefix,
 * skipping activities that are finishing.
 */
package com.kj.gun.ui.task

internal class GtinResultUpdater(
    private val activity: ReceiveSnActivity,
    private val summary: String
) : (GtinResolve.Match) -> Unit {
    override fun invoke(match: GtinResolve.Match) {
        if (activity.isFinishing) return
        activity.tvGtinResult.text = "$summary · ${match.lineText()}"
    }
}

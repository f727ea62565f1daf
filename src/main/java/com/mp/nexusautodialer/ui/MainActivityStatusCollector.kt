/*
 * Shows each emitted status as "Stato: " plus the value on the activity, then reloads its log.
 */
package com.mp.nexusautodialer.ui

import kotlinx.coroutines.flow.FlowCollector

internal class MainActivityStatusCollector(private val activity: MainActivity) : FlowCollector<String> {
    override suspend fun emit(value: String) { activity.statusText.text = "Stato: $value"; activity.refreshLog() }
}

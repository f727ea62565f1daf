/*
 * Passes each emitted list of live calls to MainActivity.renderLive, so the activity redraws on
 * every emission.
 */
package com.mp.nexusautodialer.ui

import com.mp.nexusautodialer.service.LiveCall
import kotlinx.coroutines.flow.FlowCollector

internal class MainActivityLiveCollector(private val activity: MainActivity) : FlowCollector<List<LiveCall>> {
    override suspend fun emit(value: List<LiveCall>) { activity.renderLive(value) }
}

/*
 * Semantics block that marks a node as a polite live region, so screen readers announce its
 * changes without interrupting.
 */
package com.example.a11ynotes.ui

import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion

internal val PoliteLiveRegion: (((androidx.compose.ui.semantics.SemanticsPropertyReceiver).() -> kotlin.Unit)) = {
    liveRegion = LiveRegionMode.Polite
}

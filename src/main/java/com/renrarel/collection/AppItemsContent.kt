/*
 * Draws grid cell number index as a SpotCard from its list; clicking stores that spot's id in the
 * shared selection, then sets the screen state to detail.
 */
package com.renrarel.collection

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AppItemsContent(
    private val items: List<Spot>,
    private val selected: MutableState<String?>,
    private val screen: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        with(scope) {
            val spot = items[index]
            SpotCard(spot) { selected.value = spot.id; screen.value = "detail" }
        }
    }
}

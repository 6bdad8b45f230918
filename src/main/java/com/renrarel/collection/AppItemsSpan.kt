/*
 * Maps a grid index to its cell span by applying the span function, inside the given span scope,
 * to that list item.
 */
package com.renrarel.collection

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class AppItemsSpan(
    private val span: LazyGridItemSpanScope.(Spot) -> GridItemSpan,
    private val items: List<Spot>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}

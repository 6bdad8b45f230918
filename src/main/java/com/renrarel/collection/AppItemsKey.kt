/*
 * Maps a grid index to the key of that list item.
 */
package com.renrarel.collection

internal class AppItemsKey(
    private val key: (Spot) -> Any,
    private val items: List<Spot>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}

/*
 * Maps a grid index to the content type of that list item.
 */
package com.renrarel.collection

internal class AppItemsContentType(
    private val contentType: (Spot) -> Any?,
    private val items: List<Spot>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}

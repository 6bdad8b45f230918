/*
 * A per-item function that gives null for every Spot.
 */
package com.renrarel.collection

internal object AppItemsNullKey : (Spot) -> Any? {
    override fun invoke(item: Spot): Any? = null
}

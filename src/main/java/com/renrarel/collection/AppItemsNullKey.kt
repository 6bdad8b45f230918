package com.renrarel.collection

internal object AppItemsNullKey : Function1<Spot, Any?> {
    /**
     * Every Spot maps to null, whatever its fields.
     */
    override fun invoke(item: Spot): Any? = null
}

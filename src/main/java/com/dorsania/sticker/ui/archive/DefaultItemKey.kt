package com.dorsania.sticker.ui.archive

/**
 * The grid's default content type for an item: always null.
 */
object DefaultItemKey : (Any) -> Any? {
    /**
     * Every item maps to null, so all items share one content type.
     */
    override fun invoke(item: Any) = null
}

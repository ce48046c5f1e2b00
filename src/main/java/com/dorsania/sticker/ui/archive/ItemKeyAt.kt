package com.dorsania.sticker.ui.archive

/**
 * Turns a per-item key function into the index-based key the grid asks for.
 */
class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Throws if index is outside items; the grid needs distinct keys.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

/*
 * Maps a list index to its item's key by looking up items.
 */
package com.valvinor.finances.nativeapp.ui.screens

internal class BillLinkItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}

/*
 * Turns a list index into the key of the item at that index.
 */
package com.valvinor.finances.nativeapp.ui.screens

class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}

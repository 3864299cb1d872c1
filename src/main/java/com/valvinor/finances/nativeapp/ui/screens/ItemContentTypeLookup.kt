/*
 * Maps a list index to its item's content type through contentType.
 */
package com.valvinor.finances.nativeapp.ui.screens

class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}

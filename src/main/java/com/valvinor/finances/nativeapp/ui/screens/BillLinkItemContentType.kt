/*
 * Adapts an item-based content type function to an index-based one over items.
 */
package com.valvinor.finances.nativeapp.ui.screens

internal class BillLinkItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

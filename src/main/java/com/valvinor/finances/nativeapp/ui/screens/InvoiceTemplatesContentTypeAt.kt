/*
 * Adapts a per-item content-type function into an index-based lookup over the given list.
 */
package com.valvinor.finances.nativeapp.ui.screens

private class InvoiceTemplatesContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

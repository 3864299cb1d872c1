/*
 * Maps a list index to the content type of that item.
 */
package com.valvinor.finances.nativeapp.ui.screens

internal fun TaxesItemsContentType(contentType: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? =
    { idx -> contentType(items[idx]) }

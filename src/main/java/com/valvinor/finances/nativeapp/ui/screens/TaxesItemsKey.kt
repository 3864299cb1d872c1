/*
 * Maps a list index to the key of that item.
 */
package com.valvinor.finances.nativeapp.ui.screens

internal fun TaxesItemsKey(key: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? =
    { idx -> key(items[idx]) }

package com.valvinor.finances.nativeapp.ui.screens

// Default list item key: none, so the item's position is used
object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}

/*
 * Content type function that gives null for every item.
 */
package com.valvinor.finances.nativeapp.ui.screens

internal object BillLinkNoContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}

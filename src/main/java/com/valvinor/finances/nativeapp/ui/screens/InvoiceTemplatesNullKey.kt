/*
 * Function object that ignores its argument and always returns null.
 */
package com.valvinor.finances.nativeapp.ui.screens

private object InvoiceTemplatesNullKey : (Any?) -> Any? {
    override fun invoke(t: Any?): Any? {
        return null
    }
}

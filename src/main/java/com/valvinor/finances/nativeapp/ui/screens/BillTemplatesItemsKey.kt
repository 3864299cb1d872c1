/*
 * A function object that returns null for every input it receives.
 */
package com.valvinor.finances.nativeapp.ui.screens

private object BillTemplatesItemsKey : (Any) -> Any? {
    override fun invoke(it: Any): Any? = null
}

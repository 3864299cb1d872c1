/*
 * Key function that gives every item a null key.
 */
package com.valvinor.finances.nativeapp.ui.screens

internal val TaxesItemsDefaultKey: (Any?) -> Any? = { null }

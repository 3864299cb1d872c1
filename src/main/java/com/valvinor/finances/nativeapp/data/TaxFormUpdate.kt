package com.valvinor.finances.nativeapp.data

/**
 * The fields of a tax return's form to store, as text keyed by field name.
 */
data class TaxFormUpdate(val form: Map<String, String>)

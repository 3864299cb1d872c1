/*
 * Federal return snapshot keyed by filing and return id, holding status plus string-to-string form
 * and computed maps.
 */
package com.valvinor.finances.nativeapp.data

data class TaxFederalSnapshot(val filingId: Int, val returnId: Int, val status: String, val form: Map<String, String>, val computed: Map<String, String>)

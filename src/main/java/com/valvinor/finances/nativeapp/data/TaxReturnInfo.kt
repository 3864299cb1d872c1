/*
 * Return record with integer id; jurisdiction code, display name, status and implementation are
 * all non-null strings.
 */
package com.valvinor.finances.nativeapp.data

data class TaxReturnInfo(val id: Int, val jurisdictionCode: String, val displayName: String, val status: String, val implementation: String)

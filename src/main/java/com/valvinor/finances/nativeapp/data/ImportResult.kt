/*
 * Import outcome with a count, a parser string, and importedRows, which defaults to null.
 */
package com.valvinor.finances.nativeapp.data

data class ImportResult(
    val imported: Int,
    val parser: String,
    val importedRows: Int? = null,
)

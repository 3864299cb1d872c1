/*
 * Builds a click handler that opens the given filing by its id.
 */
package com.valvinor.finances.nativeapp.ui.screens

import com.valvinor.finances.nativeapp.data.TaxFilingInfo

internal fun TaxesOpenAction(onOpen: (Int) -> Unit, t: TaxFilingInfo): () -> Unit = { onOpen(t.id) }

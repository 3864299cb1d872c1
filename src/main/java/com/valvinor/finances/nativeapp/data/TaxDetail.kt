/*
 * Pairs one filing record with a list of return records; neither may be null.
 */
package com.valvinor.finances.nativeapp.data

data class TaxDetail(val filing: TaxFilingInfo, val returns: List<TaxReturnInfo>)

package com.valvinor.finances.nativeapp.ui.screens

import com.valvinor.finances.nativeapp.data.BillLinkCandidateInfo

/**
 * Maps a list index to the content type of the candidate at that index.
 */
class TransferLinkItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<BillLinkCandidateInfo>,
) : (Int) -> Any? {
    /**
     * The index must be within items, or this throws IndexOutOfBoundsException.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}

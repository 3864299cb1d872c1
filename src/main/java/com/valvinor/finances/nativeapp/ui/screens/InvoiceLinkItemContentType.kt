/*
 * Turns a per-candidate content-type lambda into an index lambda by reading items at that index;
 * an out-of-range index throws.
 */
package com.valvinor.finances.nativeapp.ui.screens

import com.valvinor.finances.nativeapp.data.BillLinkCandidateInfo

private class InvoiceLinkItemContentType(private val contentType: (BillLinkCandidateInfo) -> Any?, private val items: List<BillLinkCandidateInfo>) : (Int) -> Any? {
            override fun invoke(p1: Int): Any? = contentType(items[p1])
        }

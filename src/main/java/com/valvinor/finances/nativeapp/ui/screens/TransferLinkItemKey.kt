/*
 * Maps a list index to the key of the candidate at that index, for callbacks that take an index.
 */
package com.valvinor.finances.nativeapp.ui.screens

import com.valvinor.finances.nativeapp.data.BillLinkCandidateInfo

internal class TransferLinkItemKey(private val key: (BillLinkCandidateInfo) -> Any, private val items: List<BillLinkCandidateInfo>) : (Int) -> Any {
                                override fun invoke(p1: Int): Any = key(items[p1])
                            }

/*
 * Content-type lambda that gives null for any item passed to it.
 */
package com.valvinor.finances.nativeapp.ui.screens

internal object TransferLinkItemNoContentType : (Any) -> Any? {
                                override fun invoke(p1: Any): Any? = null
                            }

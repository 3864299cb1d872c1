/*
 * Holds one category's id, name, color and type; parentId may be null.
 */
package com.valvinor.finances.nativeapp.data

data class CategoryInfo(val id: Int, val parentId: Int?, val name: String, val color: String, val type: String)

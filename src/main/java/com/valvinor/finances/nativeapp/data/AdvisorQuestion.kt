/*
 * Describes one advisor prompt with its group and type; options may be null.
 */
package com.valvinor.finances.nativeapp.data

data class AdvisorQuestion(
    val id: String,
    val group: String,
    val type: String,
    val prompt: String,
    val options: List<String>?,
)

package com.valvinor.finances.nativeapp.data

/** A transaction template. */
data class TemplateInfo(
    val id: Int,
    val name: String,
    val vendor: String? = null,
    val descriptor: String? = null,
    /** Display name of the category this template maps to. */
    val categoryName: String? = null,
    val amountFixed: Double? = null,
    val autoGenerate: Boolean = false,
    val categoryId: Int? = null,
    val vendorId: Int? = null,
    val notes: String? = null,
)

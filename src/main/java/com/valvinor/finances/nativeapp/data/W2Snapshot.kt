package com.valvinor.finances.nativeapp.data

/** All W-2 forms for one year. */
data class W2Snapshot(
    val year: Int,
    val employeeCount: Int,
    val forms: List<W2FormInfo>
)

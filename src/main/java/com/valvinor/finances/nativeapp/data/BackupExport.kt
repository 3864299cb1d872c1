package com.valvinor.finances.nativeapp.data

/** A full JSON backup and its size in bytes. */
data class BackupExport(val json: String, val sizeBytes: Int)

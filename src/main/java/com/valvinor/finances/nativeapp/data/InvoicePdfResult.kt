/*
 * Carries a PDF's filename, MIME type and raw bytes as one value.
 */
package com.valvinor.finances.nativeapp.data

data class InvoicePdfResult(
    val filename: String,
    val mime: String,
    val pdfBytes: ByteArray
) {
    /** Compares the PDF by content, as [hashCode] hashes it. */
    override fun equals(other: Any?): Boolean =
        other is InvoicePdfResult && filename == other.filename && mime == other.mime &&
            pdfBytes.contentEquals(other.pdfBytes)

    /**
     * Uses contentHashCode so arrays with equal bytes hash alike, matching equals; an array's own
     * hash is by identity.
     */
    override fun hashCode(): Int {
        var result = filename.hashCode()
        result = 31 * result + mime.hashCode()
        result = 31 * result + pdfBytes.contentHashCode()
        return result
    }
}

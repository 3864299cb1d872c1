/*
 * A click handler that passes the captured template's id to onEdit each time it is invoked.
 */
package com.valvinor.finances.nativeapp.ui.screens

import com.valvinor.finances.nativeapp.data.TemplateInfo

private class EditTemplateClick(
    private val onEdit: (Int) -> Unit,
    private val t: TemplateInfo
) : () -> Unit {
    override fun invoke() {
        onEdit(t.id)
    }
}

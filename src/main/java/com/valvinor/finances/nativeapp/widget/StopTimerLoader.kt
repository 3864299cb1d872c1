/*
 * Fills Compose state for the stop-timer form: resolves the worker's contact id, loads customers
 * and active products, and puts any failure message into the error state. loadLookups only builds
 * a StopTimerLoader and runs load once.
 */
package com.valvinor.finances.nativeapp.widget

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.CopperApp
import com.valvinor.finances.nativeapp.data.CustomerInfo
import com.valvinor.finances.nativeapp.data.ProductInfo
import java.time.LocalDate
import java.time.format.DateTimeFormatter

suspend fun loadLookups(
    app: CopperApp,
    contactId: MutableIntState,
    customers: MutableState<List<CustomerInfo>>,
    products: MutableState<List<ProductInfo>>,
    error: MutableState<String?>,
) = StopTimerLoader(app, contactId, customers, products, error).load()

class StopTimerLoader(
    private val app: CopperApp,
    private val contactId: MutableIntState,
    private val customers: MutableState<List<CustomerInfo>>,
    private val products: MutableState<List<ProductInfo>>,
    private val error: MutableState<String?>,
) {
    suspend fun load() {
        try {
            val store = app.container.tokenStore
            var personId = store.getSelfContactId()
            if (personId == null || personId <= 0) {
                // No cached worker id: take it from today's time entries and remember it
                val today = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)
                // The entries response may carry no id; a null id is not cached, so the next load
                // tries again.
                personId = app.container.api.timeEntries(today, today).selfContactId
                if (personId != null) store.setSelfContactId(personId)
            }
            // 0 marks 'no worker'; StopTimerSaver.save refuses to post while the id is 0 or less.
            contactId.intValue = personId ?: 0
            customers.value = app.container.api.customers()
            products.value = app.container.api.products().filter { it.isActive }
        } catch (t: Exception) {
            // A failure stops the remaining steps, so lists not yet loaded keep their earlier
            // values; a null message sets error to null.
            error.value = t.message
        }
    }
}

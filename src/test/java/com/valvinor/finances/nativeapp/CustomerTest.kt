/*
 * Drives the customer screens through Compose UI tests against the stub server, then reads the
 * server's store to check what each action wrote. Each test signs in at a route, acts through the
 * private helpers and asserts on both the screen text and the rows of entity 1. Before acting, the
 * helpers scroll the screen's list to a matcher, because items below the fold are not in the
 * semantics tree until scrolled into view. Row counts rely on the seeded data: two invoices, one
 * customer, one product and one template.
 */
package com.valvinor.finances.nativeapp

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import copper.stub.json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CustomerTest : AppTest() {
    /**
     * Reads the rows of collection [coll] for [entity] straight from the stub server's store,
     * without going through the app.
     */
    private fun rows(coll: String, entity: Int = 1) = server.store.list(entity, coll)

    /** Scrolls the screen's list to [m], waiting for it to load. */
    private fun scrollTo(m: SemanticsMatcher) = compose.waitUntil(WAIT_MS) {
        // performScrollToNode throws while the list or a matching item is not there yet.
        // runCatching turns that into false, so waitUntil keeps retrying until WAIT_MS runs out.
        runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(m) }.isSuccess
    }

    /** Types into the text field labelled [label] of the screen's list. */
    private fun type(label: String, text: String) {
        // Requiring a set-text action picks the editable field that carries this label, not
        // another node that shows the same words.
        val m = hasText(label) and hasSetTextAction()
        scrollTo(m)
        compose.onNode(m).performTextReplacement(text)
    }

    /** Clicks the clickable [text] of the screen's list, scrolling to it first. */
    private fun tap(text: String) {
        // Requiring a click action skips plain text with the same words, such as a field's value
        // or a heading.
        val m = hasText(text) and hasClickAction()
        scrollTo(m)
        compose.onNode(m).performClick()
    }

    @Test
    fun overviewShowsOpenInvoicesAndLinksToTheTabs() {
        signIn(route = "customer")
        waitForText("Open invoices")
        waitForText("$450.00")
        // More than one node shows "Products". Clicking the first one opens that tab, whose list
        // holds the seeded product.
        compose.onAllNodesWithText("Products")[0].performClick()
        waitForText("Consulting hour")
    }

    @Test
    fun formsWithoutCustomerAccessShowTheLoadError() {
        // Leaving the member with only a banking section removes customer access, so the form's
        // load fails and shows its error.
        server.store.update(1, "members", 1, json("sections" to json("banking" to "edit")))
        signIn(route = "customer/recurring/new")
        waitForText("No access to customer")
        // The template form still renders its title while its load fails, so both texts appear.
        open("customer/templates/1")
        waitForText("Edit template")
        waitForText("No access to customer")
    }

    @Test
    fun createInvoiceWithLinesComputesTotalsAndShowsTheDetail() {
        signIn(route = "customer/invoices")
        waitForText("INV-0001 · Maple Street Co-op")
        tap("New invoice")
        click("Customer: None")
        click("Maple Street Co-op")
        type("Tax rate %", "10")
        tap("Add line")
        type("Description", "Design work")
        type("Qty", "2")
        type("Price", "100")
        tap("+ Add line from product")
        click("Consulting hour · CONS-1 · \$95.00")
        tap("Save invoice")
        // INV-0003 appearing after the two seeded invoices shows that the save went through.
        waitForText("INV-0003")
        val inv = rows("invoices").last()
        assertEquals("Maple Street Co-op", inv.getString("vendor_name"))
        // Tax only on the taxable line: 200 + 10% of 200, plus the product's untaxed 95.
        assertEquals(20.0, inv.getDouble("tax_amount"), 0.001)
        assertEquals(315.0, inv.getDouble("balance_due"), 0.001)
        // There are two lines: the typed design line and the one added from the product.
        assertEquals(2, inv.getJSONArray("lines").length())
    }

    @Test
    fun anInvoiceWithoutDescribedLinesIsRefused() {
        signIn(route = "customer/invoice/new")
        tap("Add line")
        tap("Save invoice")
        waitForText("Add at least one line")
        // Still two invoices, so the refused save wrote nothing.
        assertEquals(2, rows("invoices").size)
    }

    @Test
    fun linkingABankCreditRecordsThePayment() {
        // A credit of 450 equals the invoice's open $450.00, so linking it settles the invoice in
        // full.
        val tx = server.store.insert(1, "transactions", json(
            "date" to "2026-01-05", "description" to "Maple payment", "amount" to 450.0, "type" to "credit",
            "account_name" to "Everyday Checking", "account_id" to 1, "is_transfer" to false,
        ))
        signIn(route = "customer/invoice/1")
        tap("Link bank payment")
        // Waiting for another transaction shows that the picker's list has loaded before the new
        // credit is picked.
        waitForText("Paycheck")
        click("Maple payment")
        // Scrolling to the payments section waits for the detail to reload before the store is
        // read.
        scrollTo(hasText("Payments"))
        val inv = server.store.find(1, "invoices", 1)!!
        assertEquals("paid", inv.getString("status"))
        assertEquals(0.0, inv.getDouble("balance_due"), 0.001)
        // The credit is linked back to invoice 1.
        assertEquals(1, server.store.find(1, "transactions", tx.getInt("id"))!!.getInt("invoice_id"))
    }

    @Test
    fun customersCreateEditDelete() {
        signIn(route = "customer/customers")
        tap("New customer")
        tap("Save customer")
        waitForText("Customer name is required")
        compose.onNodeWithText("Customer name is required").assertIsDisplayed()
        type("Name", "Acme")
        type("Email", "a@acme.test")
        tap("Save customer")
        // One seeded customer plus the new one. Waiting on the store avoids reading it before the
        // save lands.
        compose.waitUntil(WAIT_MS) { rows("customers").size == 2 }
        val created = rows("customers").last()
        // Blank optional fields are sent as null.
        assertTrue(created.isNull("company_name") && created.isNull("city"))

        waitForText("Maple Street Co-op")
        tap("Acme")
        // A field holding Acme shows that the edit form has loaded the stored customer, so typing
        // does not race the load.
        waitFor(hasText("Acme") and hasSetTextAction())
        type("City", "Austin")
        tap("Save customer")
        // The list row joins email and city, so this text shows the edit was saved.
        waitForText("a@acme.test · Austin")

        tap("Acme")
        tap("Delete customer")
        waitForText("Maple Street Co-op")
        assertEquals(1, rows("customers").size)
    }

    @Test
    fun productsCreateEditDelete() {
        signIn(route = "customer/products")
        tap("New product")
        type("Name", "Widget")
        type("Unit price", "12.5")
        // Taxable starts on, so this tap turns it off, as the assertion below checks.
        tap("Taxable")
        tap("Save product")
        // The list is back once 12.5 shows as $12.50.
        waitForText("\$12.50")
        assertFalse(rows("products").last().getBoolean("taxable"))

        tap("Widget")
        waitFor(hasText("Widget") and hasSetTextAction())
        // Price text that does not parse leaves the stored price.
        type("Unit price", "12,75")
        // Clearing Active makes the list row read inactive after saving.
        tap("Active")
        tap("Save product")
        waitForText("inactive")
        assertEquals(12.5, rows("products").last().getDouble("unit_price"), 0.001)

        tap("Widget")
        tap("Delete product")
        waitForText("Consulting hour")
        assertEquals(1, rows("products").size)
    }

    @Test
    fun invoiceTemplatesCreateEditDelete() {
        signIn(route = "customer/templates")
        waitForText("Monthly retainer")
        tap("New template")
        type("Template name", "Web build")
        tap("+ Add line from product")
        click("Consulting hour · CONS-1 · \$95.00")
        tap("Save")
        // One seeded template plus the new one.
        compose.waitUntil(WAIT_MS) { rows("invoice_templates").size == 2 }
        waitForText("New template")
        scrollTo(hasText("Web build"))
        val tpl = rows("invoice_templates").last()
        // The product line keeps the product's id, which is 1 for the seeded Consulting hour.
        assertEquals(1, tpl.getJSONArray("lines").getJSONObject(0).getInt("item_id"))

        // The second Open / Edit is clicked. Deleting it leaves Monthly retainer and one template,
        // which shows it was the new one.
        compose.onAllNodesWithText("Open / Edit")[1].performClick()
        waitForText("Edit template")
        tap("Delete template")
        waitForText("Monthly retainer")
        assertEquals(1, rows("invoice_templates").size)
    }

    @Test
    fun recurringInvoicesCreateToggleDelete() {
        signIn(route = "customer/recurring")
        tap("Create recurrence")
        click("Template: Select")
        click("Monthly retainer")
        tap("Create")
        // The customer comes from the template's default.
        waitForText("Maple Street Co-op · monthly", substring = true)
        // onNode needs exactly one match, so the recurrence's active switch is the only toggleable
        // node, and this tap pauses it.
        compose.onNode(isToggleable()).performClick()
        // single() also checks that exactly one recurrence exists.
        compose.waitUntil(WAIT_MS) { !rows("invoice_recurrences").single().getBoolean("is_active") }
        tap("Delete")
        waitForText("No recurring invoices")
        assertTrue(rows("invoice_recurrences").isEmpty())
    }
}

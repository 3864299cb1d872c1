/*
 * Tests the budget, assets, taxes and advisor screens through the UI, checking both the text shown
 * and the rows the server in the test JVM stores. Fields are found by label among nodes that
 * accept text, since a text field's label is part of its text, and type clears a field before
 * typing. The lazy flag picks the layout: with it, helpers scroll a lazy list until the node
 * exists; without it, they wait for the node and scroll a plain column to it. tap also waits for
 * the button to be enabled, since running saves and reloads disable buttons.
 */
package com.valvinor.finances.nativeapp

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CompanyTest : AppTest() {
    /**
     * Substring matching lets the label match a field whose text also holds other content, such as
     * its current value.
     */
    private fun labelled(label: String) = hasSetTextAction() and hasText(label, substring = true)

    private fun field(label: String) = compose.onNode(labelled(label))

    /** Replaces the text of the field labelled [label], in a scrolling column or (with [lazy]) a lazy list. */
    private fun type(label: String, text: String, lazy: Boolean = false) {
        // A lazy list creates a field only once scrolled near it, so it is scrolled to; a plain
        // scrolling column already holds every field, so the test only waits for it.
        if (lazy) scrollTo(labelled(label)) else compose.waitUntil(WAIT_MS) { compose.onAllNodes(labelled(label)).fetchSemanticsNodes().isNotEmpty() }
        if (!lazy) field(label).performScrollTo()
        // Clearing first replaces loaded or default text instead of appending to it.
        field(label).performTextClearance()
        field(label).performTextInput(text)
    }

    /** Scrolls the screen's lazy list to [matcher], waiting until the list holds it. */
    private fun scrollTo(matcher: SemanticsMatcher) =
        compose.waitUntil(WAIT_MS) { runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(matcher) }.isSuccess }

    private fun see(text: String) = scrollTo(hasText(text, substring = true))

    /** Clicks [text] once it is enabled, as a user waits for a button that a running save or reload disables. */
    private fun tap(text: String, lazy: Boolean = false) {
        val enabled = hasText(text) and isEnabled()
        if (lazy) scrollTo(enabled) else compose.waitUntil(WAIT_MS) { compose.onAllNodes(enabled).fetchSemanticsNodes().isNotEmpty() }
        // performScrollTo is used only for a plain column; in a lazy list, scrolling to the node
        // has already brought it on screen.
        compose.onNode(enabled).let { if (!lazy) it.performScrollTo() else it }.performClick()
    }

    /** Waits until a field of the opened form holds [value], loaded from the server. */
    private fun loaded(value: String) = waitFor(hasSetTextAction() and hasText(value))

    private fun rows(coll: String, entityId: Int = 1) = server.store.list(entityId, coll)

    @Test
    fun budgetItemCreatedWithACategoryShowsTheMonthsActual() {
        signIn(route = "more/budget")
        see("Groceries")
        tap("Create new budget item", lazy = true)
        type("Name", "Power bill")
        type("Amount", "130")
        tap("Category: None")
        tap("Utilities · expense")
        tap("Save")
        scrollTo(hasText("Power bill"))
        // Utilities spending this month in the seed: one $120 debit.
        compose.onNode(hasText("Power bill")).assert(hasText("Actual $120.00"))
        val item = rows("budget_items").single { it.getString("name") == "Power bill" }
        // Utilities is category 3, so the picked category was saved with the item.
        assertEquals(3, item.getInt("category_id"))
        assertEquals(130.0, item.getDouble("amount"), 0.001)
    }

    @Test
    fun budgetItemEditsAndDeletes() {
        signIn(route = "more/budget")
        tap("Utilities", lazy = true)
        loaded("Utilities")
        type("Amount", "175")
        tap("Save")
        see("Create new budget item")
        // Budget item 2 is Utilities in the seed, so its stored amount must now be 175.
        assertEquals(175.0, server.store.find(1, "budget_items", 2)!!.getDouble("amount"), 0.001)
        tap("Utilities", lazy = true)
        loaded("Utilities")
        tap("Delete budget item")
        see("Create new budget item")
        assertNull(server.store.find(1, "budget_items", 2))
    }

    @Test
    fun failedSaveLeavesTheFormAsTypedWithTheError() {
        signIn(route = "more/budget/new")
        type("Amount", "50")
        tap("Save")
        waitForText("Enter a name or pick a category")
        // The typed amount must survive the failed save, and the seed's three budget items must
        // stay three.
        field("Amount").assert(hasText("50"))
        assertEquals(3, rows("budget_items").size)
    }

    @Test
    fun assetCreatedAsAVehicleLogsMileage() {
        signIn(route = "more/assets")
        tap("+ New asset", lazy = true)
        type("Name", "Delivery van")
        type("Cost basis", "21000")
        // The form has one toggle, which marks the asset as a vehicle; onNode fails if more than
        // one node matches.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        tap("Save asset")
        // After saving, the asset's detail shows its mileage form in a lazy list, so these fields
        // use lazy scrolling.
        type("Trip date", "2026-03-02", lazy = true)
        type("Miles", "12.5", lazy = true)
        tap("Add mileage", lazy = true)
        see("12.5 mi")
        val id = rows("assets").single { it.getString("name") == "Delivery van" }.getInt("id")
        // Exactly one log has this date, and it must belong to the new asset.
        assertEquals(listOf(id), rows("mileage_logs").filter { it.getString("log_date") == "2026-03-02" }.map { it.getInt("asset_id") })
    }

    @Test
    fun assetDetailDeletesItsTripEditsAndDeletesTheAsset() {
        signIn(route = "more/assets")
        tap("Family car", lazy = true)
        // The trip's delete button is labelled with its date, read from the seed's single mileage
        // log.
        tap("Delete ${rows("mileage_logs").single().getString("log_date")} trip", lazy = true)
        compose.waitUntil(WAIT_MS) { rows("mileage_logs").isEmpty() }
        tap("Edit asset", lazy = true)
        loaded("Family car")
        type("Name", "Old family car")
        tap("Save asset")
        scrollTo(hasText("Delete asset"))
        assertEquals("Old family car", server.store.find(1, "assets", 1)!!.getString("name"))
        tap("Delete asset", lazy = true)
        see("+ New asset")
        assertNull(server.store.find(1, "assets", 1))
    }

    @Test
    fun mileageShowsOnlyForAVehicle() {
        signIn(route = "more/assets/2")
        see("Delete asset")
        // Searching the whole list finds no mileage form.
        assertTrue(runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Add mileage")) }.isFailure)
    }

    @Test
    fun taxesCreateAFilingAndOpenIt() {
        signIn(route = "more/taxes")
        see("2024")
        type("Year", "2023", lazy = true)
        tap("Create", lazy = true)
        waitForText("Tax 2023")
        see("Federal return")
        val filing = rows("tax_filings").single { it.getInt("tax_year") == 2023 }
        // Creating a filing also creates its federal return, tied by filing_id with jurisdiction
        // FEDERAL.
        assertTrue(rows("tax_returns").any { it.getInt("filing_id") == filing.getInt("id") && it.getString("jurisdiction_code") == "FEDERAL" })
    }

    @Test
    fun aYearThatIsNotANumberCreatesNoFiling() {
        signIn(route = "more/taxes")
        type("Year", "20ab", lazy = true)
        scrollTo(hasText("Create"))
        // "20ab" does not parse as a year, so Create stays disabled and the filings count stays at
        // the seed's one.
        compose.onNodeWithText("Create").assertIsNotEnabled()
        assertEquals(1, rows("tax_filings").size)
    }

    @Test
    fun federalWorksheetSavesAndAppliesTheBooks() {
        val year = LocalDate.now().year
        signIn()
        // The filing is created for the current year through the API after sign-in, and open then
        // routes to its federal worksheet.
        val id = runBlocking { container.api.createTaxFiling(year) }
        open("more/taxes/$id/federal")
        waitForText("single")
        type("W-2 wages", "1000", lazy = true)
        tap("Save", lazy = true)
        see("total_income")
        waitForText("1000.00")
        tap("Apply from books", lazy = true)
        val tx = rows("transactions").filter { it.getString("date").startsWith("$year") }
        // Credits add and debits subtract, giving the books' net for the year that Apply from
        // books adds to the 1000 of wages.
        val net = tx.sumOf { if (it.getString("type") == "credit") it.getDouble("amount") else -it.getDouble("amount") }
        see("total_income")
        // Locale.US fixes the decimal point, so a net of -12.5 gives "987.50".
        waitForText(String.format(Locale.US, "%.2f", 1000 + net))
        val form = rows("tax_returns").single { it.getInt("filing_id") == id }.getJSONObject("form")
        // The form stores its values as strings, so they are parsed before comparing.
        assertEquals(1000.0, form.getString("w2_wages").toDouble(), 0.001)
        assertEquals(net, form.getString("schedule_c_net").toDouble(), 0.01)
    }

    @Test
    fun federalDryRunKeepsTheStoredFormAndMarkBookedChangesStatus() {
        signIn(route = "more/taxes/1/federal")
        waitForText("52000")
        type("W-2 wages", "60000", lazy = true)
        tap("Dry-run", lazy = true)
        see("Dry-run complete.")
        // A dry run must leave the stored form at 52000 even though 60000 was typed.
        assertEquals("52000", server.store.find(1, "tax_returns", 1)!!.getJSONObject("form").getString("w2_wages"))
        tap("Mark booked into system of record", lazy = true)
        see("Marked booked.")
        assertEquals("booked", server.store.find(1, "tax_returns", 1)!!.getString("status"))
    }

    @Test
    fun stateReturnOpensComputesFromBooksSavesAndSubmits() {
        signIn(route = "more/taxes")
        tap("2024", lazy = true)
        see("+ Add MA return")
        // The filing's federal return has its own row, not one among the states.
        assertTrue(runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Open FEDERAL worksheet")) }.isFailure)
        tap("+ Add MA return", lazy = true)
        waitForText("MA worksheet")
        see("taxable_income")
        tap("Compute", lazy = true)
        see("Applied from books")
        // Compute's reload replaces the form and keeps the buttons disabled until it ends.
        scrollTo(hasText("Save changes") and isEnabled())
        type("state_tax_withheld", "40", lazy = true)
        tap("Save changes", lazy = true)
        see("Saved")
        tap("Submit", lazy = true)
        see("Submitted")
        val ma = rows("tax_returns").single { it.getString("jurisdiction_code") == "MA" }
        assertEquals("submitted", ma.getString("status"))
        // Save changes must have stored the typed withholding, and Submit must have moved the
        // return to submitted.
        assertEquals("40", ma.getJSONObject("form").getString("state_tax_withheld"))
        // The seed's 2024 has no transactions, so the books fill in zeros.
        assertEquals(0.0, ma.getJSONObject("form").getString("business_income").toDouble(), 0.001)
    }

    @Test
    fun advisorSavesAnswersShowsRecommendationsAndChats() {
        signIn(route = "more/advisor")
        see("Cash reserve on track")
        type("retirement plan", "no", lazy = true)
        tap("Save answers", lazy = true)
        see("Start a retirement plan")
        // The answer typed into the "retirement plan" field is stored under the retirement_plan
        // key.
        assertEquals("no", rows("advisor_answers").single().getJSONObject("answers").getString("retirement_plan"))
        type("Message", "How am I doing?", lazy = true)
        tap("Send", lazy = true)
        see("cash on hand is 10650.75")
    }
}

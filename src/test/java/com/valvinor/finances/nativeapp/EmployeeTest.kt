/*
 * Drives the payroll and time-tracking screens through Compose UI tests on a small screen, and
 * checks the stub server's rows for entity 1. The helpers find an item by scrolling the list to it
 * inside waitUntil, then act on the single node with that text. Form labels and list rows include
 * the current year. The time-entry tests rely on the seeded entries: entry 1 is submitted with 6.0
 * hours, and entry 2 is a draft with 1.5 hours of Planning.
 */
package com.valvinor.finances.nativeapp

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import copper.stub.json
import java.time.Year
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class EmployeeTest : AppTest() {
    /**
     * W-2 and 1099-NEC labels carry the current year, so expected texts are built from it.
     */
    private val year = Year.now().value

    private fun rows(coll: String) = server.store.list(1, coll)

    private fun until(check: () -> Boolean) = compose.waitUntil(WAIT_MS, check)

    /** Waits until the screen's list holds [text], scrolled into view (the screen is small). */
    private fun see(text: String, substring: Boolean = false) = until {
        // Succeeds only once scrolling to a matching node works, so it also waits for the list to
        // load.
        runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text, substring)) }.isSuccess
    }

    private fun type(label: String, value: String) {
        see(label)
        // Unlike a matcher that also needs a set-text action, onNodeWithText requires exactly one
        // node showing the label.
        compose.onNodeWithText(label).performTextReplacement(value)
    }

    private fun tap(text: String) {
        see(text)
        compose.onNodeWithText(text).performClick()
    }

    private fun saveWhenLoaded() {
        see("Save")
        // Save is disabled while the form loads, so the click waits until an enabled Save exists.
        until { compose.onAllNodes(hasText("Save") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Save").performClick()
    }

    @Test
    fun overviewShowsTheServersCountsAndLinksToTheTabs() {
        signIn(route = "more/employee")
        see("1099-NEC ($year)")
        // Waits until exactly two nodes read 1, the counts the overview shows for this entity.
        until { compose.onAllNodesWithText("1").fetchSemanticsNodes().size == 2 }
        tap("W-2 forms")
        see("New W-2 form")
    }

    @Test
    fun contractorIsCreatedThenRemoved() {
        signIn(route = "more/contractors")
        see("Riley Carpenter")
        tap("New contractor")
        type("Name", "Casey Mason")
        type("City", "Lakeside")
        tap("Save contractor")
        // Waits on the store first, then checks that the list shows both contractors.
        until { rows("contractors").any { it.getString("name") == "Casey Mason" } }
        see("Riley Carpenter")
        see("Casey Mason")
        assertEquals("Lakeside", rows("contractors").single { it.getString("name") == "Casey Mason" }.getString("city"))
        tap("Casey Mason")
        tap("Remove contractor")
        see("Riley Carpenter")
        until { rows("contractors").none { it.getString("name") == "Casey Mason" } }
    }

    @Test
    fun necFormsComeFromContractorPaymentsAndThePayerIsSaved() {
        signIn(route = "more/1099-nec")
        // The 1099-NEC total comes from the seeded contractor's payments.
        see("$1,200.00")
        compose.onNodeWithText("Riley Carpenter").assertExists()
        tap("Edit payer details")
        type("Legal name", "Demo Household LLC")
        type("EIN", "12-3456789")
        tap("Save payer")
        see("EIN on file")
        see("Demo Household LLC")
        // single() also checks that only one payer row exists.
        assertEquals("12-3456789", rows("nec_payer").single().getString("ein"))
    }

    @Test
    fun employeeIsCreatedThenEdited() {
        signIn(route = "more/employees")
        see("Demo User")
        tap("Create employee")
        type("Name", "Avery Stone")
        type("Job title", "Designer")
        tap("Save")
        // With no email entered, the row shows No email after the job title.
        see("Designer · No email")
        tap("Avery Stone")
        see("Designer")
        type("Job title", "Lead designer")
        tap("Save")
        see("Lead designer · No email")
        assertEquals("Lead designer", rows("employees").single { it.getString("name") == "Avery Stone" }.getString("job_title"))
    }

    @Test
    fun w2FormIsCreatedThenDeleted() {
        signIn(route = "more/w2")
        tap("New W-2 form")
        see("Employee: Demo User")
        type("Box 1", "50000")
        tap("Save W-2")
        see("Box 1 wages · $50,000.00")
        assertEquals(50000.0, rows("w2_forms").single().getJSONObject("form").getDouble("box1_wages"), 0.0)
        // Each form is listed as the employee's name and the year.
        tap("Demo User — $year")
        // The edit form shows the stored wages as the Double 50000.0.
        see("50000.0")
        tap("Delete W-2")
        // Deleting needs this second confirm step.
        tap("Confirm delete")
        see("No W-2 forms for $year")
        assertTrue(rows("w2_forms").isEmpty())
    }

    @Test
    fun w2FormWithoutEmployeeAccessShowsTheLoadError() {
        // A member with only a banking section has no employee access, so the W-2 form's load
        // fails.
        server.store.update(1, "members", 1, json("sections" to json("banking" to "edit")))
        signIn(route = "more/w2/new")
        waitForText("No access to employee")
    }

    @Test
    fun timesheetSubmitChangesTheEntryStatus() {
        signIn(route = "more/timesheets")
        see("Demo User · Planning")
        tap("Submit")
        // Two submitted labels appear: entry 1 was already submitted and entry 2 now is.
        until { compose.onAllNodesWithText("submitted").fetchSemanticsNodes().size == 2 }
        assertEquals("submitted", rows("time_entries").single { it.getInt("id") == 2 }.getString("status"))
    }

    @Test
    fun payRunPaysOnlySubmittedHoursAtTheEmployeesRate() {
        signIn(route = "more/pay-runs")
        tap("New pay run")
        tap("Create pay run")
        // The run's own screen before scrolling for its line: scrolling the closing form leaves a pull-to-refresh
        // coroutine that the Compose test host starts after the form is gone, and its error stops the test's recomposer.
        waitForText("Gross total")
        // Only the submitted 6.0 hours are paid at $40.00, giving 240. The 1.5-hour draft is left
        // out.
        see("6.0 h × $40.00")
        assertEquals(240.0, rows("pay_runs").single().getDouble("gross_total"), 0.0)
        // Exactly one entry is tied to the run.
        assertEquals(1, rows("time_entries").count { it.optInt("pay_run_id") > 0 })
    }

    @Test
    fun loggedTimeShowsInMyTime() {
        signIn(route = "more/my-time")
        see("Site visit", substring = true)
        tap("Log time")
        type("Hours", "2.5")
        type("Description", "Drafting")
        saveWhenLoaded()
        until { rows("time_entries").any { it.optString("description") == "Drafting" } }
        see("Drafting", substring = true)
        val entry = rows("time_entries").single { it.optString("description") == "Drafting" }
        // The entry belongs to the worker linked to the signed-in user, contact 1.
        assertEquals(1, entry.getInt("contact_id"))
        assertEquals(2.5, entry.getDouble("hours"), 0.0)
    }

    @Test
    fun draftEntryIsEditedThenDeleted() {
        signIn(route = "more/my-time")
        see("Planning", substring = true)
        tap("Edit")
        // Entry 2's stored 1.5 hours showing means the edit form has loaded.
        see("1.5")
        type("Hours", "3")
        saveWhenLoaded()
        see("3.0 h", substring = true)
        tap("Delete")
        // Deleting removes entry 2 from the store.
        until { rows("time_entries").none { it.getInt("id") == 2 } }
    }

    @Test
    fun hoursThatAreNotANumberAskToEnterHours() {
        signIn(route = "more/my-time/new")
        type("Hours", "two")
        saveWhenLoaded()
        see("Enter hours")
        // Still the two seeded entries, so nothing was saved.
        assertEquals(2, rows("time_entries").size)
    }

    @Test
    fun userWithNoLinkedWorkerCannotLogTime() {
        // This account has no linked worker, so saving is refused.
        signIn("staff@copper.test", route = "more/my-time/new")
        type("Hours", "1")
        saveWhenLoaded()
        see("No worker linked to your account.")
    }

    @Test
    fun submittedEntryCanNoLongerBeChanged() {
        signIn(route = "more/my-time/1")
        see("6.0")
        // Saving the submitted entry unchanged is refused, and its 6.0 hours stay.
        saveWhenLoaded()
        see("Submitted entries can't be changed")
        assertEquals(6.0, rows("time_entries").single { it.getInt("id") == 1 }.getDouble("hours"), 0.0)
    }
}

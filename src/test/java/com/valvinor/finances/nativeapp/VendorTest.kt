/*
 * Exercises the vendor screens and the customer aging and revenue reports against entity 1 of the
 * test server's store. Tests add bills or invoices straight into the store before signing in,
 * navigate by route, act through visible labels, and read stored records back with str to compare
 * fields. month holds the current year-month string, the form bills use for period_month, so
 * created, edited and aged bills are all compared against it.
 */
package com.valvinor.finances.nativeapp

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import copper.stub.json
import copper.stub.str
import java.time.LocalDate
import java.time.YearMonth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** Vendor jobs (bills, vendors, bill templates, AP aging, spend) and the AR aging and revenue reports. */
@Config(qualifiers = "w360dp-h1600dp") // a tall screen composes the whole of each list
class VendorTest : AppTest() {
    /**
     * Formats as the year and a two-digit month, the same form the bill form stores for the
     * current month.
     */
    private val month = YearMonth.now().toString()

    /**
     * Matches an editable node by its label or current value with no wait; performTextReplacement
     * on it swaps the whole value.
     */
    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())

    private fun type(label: String, text: String) = field(label).performTextInput(text)

    /**
     * Returns entity 1's bill by id; the !! fails the test when the bill is missing.
     */
    private fun bill(id: Int) = server.store.find(1, "bills", id)!!

    /**
     * Adds a pending Utilities bill in entity 1 for the given period, with no linked transaction,
     * date or vendor record.
     */
    private fun addBill(vendor: String, period: String, amount: Double) = server.store.insert(1, "bills", json(
        "vendor" to vendor, "descriptor" to "Service", "amount" to amount, "status" to "pending", "category_name" to "Utilities",
        "period_month" to period, "notes" to null, "tx_date" to null, "category_id" to 3, "vendor_id" to null,
    ))

    /**
     * Adds an open invoice: status sent, nothing paid and the whole total still due.
     */
    private fun addInvoice(number: String, customer: String, issue: LocalDate, due: LocalDate, amount: Double) =
        server.store.insert(1, "invoices", json(
            "number" to number, "status" to "sent", "document_type" to "invoice", "issue_date" to issue.toString(),
            "due_date" to due.toString(), "vendor_name" to customer, "total" to amount, "balance_due" to amount,
            "amount_paid" to 0.0, "currency" to "USD", "vendor_id" to 1,
        ))

    @Test
    fun overviewShowsThePendingBillsFromTheDashboard() {
        signIn(route = "vendor")
        waitForText("Pending bills")
        waitForText("$120.00")
        waitForText("New bill")
    }

    @Test
    fun billsListShowsOneMonthAndOpensABill() {
        signIn(route = "vendor/bills")
        waitForText("Electric service · pending")
        // The list shows one month at a time; Prev moves to the previous month, where the same
        // service appears as paid.
        click("‹ Prev")
        waitForText("Electric service · paid")
        click("City Power & Light")
        waitForText("Paid on")
    }

    @Test
    fun createdBillIsStoredForTheChosenPeriodAndOpens() {
        signIn(route = "vendor/bill/create")
        // Picking the vendor record fills the descriptor with Electric service.
        click("Vendor record: Optional")
        click("City Power & Light")
        waitForText("Electric service")
        click("Category: Select")
        click("Utilities")
        type("Amount", "75.5")
        // 13 is outside 1 to 12 and is rejected before saving; replacing it with the current month
        // number lets the save go through.
        field("Period month (1-12)").performTextReplacement("13")
        click("Save")
        waitForText("Invalid period month")
        field("Period month (1-12)").performTextReplacement(LocalDate.now().monthValue.toString())
        click("Save")
        waitForText("Edit bill")
        val b = server.store.list(1, "bills").last()
        assertEquals(75.5, b.getDouble("amount"), 0.001)
        // Compared in order: vendor, descriptor, category and status as chosen, and period_month
        // as the current month.
        assertEquals(listOf("City Power & Light", "Electric service", "Utilities", month, "pending"),
            listOf("vendor", "descriptor", "category_name", "period_month", "status").map { b.str(it) })
    }

    @Test
    fun editedBillKeepsItsPeriod() {
        signIn(route = "vendor/bill/1")
        click("Edit bill")
        waitForText("Category: Utilities")
        // Uses replacement rather than input, so the field holds 130 and not the old amount with
        // 130 appended.
        field("Amount").performTextReplacement("130")
        click("Save")
        waitForText("$130.00")
        assertEquals(130.0, bill(1).getDouble("amount"), 0.001)
        // Editing the amount must not move the bill to another period.
        assertEquals(month, bill(1).str("period_month"))
    }

    @Test
    fun deletedBillLeavesTheDetailAndTheStore() {
        signIn(route = "vendor/bills")
        click("City Power & Light")
        click("Delete bill")
        // Deleting returns to the list, which is now empty for the current month.
        waitForText("No bills this month")
        assertNull(server.store.find(1, "bills", 1))
    }

    @Test
    fun linkingMarksTheBillPaidAndUnlinkingClearsIt() {
        signIn(route = "vendor/bill/1")
        click("Link to transaction")
        waitForText("-$120.00")
        click("City Power & Light")
        waitForText("Unlink transaction")
        // Linking marks the bill paid, dates it today and records transaction 3; str reads all
        // three back as strings.
        assertEquals(listOf("paid", LocalDate.now().toString(), "3"), listOf("status", "tx_date", "transaction_id").map { bill(1).str(it) })
        click("Unlink transaction")
        waitForText("Bill unlinked")
        // Unlinking restores pending and clears both the date and the transaction, which str reads
        // as null.
        assertEquals(listOf("pending", null, null), listOf("status", "tx_date", "transaction_id").map { bill(1).str(it) })
    }

    @Test
    fun linkedTransactionIsNoLongerACandidate() {
        // Adds a second bill in the same month with the same amount as bill 1.
        addBill("Power Co", month, 120.0)
        signIn(route = "vendor/bill/1")
        click("Link to transaction")
        click("City Power & Light")
        waitForText("Unlink transaction")
        // Opens the link screen of the added bill, the last one in the store; the transaction
        // already taken by bill 1 is not offered again.
        open("vendor/bill/${server.store.list(1, "bills").last().getInt("id")}/link")
        waitForText("No matching transactions")
    }

    @Test
    fun newVendorIsSavedWithBlankFieldsAsNull() {
        signIn(route = "vendor/vendors")
        click("New vendor")
        type("Name", "Paper Supply Co")
        type("Email", "orders@paper.test")
        click("Save")
        // Polls the store's last vendor until the save lands.
        compose.waitUntil(WAIT_MS) { server.store.list(1, "vendors").last().getString("name") == "Paper Supply Co" }
        val v = server.store.list(1, "vendors").last()
        // The company name was left empty and reads back as null.
        assertEquals(listOf("Paper Supply Co", "orders@paper.test", null), listOf("name", "email", "company_name").map { v.str(it) })
    }

    @Test
    fun newBillTemplateIsSavedAndListed() {
        signIn(route = "vendor/templates")
        click("Add recurring bill")
        type("Vendor", "Water Works")
        type("Descriptor", "Water service")
        click("Category: Select")
        click("Utilities")
        click("Save")
        waitForText("Water Works · Water service")
        val t = server.store.list(1, "bill_templates").last()
        assertEquals("Utilities", t.str("category_name"))
        // No fixed amount was entered, so amount_fixed reads back as null.
        assertNull(t.str("amount_fixed"))
    }

    @Test
    fun deletingABillTemplateTakesTwoTaps() {
        signIn(route = "vendor/templates")
        click("City Power & Light · Electric service")
        click("Delete template")
        // Delete template only asks for confirmation; this second tap removes the template.
        click("Confirm delete")
        waitForText("No recurring templates")
        assertTrue(server.store.list(1, "bill_templates").isEmpty())
    }

    @Test
    fun generatingTwiceForTheSameMonthsCountsTheExistingBillsAsSkipped() {
        // The end month of the generated range, two months after the current one.
        val end = YearMonth.now().plusMonths(2)
        signIn(route = "vendor/templates")
        click("Generate bill history")
        type("To year", end.year.toString())
        type("To month (1-12)", end.monthValue.toString())
        click("Generate")
        // The first run covers three months: it adds two bills and skips one month that already
        // has a bill.
        waitForText("Added 2 bills (1 skipped)")
        click("Generate")
        // The second run finds bills in all three months and adds none.
        waitForText("Added 0 bills (3 skipped)")
        // Only the two generated bills carry template_id 1; optInt gives 0 for a bill that has no
        // template_id.
        assertEquals(2, server.store.list(1, "bills").count { it.optInt("template_id") == 1 })
    }

    @Test
    fun apAgingBucketsUnpaidBillsByMonthsLateAndOpensTheBill() {
        // A period two months back puts the added bill in the 2 months late bucket.
        val period = YearMonth.now().minusMonths(2).toString()
        addBill("Water Works", period, 40.0)
        signIn(route = "vendor/ap-aging")
        waitForText("2 months late")
        waitForText("Water Works · $period · 2 mo late")
        waitForText("1 overdue")
        // Tapping a row opens that bill, whose screen offers Edit bill.
        click("Electric service")
        waitForText("Edit bill")
    }

    @Test
    fun spendReportSumsTheMonthsBills() {
        // With 30.00 added beside the month's existing bill, the report shows 2 bills totalling
        // $150.00, so the other bill counts 120.00.
        addBill("Water Works", month, 30.0)
        signIn(route = "vendor/spend-report")
        waitForText(month)
        waitForText("2 bills")
        waitForText("$150.00")
    }

    @Test
    fun arAgingBucketsOpenInvoicesByDaysOverdue() {
        // Issued 60 days ago and due 45 days ago, the invoice falls in the 31-60 days bucket and
        // shows 45d overdue.
        addInvoice("INV-0099", "Late Payer", LocalDate.now().minusDays(60), LocalDate.now().minusDays(45), 200.0)
        signIn(route = "customer/ar-aging")
        waitForText("31-60 days")
        waitForText("Late Payer · 45d overdue")
        waitForText("INV-0001")
        // INV-0002 must not be listed, while INV-0001 is.
        assertTrue(compose.onAllNodes(hasText("INV-0002")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun revenueReportGroupsTheYearsInvoicesByCustomer() {
        // An invoice issued today falls in the current year and shows under its customer with its
        // total.
        addInvoice("INV-0100", "Northwind Test", LocalDate.now(), LocalDate.now().plusDays(30), 999.0)
        signIn(route = "customer/revenue-report")
        waitForText("Northwind Test")
        waitForText("$999.00")
    }
}

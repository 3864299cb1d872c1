/*
 * Exercises the banking screens through the UI against the server started in the test JVM:
 * accounts, transactions, transfers, categories and statement import. Each test checks both what
 * the screen shows and the rows and balances the server stores. The tall screen qualifier keeps a
 * form and its messages visible together. Rows are reached through scrollTo, which retries while
 * the lazy list is still loading. Expected balances start from account 1's seeded 2450.75 and move
 * by each debit or credit a test makes.
 */
package com.valvinor.finances.nativeapp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import copper.stub.json
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A tall screen, so a form and its messages fit on it together. */
@Config(qualifiers = "w411dp-h1400dp")
class BankingTest : AppTest() {
    private fun scrollTo(text: String) {
        compose.waitUntil(WAIT_MS) {
            // performScrollToNode throws until the list holds the node, so runCatching makes each
            // attempt a boolean for waitUntil to retry.
            runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text)) }.isSuccess
        }
    }

    private fun tap(text: String) {
        scrollTo(text)
        // Clicking the first match avoids a failure when the label shows on more than one node.
        compose.onAllNodesWithText(text)[0].performClick()
    }

    private fun type(label: String, value: String) {
        scrollTo(label)
        // Clearing first leaves only the new value instead of appending it to what the form
        // loaded.
        compose.onNodeWithText(label).performTextClearance()
        compose.onNodeWithText(label).performTextInput(value)
    }

    private fun gone(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

    private fun tx(id: Int) = server.store.find(1, "transactions", id)

    private fun balance(accountId: Int) = server.store.find(1, "accounts", accountId)!!.getDouble("balance")

    @Test
    fun overviewShowsTotalsAndRecentTransactions() {
        signIn(route = "banking")
        waitForText("Net worth")
        waitForText("$10,650.75")
        waitForText("2 accounts")
        scrollTo("Paycheck")
    }

    @Test
    fun accountIsCreatedEditedAndDeleted() {
        signIn(route = "banking/accounts")
        click("Add account")
        type("Name", "Travel Fund")
        // "12,50" uses a comma, which number parsing rejects with a message starting "For input
        // string", so the save must show that error and create no account.
        type("Balance", "12,50")
        tap("Save")
        waitForText("For input string", substring = true)
        assertTrue(server.store.list(1, "accounts").none { it.getString("name") == "Travel Fund" })
        type("Balance", "500")
        tap("Save")
        waitForText("Add account")
        waitForText("Travel Fund")
        val id = server.store.list(1, "accounts").single { it.getString("name") == "Travel Fund" }.getInt("id")
        assertEquals(500.0, balance(id), 0.001)

        click("Travel Fund")
        // The form shows the stored balance as a double, so 500 reads back as "500.0"; waiting for
        // it also means the form has loaded before typing.
        waitForText("500.0")
        type("Name", "Trip Fund")
        tap("Save")
        waitForText("Add account")
        waitForText("Trip Fund")
        assertEquals("Trip Fund", server.store.find(1, "accounts", id)!!.getString("name"))

        click("Trip Fund")
        waitForText("500.0")
        tap("Delete account")
        waitForText("Add account")
        // The list refreshes asynchronously after the delete, so the test waits for the name to
        // vanish rather than checking once.
        compose.waitUntil(WAIT_MS) { gone("Trip Fund") }
        assertEquals(null, server.store.find(1, "accounts", id))
    }

    @Test
    fun clientErrorOnAccountsIsNotServedFromCache() {
        signIn(route = "banking/accounts")
        waitForText("Everyday Checking")
        // Setting the member's banking section to none and then leaving and reopening the screen
        // forces a new load; the server now refuses, and the screen must show that error instead
        // of cached accounts.
        server.store.update(1, "members", 1, JSONObject("""{"sections": {"banking": "none"}}"""))
        open("home")
        open("banking/accounts")
        waitForText("No access to banking")
        assertTrue(gone("Everyday Checking"))
    }

    @Test
    fun transactionsFilterByAccountAndLoadMoreUntilTheTotal() {
        (1..30).forEach {
            server.store.insert(1, "transactions", json(
                "date" to "2020-01-%02d".format(it), "description" to "Old $it", "amount" to 1.0, "type" to "debit",
                "account_name" to "Rainy Day Savings", "status" to "cleared", "account_id" to 2, "is_transfer" to false,
            ))
        }
        signIn(route = "banking/transactions")
        waitForText("Paycheck")
        click("Account: All accounts")
        click("Rainy Day Savings")
        compose.waitUntil(WAIT_MS) { gone("Paycheck") }
        waitForText("Old 30")
        tap("Load more")
        scrollTo("Old 1")
        // Once every row up to the total is shown, Load more must disappear, and filtering must
        // still hide account 1's Paycheck.
        assertTrue(gone("Load more"))
        assertTrue(gone("Paycheck"))
    }

    @Test
    fun transactionIsCreatedAndOpened() {
        signIn(route = "banking/transaction/create")
        waitForText("Account: Everyday Checking")
        type("Description", "Coffee")
        type("Amount", "4.50")
        tap("Save")
        waitForText("Transaction")
        waitForText("Coffee")
        val created = server.store.list(1, "transactions").single { it.getString("description") == "Coffee" }
        assertEquals("debit", created.getString("type"))
        // The new transaction is stored as a debit, so account 1 falls by 4.50, from 2450.75 to
        // 2446.25.
        assertEquals(2446.25, balance(1), 0.001)
    }

    @Test
    fun amountThatIsNotANumberShowsAnErrorAndSendsNothing() {
        signIn(route = "banking/transaction/create")
        waitForText("Account: Everyday Checking")
        type("Description", "Coffee")
        type("Amount", "abc")
        tap("Save")
        waitForText("For input string", substring = true)
        // The seed holds four transactions, so a count still at four shows the failed save sent
        // nothing.
        assertEquals(4, server.store.list(1, "transactions").size)
    }

    @Test
    fun transactionIsEditedAndDeletedKeepingTheBalance() {
        signIn(route = "banking/tx/2")
        waitForText("Grocery Mart")
        type("Amount", "100")
        tap("Save")
        waitForText("Saved")
        assertEquals(100.0, tx(2)!!.getDouble("amount"), 0.001)
        assertEquals(2437.15, balance(1), 0.001) // 2450.75 + 86.40 - 100

        tap("Delete transaction")
        compose.waitUntil(WAIT_MS) { tx(2) == null }
        // Deleting the 100 debit adds it back to the balance: 2437.15 + 100 = 2537.15.
        assertEquals(2537.15, balance(1), 0.001)
    }

    @Test
    fun transferIsLinkedAndUnlinked() {
        // A 120 credit on account 2 gives transaction 3 a counterpart to link as a transfer.
        val other = server.store.insert(1, "transactions", json(
            "date" to "2020-01-01", "description" to "From checking", "amount" to 120.0, "type" to "credit",
            "account_name" to "Rainy Day Savings", "status" to "cleared", "account_id" to 2, "is_transfer" to false,
        )).getInt("id")
        signIn(route = "banking/tx/3")
        tap("Link transfer")
        click("From checking")
        waitForText("Unlink transfer")
        // Linking flags both sides as transfers, and unlinking below must clear both flags.
        assertTrue(tx(3)!!.getBoolean("is_transfer") && tx(other)!!.getBoolean("is_transfer"))

        tap("Unlink transfer")
        waitForText("Transfer unlinked")
        assertFalse(tx(3)!!.getBoolean("is_transfer") || tx(other)!!.getBoolean("is_transfer"))
    }

    @Test
    fun categoryIsCreatedEditedAndDeleted() {
        signIn(route = "banking/categories")
        click("Add category")
        type("Name", "Dining")
        tap("Parent: None")
        waitForText("Search")
        // Typing "groc" narrows the parent picker so the Groceries entry can be clicked.
        compose.onNodeWithText("Search").performTextInput("groc")
        click("Groceries · expense")
        tap("Save")
        waitForText("Add category")
        // The new category's parent_id must be 2, the id of Groceries.
        assertEquals(2, server.store.list(1, "categories").single { it.getString("name") == "Dining" }.getInt("parent_id"))
        // Child categories are listed indented by two spaces and prefixed with their parent's
        // name.
        click("  Groceries › Dining")
        waitForText("Dining")
        type("Name", "Eating out")
        tap("Save")
        waitForText("Add category")
        click("  Groceries › Eating out")
        val id = server.store.list(1, "categories").single { it.getString("name") == "Eating out" }.getInt("id")
        tap("Delete category")
        compose.waitUntil(WAIT_MS) { server.store.find(1, "categories", id) == null }
        waitForText("Groceries")
        assertTrue(gone("  Groceries › Eating out"))
    }

    @Test
    fun csvStatementIsImportedIntoTheChosenAccount() {
        signIn(route = "banking/import")
        waitForText("Everyday Checking")
        val uri = Uri.parse("content://statements/may.csv")
        // The shadow resolver serves this CSV for the URI; the second row's quoted description
        // holds a comma that must stay in one field.
        shadowOf(app.contentResolver).registerInputStream(
            uri, "Date,Description,Amount\n2024-05-01,Refund,12.50\n2024-05-02,\"Cafe, Main St\",-3.20\n".byteInputStream(),
        )
        tap("Upload bank statement")
        // The file picker opened by the upload button is only recorded, so the test answers it
        // through the resumed activity's shadow with the registered URI.
        val activity: Activity = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).first()
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitForText("Imported 2 transactions (csv)")
        // drop(4) skips the seed's four transactions, leaving the two imported rows in file order.
        val imported = server.store.list(1, "transactions").drop(4)
        // The amount's sign sets the type: 12.50 becomes a credit and -3.20 a debit, with the
        // minus dropped from the description's row amount.
        assertEquals(listOf("Refund" to "credit", "Cafe, Main St" to "debit"), imported.map { it.getString("description") to it.getString("type") })
        assertEquals(2460.05, balance(1), 0.001) // 2450.75 + 12.50 - 3.20

        tap("Run bank sync")
        waitForText("Imported: 0, Updated: 0, Removed: 0")
    }
}

/*
 * Drives the bank-sync screen end to end against the server started in the test JVM, checking both
 * what the screen shows and the rows the server stores. Plaid Link and Teller Connect can't run
 * their own screens here, so each test ends them from outside. Plaid's result is dispatched
 * straight into the activity result registry. Teller Connect runs as its own activity: the test
 * follows its WebView callback link by hand, then passes its result back to the main activity.
 * Rows are reached through scrollTo, which retries until they have loaded.
 */
package com.valvinor.finances.nativeapp

import android.app.Activity
import android.app.Instrumentation
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.plaid.link.result.LinkError
import com.plaid.link.result.LinkErrorCode
import com.plaid.link.result.LinkExit
import com.plaid.link.result.LinkExitMetadata
import com.plaid.link.result.LinkResult
import com.plaid.link.result.LinkSuccess
import com.plaid.link.result.LinkSuccessMetadata
import copper.stub.json
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BankSyncTest : AppTest() {
    private fun openBankSync() {
        signIn(route = "more/bank-sync")
        waitForText("Cloud bank accounts")
    }

    /** Scrolls the screen's list until [text] shows (waiting for it to appear). */
    private fun scrollTo(text: String) = compose.waitUntil(WAIT_MS) {
        // performScrollToNode throws while the lazy list holds no matching node, so runCatching
        // turns each try into a boolean and waitUntil retries until the row loads or WAIT_MS
        // passes.
        runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text)) }.isSuccess
    }

    private fun clickFirst(text: String) {
        scrollTo(text)
        // Taking the first match keeps the click from failing when several nodes carry the same
        // label.
        compose.onAllNodesWithText(text)[0].performClick()
    }

    /** Opens Plaid Link as on a phone: Link refuses a device without portrait mode, which the host's device lacks. */
    private fun clickPlaidLink() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_SCREEN_PORTRAIT, true)
        clickFirst("Link")
    }

    /** Ends the Plaid Link screen that the app opened with [result], as Link itself does; Link's own screens need Plaid's service. */
    private fun endPlaidLink(result: LinkResult) {
        val main = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single() as ComponentActivity
        // Robolectric only records the launch instead of starting Link, so the test waits until a
        // started-for-result intent is queued before answering it.
        compose.waitUntil(WAIT_MS) { shadowOf(main).peekNextStartedActivityForResult() != null }
        // dispatchResult with an already-built output hands the LinkResult to the registered
        // callback directly, skipping the contract's parsing of an Intent; the request code ties
        // it to the launcher that opened Link.
        main.activityResultRegistry.dispatchResult(shadowOf(main).nextStartedActivityForResult.requestCode, result)
    }

    /** Builds one of Link's result objects, whose constructors the library keeps internal, as Link itself does. */
    private inline fun <reified T> linkObject(vararg args: Any?): T =
        T::class.java.constructors.single { it.parameterCount == args.size }.newInstance(*args) as T

    /** Runs Teller Connect for [intent] until its page loads, follows the page's callback link as [edit] changes it, and answers the result. */
    private fun tellerConnect(intent: Intent, edit: (String) -> String = { it }): Instrumentation.ActivityResult =
        ActivityScenario.launchActivityForResult<TellerConnectActivity>(intent).use { scenario ->
            fun webView(a: Activity) = (a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as WebView
            // The page reaches the WebView through loadDataWithBaseURL only after the activity's
            // setup runs, so the loop idles the main looper and polls the shadow for that data,
            // giving up after 500 rounds of at least 20 ms each.
            var page: String? = null
            for (i in 0 until 500) {
                shadowOf(Looper.getMainLooper()).idle()
                scenario.onActivity { page = shadowOf(webView(it)).lastLoadDataWithBaseURL?.data }
                if (page != null) break
                Thread.sleep(20)
            }
            // The callback link sits inside the page's HTML, so the match stops at the closing
            // quote and &amp; is turned back into & before use.
            val url = Regex("coppernative://[^\"]+").find(page!!)!!.value.replace("&amp;", "&")
            // Calling the client's shouldOverrideUrlLoading acts as the page navigating to the
            // link; the idle that follows lets the activity finish and set its result.
            scenario.onActivity { shadowOf(webView(it)).webViewClient.shouldOverrideUrlLoading(webView(it), edit(url)) }
            shadowOf(Looper.getMainLooper()).idle()
            scenario.result
        }

    @Test
    fun connectingThroughPlaidListsTheConnectionAndSyncs() {
        openBankSync()
        clickPlaidLink()
        compose.waitUntil(WAIT_MS) { server.store.list(1, "plaid_link_tokens").isNotEmpty() }
        val linkToken = server.store.list(1, "plaid_link_tokens").single().getString("link_token")
        // The public token is the link token with its "link-" prefix swapped for "public-", so
        // "link-abc" gives "public-abc".
        endPlaidLink(linkObject<LinkSuccess>("public-" + linkToken.removePrefix("link-"), linkObject<LinkSuccessMetadata>(null, emptyList<Any>(), "session", "{}")))
        scrollTo("Linked through plaid")
        scrollTo("Synced 2 imported, 0 updated.")
        val connection = server.store.list(1, "bank_connections").single()
        assertEquals(1, connection.getInt("account_id"))
        assertEquals("plaid", connection.getString("provider"))
    }

    @Test
    fun anExitFromLinkShowsItsMessage() {
        openBankSync()
        clickPlaidLink()
        val error = linkObject<LinkError>(LinkErrorCode.InvalidRequest.SANDBOX_ONLY, "sandbox only", "This bank can only be linked in the sandbox.", null)
        endPlaidLink(linkObject<LinkExit>(error, linkObject<LinkExitMetadata>()))
        scrollTo("This bank can only be linked in the sandbox.")
        assertTrue(server.store.list(1, "bank_connections").isEmpty())
    }

    @Test
    fun tellerConnectEndsWithTheCallbacksTokenWhichTheScreenLinks() {
        openBankSync()
        clickFirst("Choose account")
        // The account menu opens as a popup, so the match is narrowed to it to skip other nodes
        // showing the same account name.
        compose.onNode(hasText("Rainy Day Savings") and hasAnyAncestor(isPopup())).performClick()
        clickFirst("Open Teller Connect")
        val main = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single()
        val started = shadowOf(main).nextStartedActivityForResult.intent
        val result = tellerConnect(started)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals(2, result.resultData.getIntExtra("account_id", 0))
        // receiveResult delivers the Teller result to the bank-sync screen as if the launched
        // activity had returned it.
        shadowOf(main).receiveResult(started, result.resultCode, result.resultData)
        scrollTo("Linked Teller account: 2")
        scrollTo("Linked through teller")
        val connection = server.store.list(1, "bank_connections").single()
        assertEquals(result.resultData.getStringExtra("access_token"), connection.getString("access_token"))
    }

    @Test
    fun aFailedTellerExchangeOrSyncKeepsItsMessage() {
        openBankSync()
        clickFirst("Choose account")
        compose.onNode(hasText("Rainy Day Savings") and hasAnyAncestor(isPopup())).performClick()
        scrollTo("Teller token")
        compose.onNode(hasText("Teller token") and hasSetTextAction()).performTextInput("token_unknown")
        clickFirst("Fetch/Link Teller Token")
        scrollTo("Teller did not accept this access token")
        // Lowering the member's banking section to view makes the later sync fail with an access
        // message, after the token error has already been shown.
        server.store.update(1, "members", 1, json("sections" to json("banking" to "view")))
        clickFirst("Run sync")
        scrollTo("No access to banking")
    }

    @Test
    fun aCallbackWithoutTokenCancelsTellerConnect() {
        runBlocking { container.api.login("demo@copper.test", "copper123", "test") }
        // substringBefore drops the access_token parameter and everything after it, and the
        // activity must answer a callback with no token by cancelling.
        val result = tellerConnect(TellerConnectActivity.intent(app, 1)) { it.substringBefore("&access_token") }
        assertEquals(Activity.RESULT_CANCELED, result.resultCode)
    }

    @Test
    fun syncImportsTheBankFeedOnceAndShowsItsResult() {
        // The connection is written straight into the store with last_synced_at null and imported
        // false, so the first sync has the whole feed to bring in.
        server.store.insert(1, "bank_connections", json(
            "provider" to "teller", "status" to "active", "institution_name" to "Teller Stand-in Bank",
            "account_id" to 2, "access_token" to "token_x", "last_synced_at" to null, "imported" to false,
        ))
        openBankSync()
        // The connection and accounts load above the sync button.
        scrollTo("Teller Connect")
        clickFirst("Run sync")
        scrollTo("Synced 2 imported, 0 updated.")
        clickFirst("Run sync")
        scrollTo("Synced 0 imported, 0 updated.")
        // A second sync over the same feed imports nothing, and the count of 2 on account 2 shows
        // no row was added twice.
        assertEquals(2, server.store.list(1, "transactions").count { it.optInt("account_id") == 2 })
        assertTrue(server.store.list(1, "bank_connections").single().getString("last_synced_at").isNotEmpty())
    }
}

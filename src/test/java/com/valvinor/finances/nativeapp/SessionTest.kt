/*
 * Covers sign-in, session restore, sign-out, entity switching, pinning and the offline home screen
 * through Compose UI tests against the stub server. Each test checks the screen, then reads the
 * token store through runBlocking to confirm what the session left behind.
 */
package com.valvinor.finances.nativeapp

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SessionTest : AppTest() {
    @Test
    fun signInShowsHomeDashboardOfTheActiveEntity() {
        signIn()
        waitForText("Demo Household ▾")
        waitForText("$10,650.75")
        compose.onNodeWithText("Open invoices").assertIsDisplayed()
        // Signing in stores the active entity, 1.
        assertEquals(1, runBlocking { container.tokenStore.getEntityId() })
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        launch()
        typeLogin("demo@copper.test", "nope")
        waitForText("Invalid email or password")
        // A failed sign-in leaves no token.
        assertNull(runBlocking { container.tokenStore.getToken() })
    }

    @Test
    fun storedTokenRestoresTheSession() {
        // Logging in through the API before launch leaves a token, so the app opens on home
        // without the sign-in form.
        runBlocking { container.api.login("demo@copper.test", "copper123", "test") }
        launch()
        waitFor(hasTestTag("entity_picker"))
        waitForText("$10,650.75")
    }

    @Test
    fun revokedTokenShowsSignIn() {
        // Launching with a token the server rejects must clear it and show the sign-in form.
        runBlocking { container.tokenStore.setToken("revoked-token") }
        launch()
        waitFor(hasTestTag("login_email"))
        assertNull(runBlocking { container.tokenStore.getToken() })
    }

    @Test
    fun signOutFromTheMenuReturnsToSignIn() {
        signIn()
        waitForPins()
        compose.onNodeWithTag("tab_more").performClick()
        waitForText("Account", substring = true)
        compose.onNodeWithText("Account", substring = true).performClick()
        click("Sign out")
        waitFor(hasTestTag("login_email"))
        assertNull(runBlocking { container.tokenStore.getToken() })
    }

    @Test
    fun switchingEntityChangesWhatHomeShows() {
        signIn()
        waitForText("$10,650.75")
        compose.onNodeWithTag("entity_picker").performClick()
        click("Demo Studio LLC")
        // The second entity's cash total shows that home reloaded its dashboard for that entity.
        waitForText("$14,150.00")
        assertEquals(2, runBlocking { container.tokenStore.getEntityId() })
    }

    @Test
    fun pinningARouteFromTheMenuAddsItToTheBottomBar() {
        // Starting with no pins makes the tapped Pin the only pinned route.
        runBlocking { container.tokenStore.setPinnedRoutes(emptyList()) }
        signIn()
        compose.onNodeWithTag("tab_more").performClick()
        waitForText("Account", substring = true)
        compose.onNodeWithText("Account", substring = true).performClick()
        waitFor(hasContentDescription("Pin"))
        compose.onAllNodes(hasContentDescription("Pin"))[0].performClick()
        waitFor(hasTestTag("tab_more/profile"))
        // Waits for the store to change from empty before asserting the exact list.
        compose.waitUntil(WAIT_MS) { runBlocking { container.tokenStore.getPinnedRoutes() } != emptyList<String>() }
        assertEquals(listOf("more/profile"), runBlocking { container.tokenStore.getPinnedRoutes() })
    }

    @Test
    fun openRouteExtraOpensThatScreenAfterSignIn() {
        signIn(route = "more")
        waitForText("Account", substring = true)
    }

    @Test
    fun homeShowsTheCachedDashboardWithTheBannerWhenTheServerIsDown() {
        signIn()
        waitForText("$10,650.75")
        waitForPins()
        // The dashboard is already cached, so stopping the server leaves only the saved copy.
        server.stop()
        compose.onNodeWithTag("tab_more").performClick()
        // Leaving home and returning reloads the dashboard. The reload fails and falls back to the
        // cache, showing the banner.
        compose.onNodeWithTag("tab_home").performClick()
        waitForText("Offline: showing saved data")
        waitForText("$10,650.75")
    }
}

/*
 * Drives the settings, profile, devices, entities, branding, members and backup screens through
 * Compose semantics, then checks the result in the test server's store or in the token store. Each
 * test signs in at a route, acts through visible labels, and waits for text before it asserts,
 * because screen updates arrive only after the network calls return. The private helpers hold the
 * common waits and lookups: field waits for an editable node to exist, gone waits for text to
 * vanish, and member and entity read records straight from the store. Store lookups go by entity
 * id, with GLOBAL for records shared across entities.
 */
package com.valvinor.finances.nativeapp

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import copper.stub.GLOBAL
import copper.stub.json
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.LocalDate

/**
 * Robolectric qualifiers give a 411 by 1400 dp screen, so tall forms compose more of their content
 * at once; the branding form still needs scrollTo.
 */
@Config(qualifiers = "w411dp-h1400dp")
class SettingsTest : AppTest() {
    /**
     * Matches an editable node that shows the label or its current value. It first waits until at
     * least one such node exists, because onNode alone would fail at once if the form has not
     * loaded yet. If several nodes match, the next action on the returned node fails.
     */
    private fun field(label: String) = (hasSetTextAction() and hasText(label)).let {
        waitUntil { compose.onAllNodes(it).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(it)
    }

    /**
     * Requiring a click action narrows the match to the button when the same text also shows as
     * plain text.
     */
    private fun button(text: String) = compose.onNode(hasText(text) and hasClickAction())

    /**
     * Assumes exactly one scrollable list on screen. Scrolling to the matching item makes a lazy
     * list compose it, so later lookups can find it.
     */
    private fun scrollTo(matcher: androidx.compose.ui.test.SemanticsMatcher) =
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(matcher)

    /**
     * Fails the test with a timeout if check stays false for WAIT_MS.
     */
    private fun waitUntil(check: () -> Boolean) = compose.waitUntil(WAIT_MS) { check() }

    /**
     * Waits until no node at all carries the exact text, such as a removed row or a closed detail.
     */
    private fun gone(text: String) = waitUntil { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /**
     * Reads the membership of userId in entityId from the store; null means there is no such
     * member, which is how removal is checked.
     */
    private fun member(entityId: Int, userId: Int): JSONObject? =
        server.store.list(entityId, "members").firstOrNull { it.getInt("user_id") == userId }

    /**
     * Takes the first entity with that exact name among all entities, or null when there is none,
     * so a deleted entity reads as null.
     */
    private fun entity(name: String): JSONObject? = server.store.list(GLOBAL, "entities").firstOrNull { it.getString("name") == name }

    @Test
    fun settingsHubOpensTheMembersList() {
        signIn(route = "more/settings")
        click("Entity Members")
        waitForText("staff@copper.test")
    }

    @Test
    fun profileShowsTheUserSavesAndSignsOut() {
        signIn(route = "more/profile")
        field("Demo User").performTextClearance()
        field("Nom").performTextInput("Demo Person")
        click("Save")
        waitForText("Profile updated")
        assertEquals("Demo Person", server.store.find(GLOBAL, "users", 1)!!.getString("name"))
        click("Sign out")
        waitFor(hasTestTag("login_email"))
        assertNull(runBlocking { container.tokenStore.getToken() })
    }

    @Test
    fun wrongCurrentPasswordKeepsThePassword() {
        signIn(route = "more/profile")
        // Called with no action only for the wait inside field, so typing starts after the form
        // has loaded with the user's name.
        field("Demo User")
        field("Mot de passe actuel").performTextInput("nope")
        field("New Password (leave blank to keep current)").performTextInput("secret456")
        click("Save")
        waitForText("Current password is incorrect")
        // A rejected change leaves user 1's stored password as it was.
        assertEquals("copper123", server.store.find(GLOBAL, "users", 1)!!.getString("password"))
    }

    @Test
    fun devicesListsSignInsAndRevokesAnother() {
        // A second device for user 1 with another token gives the list one row besides the one
        // made by this sign-in.
        server.store.insert(GLOBAL, "devices", json("user_id" to 1, "token" to "tablet-token", "label" to "Tablet", "client_type" to "android"))
        signIn(route = "more/devices")
        waitForText("Copper Native · android · this device")
        waitForText("Tablet · android")
        // The first Revoke belongs to the tablet row here: afterwards the tablet row is gone while
        // this device remains.
        compose.onAllNodesWithText("Revoke")[0].performClick()
        gone("Tablet · android")
        assertTrue(server.store.list(GLOBAL, "devices").none { it.getString("token") == "tablet-token" })
        waitForText("Copper Native · android · this device")
    }

    @Test
    fun revokingThisDeviceSignsOut() {
        signIn(route = "more/devices")
        waitForText("Copper Native · android · this device")
        click("Revoke")
        waitFor(hasTestTag("login_email"))
        assertNull(runBlocking { container.tokenStore.getToken() })
        // Revoking the only device also removes its record, which leaves the store's devices list
        // empty.
        assertTrue(server.store.list(GLOBAL, "devices").isEmpty())
    }

    @Test
    fun entitiesCreateEditAndDelete() {
        signIn(route = "more/entities")
        waitForText("Known entities")
        field("Entity name").performTextInput("Side Gig")
        click("Create")
        waitForText("Created.")
        val created = entity("Side Gig")!!
        // The creator, user 1, becomes a member of the new entity with edit rights on the company
        // section.
        assertEquals("edit", member(created.getInt("id"), 1)!!.getJSONObject("sections").getString("company"))
        // The shell's entity picker follows.
        compose.onNodeWithTag("entity_picker").performClick()
        // Two nodes mean the name shows both in the entities list and in the opened picker menu;
        // pressing back then closes the menu.
        waitUntil { compose.onAllNodesWithText("Side Gig").fetchSemanticsNodes().size == 2 }
        androidx.test.espresso.Espresso.pressBack()

        // The first match is the list row, which opens the entity for editing with its name in the
        // field.
        compose.onAllNodesWithText("Side Gig")[0].performClick()
        // The name field is found by its current value and cleared, then found again by its label
        // once it is empty.
        field("Side Gig").performTextClearance()
        field("Entity name").performTextInput("Side Hustle")
        click("Save changes")
        waitForText("Edited.")
        waitForText("Side Hustle")
        assertEquals("Side Hustle", server.store.find(GLOBAL, "entities", created.getInt("id"))!!.getString("name"))

        compose.onAllNodesWithText("Side Hustle")[0].performClick()
        click("Delete entity")
        waitForText("Deleted.")
        assertNull(entity("Side Hustle"))
        gone("Side Hustle")

        // A new entity may take the deleted one's id, but none of its members or data.
        field("Entity name").performTextInput("Harbor Fund")
        click("Create")
        waitUntil { entity("Harbor Fund") != null }
        // A count of 1 leaves room for the creator's membership only.
        assertEquals(1, server.store.list(entity("Harbor Fund")!!.getInt("id"), "members").size)
    }

    @Test
    fun saveStaysDisabledWhileTheEntityNameIsBlank() {
        signIn(route = "more/entities")
        waitForText("Create")
        // Create starts disabled while the name is empty.
        button("Create").assertIsNotEnabled()
        field("Entity name").performTextInput("   ")
        // A name of only whitespace still counts as blank.
        button("Create").assertIsNotEnabled()
        // Text input appends, so the field now holds three spaces then X, which is not blank and
        // enables Create.
        field("Entity name").performTextInput("X")
        button("Create").assertIsEnabled()
    }

    @Test
    fun brandingLoadsEditsAndSavesTheSettings() {
        signIn(route = "more/entity-branding")
        field("Legal business name").performTextInput("Demo Household LLC")
        scrollTo(hasText("Secret key"))
        field("Secret key").performTextInput("sk_test_1")
        scrollTo(hasText("Save"))
        click("Save")
        // Reloaded: the secret shows only as set.
        waitForText("Secret key (set · leave blank to keep)")
        val stored = server.store.find(GLOBAL, "entities", 1)!!
        assertEquals("Demo Household LLC", stored.getString("invoice_legal_name"))
        // The store keeps the secret in full, even though the screen shows it only as set.
        assertEquals("sk_test_1", stored.getString("stripe_secret_key"))
        // Scrolling to Saved checks that the save message is on screen.
        scrollTo(hasText("Saved"))
    }

    @Test
    fun addMemberByEmail() {
        signIn()
        compose.onNodeWithTag("entity_picker").performClick()
        // Switches to Demo Studio LLC, which the later store check reads as entity 2.
        click("Demo Studio LLC")
        waitForText("Demo Studio LLC ▾")
        // Home shows the entity's figures once the switch has ended.
        waitForText("$14,150.00")
        // Opening the members route after the switch makes the new member land in entity 2.
        open("more/entity-members")
        click("Add member")
        field("Member email").performTextInput("staff@copper.test")
        button("Add member").performClick()
        // Back on the list.
        waitForText("Staff Member")
        // The new member, user 2 in entity 2, starts with no access to banking.
        assertEquals("none", member(2, 2)!!.getJSONObject("sections").getString("banking"))
    }

    @Test
    fun addingAnUnknownEmailShowsTheServersError() {
        // Opens the add form directly; the server's rejection text for an email with no account
        // appears on the form.
        signIn(route = "more/entity-members/add")
        field("Member email").performTextInput("nobody@copper.test")
        button("Add member").performClick()
        waitForText("No user with that email")
    }

    @Test
    fun memberWithoutASectionDoesNotSeeItInTheMenu() {
        // Opens user 2's membership in entity 1, as the later store checks on member(1, 2) show.
        signIn(route = "more/entity-members/2")
        // Waiting for all six None options makes the index below point into a fully built list.
        waitUntil { compose.onAllNodesWithText("None").fetchSemanticsNodes().size == 6 }
        // Rows: Banking, Customer, Vendor, …; each with None / View / Edit.
        compose.onAllNodesWithText("None")[2].performClick()
        click("Save")
        // The store, not the screen, confirms that the vendor section was saved as none.
        waitUntil { member(1, 2)!!.getJSONObject("sections").getString("vendor") == "none" }
        // The detail screen closes after saving, so its Remove member button is gone.
        gone("Remove member")
        open("more/profile")
        click("Sign out")
        // Signs back in as the staff user, whose menu should follow the saved sections.
        typeLogin("staff@copper.test", "copper123")
        waitFor(hasTestTag("entity_picker"))
        waitFor(hasTestTag("tab_customer"))
        compose.onNodeWithTag("tab_more").performClick()
        waitForText("▸  Customer")
        // Customer stays listed, while Vendor, now set to none, is absent from the More menu.
        assertTrue(compose.onAllNodesWithText("▸  Vendor").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun removingAMemberTakesASecondTap() {
        signIn(route = "more/entity-members/2")
        // The first tap only asks for confirmation; the member stays in the store until the second
        // tap.
        click("Remove member")
        waitForText("Confirm remove")
        assertTrue(member(1, 2) != null)
        click("Confirm remove")
        waitUntil { member(1, 2) == null }
    }

    @Test
    fun backupExportsTheEntityAndSharesTheFile() {
        signIn(route = "more/backup")
        // Export writes a dated JSON file under the cache's backups folder and starts a share
        // chooser.
        click("Export & share")
        waitForText("Backup exported", substring = true)
        // The file name uses today's date, and its contents include an account name.
        val file = File(app.cacheDir, "backups/copper-backup-${LocalDate.now()}.json")
        assertTrue(file.readText().contains("Everyday Checking"))
        // Robolectric records started activities rather than running them; the next recorded one
        // is the chooser.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.valvinor.finances.nativeapp.fileprovider", uri.authority)
    }
}

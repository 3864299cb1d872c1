package com.valvinor.finances.nativeapp

import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import copper.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

/** How long a test waits for the app (wall clock): room for slow, loaded machines. */
const val WAIT_MS = 30_000L

/**
 * Runs the real app under Robolectric against the server stand-in, started in this JVM on port 0
 * and reached through the `copper.api.base` setting. Each test starts from empty stores.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
abstract class AppTest {
    /**
     * Applies snapshot writes that the previous test left unapplied: Robolectric's looper reset between tests can drop
     * Compose's own apply, and the compose rule's first wait for idle would then never end.
     */
    @get:Rule(order = 0) val leftoverWrites = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                Snapshot.sendApplyNotifications()
                base.evaluate()
            }
        }
    }
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    lateinit var server: StubServer
    private var scenario: ActivityScenario<MainActivity>? = null
    val app: CopperApp get() = ApplicationProvider.getApplicationContext()
    val container get() = app.container

    private var applyWrites: ObserverHandle? = null

    /**
     * Applies state writes on the main looper, as Compose's own snapshot manager does. That manager runs on a dispatcher
     * that outlives the test, and Robolectric's looper reset between tests can drop its posted run and leave it stuck; a
     * write made outside a coroutine (an activity result, the end of a save) then shows only if something else redraws.
     */
    @Before fun applyWritesOnTheMainLooper() {
        val main = Handler(Looper.getMainLooper())
        applyWrites = Snapshot.registerGlobalWriteObserver { main.post { Snapshot.sendApplyNotifications() } }
    }

    @Before fun startServer() {
        server = StubServer(0).start()
        System.setProperty("copper.api.base", server.url)
        runBlocking {
            container.tokenStore.clear()
            container.cache.clearAll()
        }
    }

    @After fun stopServer() {
        applyWrites?.dispose()
        scenario?.close()
        server.stop()
    }

    /** Launches MainActivity as the launcher would, with the copper_open_route extra when [route] is given. */
    fun launch(route: String? = null) {
        val intent = Intent(app, MainActivity::class.java)
        if (route != null) intent.putExtra("copper_open_route", route)
        scenario = ActivityScenario.launch(intent)
    }

    /**
     * Launches the app and signs in through the login screen; [route] opens after sign-in. Returns once the picker names
     * the active entity: the shell has loaded its nav, so a section's tab strip no longer appears above the screen.
     */
    fun signIn(email: String = "demo@copper.test", password: String = "copper123", route: String? = null) {
        launch(route)
        typeLogin(email, password)
        waitFor(hasTestTag("entity_picker"))
        compose.waitUntil(WAIT_MS) { compose.onAllNodes(hasText("Select entity ▾")).fetchSemanticsNodes().isEmpty() }
    }

    /** Waits for the demo user's pinned tabs: the shell has loaded its nav, and the bottom bar no longer changes. */
    fun waitForPins() = waitFor(hasTestTag("tab_vendor"))

    fun typeLogin(email: String, password: String) {
        waitFor(hasTestTag("login_email"))
        compose.onNodeWithTag("login_email").performTextInput(email)
        compose.onNodeWithTag("login_password").performTextInput(password)
        compose.onNodeWithTag("login_submit").performClick()
    }

    /** Opens [route] as a relaunch with the copper_open_route extra does: a pending route consumed on resume. */
    fun open(route: String) {
        app.pendingRoute = route
        scenario!!.moveToState(androidx.lifecycle.Lifecycle.State.STARTED)
        scenario!!.moveToState(androidx.lifecycle.Lifecycle.State.RESUMED)
        compose.waitForIdle()
    }

    fun waitFor(matcher: SemanticsMatcher, timeoutMs: Long = WAIT_MS) {
        compose.waitUntil(timeoutMs) { compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    }

    fun waitForText(text: String, substring: Boolean = false) = waitFor(hasText(text, substring = substring))

    fun click(text: String) {
        waitForText(text)
        compose.onNodeWithText(text).performClick()
    }
}

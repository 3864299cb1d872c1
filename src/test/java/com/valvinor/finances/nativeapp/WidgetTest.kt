/*
 * Tests the quick-time home screen widget under Robolectric. A widget is created through the
 * shadow AppWidgetManager and its views are read back; each tap is followed by polling until the
 * views change and the provider's work ends. Screens the widget starts are taken from
 * Robolectric's record of started activities, launched by hand with ActivityScenario, and then
 * driven through Compose. Timers run on the main looper's clock, which the tests advance with
 * idleFor, so elapsed times are exact. Time entries a test saves are told apart from seeded ones
 * by an id threshold taken before each test.
 */
package com.valvinor.finances.nativeapp

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.valvinor.finances.nativeapp.widget.QuickTimeWidgetProvider
import com.valvinor.finances.nativeapp.widget.TimerStore
import com.valvinor.finances.nativeapp.widget.WidgetEntityPickerActivity
import com.valvinor.finances.nativeapp.widget.WidgetStopTimerActivity
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The quick-time widget, driven as the widget host drives it: taps on its views fire its PendingIntents. */
class WidgetTest : AppTest() {
    /**
     * A getter, so each use fetches the shadow again for the app's AppWidgetManager.
     */
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))
    /**
     * Set by addWidget; view and text read this widget, so a test calls addWidget before it uses
     * them.
     */
    private var widgetId = 0
    private var activity: ActivityScenario<*>? = null

    @After fun closeActivity() {
        activity?.close()
    }

    /**
     * Signs in through the app's API client without going through the login screen.
     */
    private fun signInClient() = runBlocking { container.api.login("demo@copper.test", "copper123", "test") }

    private fun addWidget() {
        // Registers a widget for the provider with the quick-time layout and keeps its id.
        widgetId = widgets.createWidget(QuickTimeWidgetProvider::class.java, R.layout.quick_time_widget)
    }

    /**
     * Views come from the tree the shadow holds for this widget; the !! fails the test when the id
     * is missing.
     */
    private fun view(id: Int): View = widgets.getViewFor(widgetId).findViewById<View>(id)!!

    private fun text(id: Int) = (view(id) as TextView).text.toString()

    /** Taps a widget view (its PendingIntent broadcasts to the provider), then waits for [done] and the provider's thread. */
    private fun tap(id: Int, done: () -> Boolean) {
        view(id).performClick()
        until(done)
        // Polls until no thread's stack has a frame from the provider's class, so work the
        // provider started has finished before the next step. With done set to { true }, this is
        // the only wait.
        until { Thread.getAllStackTraces().values.none { t -> t.any { it.className.startsWith(QuickTimeWidgetProvider::class.java.name) } } }
    }

    /**
     * Each pass runs pending main-looper work, where broadcasts and widget updates are handled,
     * then sleeps 20 ms. After WAIT_MS it throws IllegalStateException.
     */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + WAIT_MS
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun launchStarted(): Intent {
        var started: Intent? = null
        // Robolectric records startActivity calls without running them; this polls until the next
        // recorded intent appears.
        until { started = shadowOf(app).nextStartedActivity; started != null }
        // Kept in activity so that closeActivity tears it down.
        activity = ActivityScenario.launch<Activity>(started!!)
        return started!!
    }

    /**
     * Scrolls first, because the button can sit below the visible part of the form.
     */
    private fun save() = compose.onNodeWithText("Save entry").performScrollTo().performClick()

    /** The time entries the test added: those after the seeded ones. */
    private fun entries(entityId: Int) = server.store.list(entityId, "time_entries").filter { it.getInt("id") > seeded }
    /**
     * The highest time entry id in entity 1 before the test; entries filters above it, including
     * for entity 2.
     */
    private var seeded = 0

    @org.junit.Before fun countSeededEntries() {
        // 0 when entity 1 has no entries, so every entry then counts as added.
        seeded = server.store.list(1, "time_entries").maxOfOrNull { it.getInt("id") } ?: 0
    }

    @Test
    fun showsTheEntityAndTheIdleState() {
        addWidget()
        // With no entity stored, the label asks for one and only the start button shows.
        assertEquals("Select entity ▾", text(R.id.entity_label))
        assertEquals(View.VISIBLE, view(R.id.btn_start).visibility)
        assertEquals(View.GONE, view(R.id.controls_active).visibility)

        // Storing an entity changes nothing on screen until an update broadcast for this widget id
        // reaches the provider.
        TimerStore(app).setEntity(1, "Demo Household")
        app.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(ComponentName(app, QuickTimeWidgetProvider::class.java))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId))
        )
        until { text(R.id.entity_label) == "Demo Household ▾" }
    }

    @Test
    fun pickingAnEntityStoresItAndUpdatesTheWidget() {
        signInClient()
        addWidget()
        // done is true at once, because the tap's effect is a started activity, which is checked
        // next.
        tap(R.id.entity_label) { true }
        assertEquals(WidgetEntityPickerActivity::class.java.name, launchStarted().component?.className)
        // The check mark shows the current entity, Demo Household.
        waitForText("✓  Demo Household")
        click("Demo Studio LLC")
        compose.waitUntil(WAIT_MS) { TimerStore(app).snapshot().entityId == 2 }
        until { text(R.id.entity_label) == "Demo Studio LLC ▾" }
        // The choice reaches three places: the widget's TimerStore as entity 2, the token store,
        // and the API client's active entity.
        assertEquals(2, runBlocking { container.tokenStore.getEntityId() })
        assertEquals(2, runBlocking { container.api.nav().activeEntityId })
    }

    @Test
    fun startPauseResumeChangeTheViews() {
        signInClient()
        addWidget()
        // Starting swaps the start button for the active controls, labelled with the signed-in
        // entity.
        tap(R.id.btn_start) { view(R.id.controls_active).visibility == View.VISIBLE }
        assertEquals(View.GONE, view(R.id.btn_start).visibility)
        assertEquals("Demo Household ▾", text(R.id.entity_label))
        assertEquals("Pause", text(R.id.btn_toggle))

        // Advances the looper clock by 90 seconds, which pausing then shows as 01:30.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90))
        tap(R.id.btn_toggle) { text(R.id.btn_toggle) == "Resume" }
        assertEquals("01:30", text(R.id.timer))
        tap(R.id.btn_toggle) { text(R.id.btn_toggle) == "Pause" }
    }

    @Test
    fun stopOpensTheStopScreenAndSavingCreatesATimeEntry() {
        signInClient()
        addWidget()
        tap(R.id.btn_start) { view(R.id.controls_active).visibility == View.VISIBLE }
        // Advances the clock by 65 seconds, which the stop screen shows as 01:05.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65))
        tap(R.id.btn_stop) { view(R.id.btn_start).visibility == View.VISIBLE }
        // Walks up from the clock through its parents; once stopped, the clock or one of its
        // ancestors must be hidden.
        assertTrue("idle widget hides the clock", generateSequence(view(R.id.timer)) { it.parent as? View }.any { it.visibility != View.VISIBLE })
        // Stop starts the stop screen with the elapsed time in milliseconds, exactly 65000 because
        // the clock was advanced by hand.
        assertEquals(65_000L, launchStarted().getLongExtra(WidgetStopTimerActivity.EXTRA_ELAPSED_MS, 0))

        waitForText("Timed 01:05")
        waitForText("0.03")
        // Opens the customer choice, which shows — Internal — before a pick, and chooses Maple
        // Street Co-op.
        click("— Internal —")
        click("Maple Street Co-op")
        save()
        compose.waitUntil(WAIT_MS) { entries(1).isNotEmpty() }
        val e = entries(1).single()
        // Compared in order: contact 1, customer id 1 as vendor_id, the prefilled hours, billable
        // because a customer was chosen, and the Timer description.
        assertEquals(listOf(1, 1, 0.03, true, "Timer"),
            listOf(e.getInt("contact_id"), e.getInt("vendor_id"), e.getDouble("hours"), e.getBoolean("is_billable"), e.getString("description")))
    }

    @Test
    fun saveWithoutACustomerNeedsHoursAndIsNotBillable() {
        signInClient()
        // Launched straight from an intent with one minute elapsed, as Stop would launch it.
        activity = ActivityScenario.launch<WidgetStopTimerActivity>(
            Intent(app, WidgetStopTimerActivity::class.java).putExtra(WidgetStopTimerActivity.EXTRA_ELAPSED_MS, 60_000L)
        )
        waitForText("0.02")
        // The screen has looked up the worker that saves the entry.
        compose.waitUntil(WAIT_MS) { runBlocking { container.tokenStore.getSelfContactId() } == 1 }
        // Clearing the prefilled hours makes saving fail with Enter hours until a value is typed
        // into the field, now labelled Hours.
        compose.onNodeWithText("0.02").performTextClearance()
        save()
        waitForText("Enter hours")
        compose.onNodeWithText("Hours").performTextInput("1.5")
        save()
        compose.waitUntil(WAIT_MS) { entries(1).isNotEmpty() }
        val e = entries(1).single()
        // With no customer, vendor_id is null and the entry is not billable; it keeps the typed
        // hours.
        assertTrue(e.isNull("vendor_id") && !e.getBoolean("is_billable") && e.getDouble("hours") == 1.5)
    }

    @Test
    fun saveWithoutASelfContactShowsTheMessage() {
        signInClient()
        // Switches to entity 2, where saving is expected to fail for lack of a linked worker.
        runBlocking { container.api.setEntity(2) }
        activity = ActivityScenario.launch<WidgetStopTimerActivity>(
            Intent(app, WidgetStopTimerActivity::class.java).putExtra(WidgetStopTimerActivity.EXTRA_ELAPSED_MS, 60_000L)
        )
        click("— Internal —")
        waitForText("Bright Ideas Inc.")
        click("Bright Ideas Inc.")
        save()
        waitForText("No worker linked to your account.")
        // Nothing was written to entity 2's time entries.
        assertTrue(entries(2).isEmpty())
    }
}

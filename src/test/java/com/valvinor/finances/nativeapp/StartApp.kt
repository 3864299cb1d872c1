package com.valvinor.finances.nativeapp

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onRoot
import org.junit.Test

/**
 * The start (README): the server stand-in, then the app launched under Robolectric from its manifest, signed in with
 * -Dcopper.email/-Dcopper.password when given and opened at -Dcopper.route through the copper_open_route extra; it
 * prints the screen's visible text. Not a test: surefire runs it only when named with -Dtest=StartApp.
 */
class StartApp : AppTest() {
    @Test
    fun start() {
        println("server stand-in at ${server.url}")
        val email = System.getProperty("copper.email")
        val route = System.getProperty("copper.route")?.takeIf { it.isNotBlank() }
        launch(route)
        if (email != null) {
            typeLogin(email, System.getProperty("copper.password", ""))
            // A failed sign-in stays on the login screen, which then shows the error.
            runCatching { waitFor(hasTestTag("entity_picker")) }
        }
        Thread.sleep(1500)
        compose.waitForIdle()
        println("---- screen ----")
        screenText().forEach(::println)
        println("----------------")
    }

    private fun screenText(): List<String> {
        val out = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[${it.text}]" }
            n.children.forEach(::walk)
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        return out
    }
}

/*
 * Chooses the top-level screen from the session state: a centred spinner while loading, the login
 * form when signed out, and the app shell when signed in. A view model built from the container
 * holds that state; this composable starts it with bootstrap and sends login, logout, entity
 * switching and entity refresh back to it.
 */
package com.valvinor.finances.nativeapp.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.SessionState
import com.valvinor.finances.nativeapp.ui.screens.LoginScreen

@Composable
fun CopperNav(container: AppContainer) {
    // viewModel returns the same instance across recompositions, so the session state is not
    // rebuilt each time.
    val sessionVm: SessionViewModel = viewModel(
        factory = SessionViewModel.factory(container),
    )
    val state by sessionVm.state.collectAsState()

    // The constant Unit key makes bootstrap run once, on first composition.
    LaunchedEffect(Unit) {
        sessionVm.bootstrap()
    }

    // Binding to s lets the SignedIn branch pass the smart-cast value on as signedIn.
    when (val s = state) {
        SessionState.Loading -> {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        }
        SessionState.SignedOut -> {
            LoginScreen(
                onLogin = { email, password -> sessionVm.login(email, password) },
            )
        }
        is SessionState.SignedIn -> {
            AppShell(
                container = container,
                signedIn = s,
                onLogout = { sessionVm.logout() },
                onSwitchEntity = { sessionVm.switchEntity(it) },
                onEntityCreated = { sessionVm.refreshEntities() },
            )
        }
    }
}

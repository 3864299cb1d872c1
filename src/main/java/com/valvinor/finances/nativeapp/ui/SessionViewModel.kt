/*
 * Exposes the container's session state to the UI and forwards session actions to it. bootstrap
 * and logout launch in viewModelScope, so callers do not wait and the work is cancelled when the
 * ViewModel is cleared. login, switchEntity and refreshEntities suspend, so the caller awaits them
 * and receives any exception they throw. The factory builds the ViewModel from a given container.
 */
package com.valvinor.finances.nativeapp.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.SessionState

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class SessionViewModel(private val container: AppContainer) : ViewModel() {
    val state: StateFlow<SessionState> = container.session.state

    fun bootstrap() {
        viewModelScope.launch { container.session.bootstrap() }
    }

    suspend fun login(email: String, password: String) {
        container.session.login(email, password)
    }

    fun logout() {
        viewModelScope.launch { container.session.logout() }
    }

    suspend fun switchEntity(entityId: Int) {
        container.session.switchEntity(entityId)
    }

    suspend fun refreshEntities() {
        container.session.refreshEntities()
    }

    companion object {
        fun factory(container: AppContainer): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    SessionViewModel(container) as T
            }
    }
}

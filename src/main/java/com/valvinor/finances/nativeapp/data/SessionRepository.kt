package com.valvinor.finances.nativeapp.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns auth state. Bootstrap checks for a stored token and, if one exists,
 * calls /me to validate it and discover entities. Login/logout/entity-switch
 * all update the same state flow.
 */
class SessionRepository(
    private val api: CopperApiClient,
    private val tokenStore: TokenStore,
) {
    /**
     * Starts as Loading until bootstrap decides between SignedIn and SignedOut.
     */
    private val _state = MutableStateFlow<SessionState>(SessionState.Loading)
    val state: StateFlow<SessionState> = _state.asStateFlow()

    suspend fun bootstrap() {
        // A null or blank stored token skips the network call and signs out at once.
        if (tokenStore.getToken().isNullOrBlank()) {
            _state.value = SessionState.SignedOut
            return
        }
        try {
            val (user, entities) = api.me()
            _state.value = SessionState.SignedIn(user, entities)
        } catch (e: ApiException) {
            // 401 → token expired/revoked. Anything else → fail closed: drop
            // the token and surface login.
            if (e.httpStatus == 401) {
                // A 401 means the token is no longer accepted, so it is cleared.
                tokenStore.clear()
                _state.value = SessionState.SignedOut
            } else {
                _state.value = SessionState.SignedOut
                tokenStore.clear()
            }
        } catch (e: Exception) {
            // Non-API failures sign out but keep the stored token for a later bootstrap.
            _state.value = SessionState.SignedOut
        }
    }

    suspend fun login(email: String, password: String) {
        // The first value from login is discarded here.
        val (_, user, entities) = api.login(email, password, "Copper Native")
        _state.value = SessionState.SignedIn(user, entities)
    }

    suspend fun logout() {
        try {
            api.logout()
        } catch (e: Exception) {
            // Server logout failed; drop the local token anyway.
            tokenStore.clear()
        }
        // Always ends SignedOut, whether or not the server call succeeded.
        _state.value = SessionState.SignedOut
    }

    suspend fun switchEntity(entityId: Int) {
        val entities = api.setEntity(entityId)
        val current = _state.value
        // Ignores the result unless still SignedIn, so a concurrent logout is not undone.
        if (current is SessionState.SignedIn) {
            _state.value = current.copy(entities = entities)
        }
    }

    suspend fun refreshEntities() {
        val (user, entities) = api.me()
        val current = _state.value
        if (current is SessionState.SignedIn) {
            _state.value = current.copy(user = user, entities = entities)
        }
    }
}

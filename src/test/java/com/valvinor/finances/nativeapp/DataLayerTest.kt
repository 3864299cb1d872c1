/*
 * Checks the offline repository's dashboard fallback and the token store's rules, using the app's
 * real container under Robolectric. A local HTTP server answers every request with the mutable
 * status and body fields. This lets one test step through a success, server errors, a client error
 * and a dead server, and observe when the cached copy is used instead of the response.
 */
package com.valvinor.finances.nativeapp

import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import com.valvinor.finances.nativeapp.data.ApiException
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The offline cache's rules and the token store's, on the app's own container. */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val container = ApplicationProvider.getApplicationContext<CopperApp>().container

    /**
     * Clears the token store and the cache before each test, so a dashboard cached by another test
     * cannot hide a network failure.
     */
    @Before fun emptyStores() = runBlocking {
        container.tokenStore.clear()
        container.cache.clearAll()
    }

    /** Answers GET dashboard with [status] and [body]; a 200 carries one dashboard. */
    private var status = 200
    private var body = """{"entity_id":1,"cash_total":12.5,"month_income":0,"month_expenses":0,"open_invoice_count":0,
        "open_invoice_total":0,"pending_bill_count":0,"pending_bill_total":0,"show_banking":true}"""

    @Test
    fun dashboardIsServedFromCacheOnlyForNetworkErrors() = runBlocking {
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val bytes = body.toByteArray()
            // A length of -1 sends no body, which the empty 502 case needs.
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
            ex.close()
        }
        server.start()
        // Before the first call, the client is pointed at the local server through this property.
        System.setProperty("copper.api.base", "http://127.0.0.1:${server.address.port}/")
        val fresh = container.offline.dashboard()
        assertFalse(fresh.fromCache)

        // A 5xx with an error body still falls back to the copy that the first call cached.
        status = 503; body = """{"error":{"code":"unavailable","message":"Down for maintenance"}}"""
        assertTrue(container.offline.dashboard().fromCache)
        status = 502; body = ""
        // The cached value is the 12.5 from the first response's cash_total.
        assertEquals(12.5, container.offline.dashboard().data.cashTotal, 0.0)
        // A 4xx surfaces as an ApiException carrying the status and the body's error message,
        // instead of a cached copy.
        status = 403; body = """{"error":{"code":"forbidden","message":"No access"}}"""
        try {
            container.offline.dashboard()
            fail("a 4xx must not be served from cache")
        } catch (e: ApiException) {
            assertEquals(403, e.httpStatus)
            assertEquals("No access", e.message)
        }
        server.stop(0)
        // With the server stopped the connection fails, and the cached data equals what the first
        // call returned.
        val offline = container.offline.dashboard()
        assertTrue(offline.fromCache)
        assertEquals(fresh.data, offline.data)
    }

    @Test
    fun networkErrorWithNothingCachedIsRethrown() = runBlocking {
        // Nothing is cached after the @Before step, so the failed connection to this address must
        // come through as an IOException.
        System.setProperty("copper.api.base", "http://127.0.0.1:9/")
        try {
            container.offline.dashboard()
            fail("nothing cached: the IOException must surface")
        } catch (e: java.io.IOException) {
        }
    }

    @Test
    fun pinsAreNullUntilSetThenDistinctAndAtMostFour() = runBlocking {
        val store = container.tokenStore
        assertNull(store.getPinnedRoutes())
        // Duplicates are dropped, first-seen order is kept and the list is capped at four: a, b,
        // c, d.
        store.setPinnedRoutes(listOf("a", "a", "b", "c", "d", "e"))
        assertEquals(listOf("a", "b", "c", "d"), store.getPinnedRoutes())
        // An empty list is stored as empty and is not reset to null.
        store.setPinnedRoutes(emptyList())
        assertEquals(emptyList<String>(), store.getPinnedRoutes())
    }

    @Test
    fun entityIdIsStoredAndAnIdBelowOneClearsIt() = runBlocking {
        val store = container.tokenStore
        store.setEntityId(2)
        assertEquals(2, store.getEntityId())
        // An id below one clears the stored entity.
        store.setEntityId(0)
        assertNull(store.getEntityId())
    }
}

package com.valvinor.finances.nativeapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.valvinor.finances.nativeapp.data.TellerConnectResult
import kotlinx.coroutines.launch

class TellerConnectActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra reads as 0, so a launch without an account id cancels at once.
        val accountId = intent.getIntExtra(EXTRA_ACCOUNT_ID, 0)
        if (accountId < 1) {
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }

        val webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = object : WebViewClient() {
                // Navigations starting with the callback prefix are consumed and never loaded; all
                // other URLs load normally in the WebView.
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    val url = request?.url?.toString() ?: ""
                    if (url.startsWith(CALLBACK_SCHEME)) {
                        handleCallback(url)
                        return true
                    }
                    return false
                }

                // Devices below API 24 call this string-based overload instead, so the same prefix
                // check is repeated here.
                @Deprecated("Deprecated in API")
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    if (url != null && url.startsWith(CALLBACK_SCHEME)) {
                        handleCallback(url)
                        return true
                    }
                    return false
                }
            }
        }

        setContentView(FrameLayout(this).apply { addView(webView) })

        val app = application as CopperApp
        lifecycleScope.launch {
            try {
                val html = app.container.api.tellerConnectHtml(accountId)
                // The HTML is given cdn.teller.io as its base URL, so relative references in the
                // page resolve against that host.
                webView.loadDataWithBaseURL("https://cdn.teller.io/", html, "text/html", "UTF-8", null)
            } catch (e: Exception) {
                // A failed fetch closes the screen as cancelled rather than leaving an empty
                // WebView.
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
        }
    }

    private fun handleCallback(url: String) {
        val uri = Uri.parse(url)
        // A non-numeric or absent account_id becomes 0 and fails the check below; e.g.
        // ?account_id=7&access_token=abc gives RESULT_OK carrying 7 and "abc".
        val accountId = uri.getQueryParameter("account_id")?.toIntOrNull() ?: 0
        val accessToken = uri.getQueryParameter("access_token") ?: ""
        if (accountId >= 1 && accessToken.isNotBlank()) {
            setResult(
                Activity.RESULT_OK,
                Intent().apply {
                    putExtra(EXTRA_ACCOUNT_ID, accountId)
                    putExtra(EXTRA_ACCESS_TOKEN, accessToken)
                },
            )
        } else {
            setResult(Activity.RESULT_CANCELED)
        }
        finish()
    }

    companion object {
        const val EXTRA_ACCOUNT_ID = "account_id"
        const val EXTRA_ACCESS_TOKEN = "access_token"
        private const val CALLBACK_SCHEME = "coppernative://teller-callback"

        fun intent(context: Context, accountId: Int): Intent =
            Intent(context, TellerConnectActivity::class.java)
                .putExtra(EXTRA_ACCOUNT_ID, accountId)

        /**
         * Repeats handleCallback's checks, returning null for a cancelled result, missing data, an
         * id below 1 or a blank token.
         */
        fun parseResult(resultCode: Int, data: Intent?): TellerConnectResult? {
            if (resultCode != Activity.RESULT_OK || data == null) return null
            val accountId = data.getIntExtra(EXTRA_ACCOUNT_ID, 0)
            val token = data.getStringExtra(EXTRA_ACCESS_TOKEN).orEmpty()
            if (accountId < 1 || token.isBlank()) return null
            return TellerConnectResult(accountId, token)
        }
    }
}

// Stand-in of the bank-link library (com.pelleza.link) for this project: only what the app uses.
package com.pelleza.link

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import com.pelleza.link.configuration.LinkTokenConfiguration
import com.pelleza.link.result.LinkError
import com.pelleza.link.result.LinkExit
import com.pelleza.link.result.LinkResult
import com.pelleza.link.result.LinkSuccess

/**
 * Opens "Link" for a link token. The stand-in shows no screen: it answers at once, from the token. A
 * sandbox link token ("link-sandbox-…", as the server stand-in's bank issues) links, answering the
 * public token that bank accepts back ("public-sandbox-…"); a token of any other environment ends
 * in an exit with an error.
 */
class OpenPlaidLink : ActivityResultContract<LinkTokenConfiguration, LinkResult>() {
    override fun getSynchronousResult(context: Context, input: LinkTokenConfiguration): SynchronousResult<LinkResult> =
        SynchronousResult(
            if (input.token.startsWith("link-sandbox-")) LinkSuccess("public-" + input.token.removePrefix("link-"))
            else LinkExit(LinkError("This bank can only be linked in the sandbox.", "INVALID_LINK_TOKEN")),
        )

    // Never used: every launch is answered by getSynchronousResult.
    override fun createIntent(context: Context, input: LinkTokenConfiguration): Intent = Intent()

    override fun parseResult(resultCode: Int, intent: Intent?): LinkResult = LinkExit(null)
}

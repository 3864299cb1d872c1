package com.plaid.internal

import com.plaid.internal.core.protos.link.channel.Channel.Message.SDKResult
import com.plaid.link.event.LinkEvent
import com.plaid.link.result.LinkResult

// Base listener with no-op defaults; subclasses override only the callbacks they need.
internal abstract class LinkCallbacks {
    /**
     * Every callback body is empty, so a subclass that skips an override silently ignores that
     * signal rather than failing.
     */
    open fun onResult(result: LinkResult) {}
    open fun onEvent(event: LinkEvent, options: LinkOptions) {}
    open fun onReset() {}
    open fun onSdkResult(result: SDKResult) {}
    /**
     * Default ignores request info.
     */
    open fun onRequest(requestInfo: RequestInfo) {}
}

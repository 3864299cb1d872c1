// Stand-in of the bank-link library (com.pelleza.link) for this project: only the name the app uses.
package com.pelleza.internal.core.protos.link.channel

class Channel {
    class Message {
        class SDKResult
    }
}

// Stand-in of the bank-link library (com.pelleza.link) for this project: only what the app uses.
package com.pelleza.link.configuration

/** What Link opens with: the link token the server issued. */
class LinkTokenConfiguration private constructor(val token: String) {
    class Builder {
        private var token = ""

        fun token(token: String): Builder = apply { this.token = token }

        fun build(): LinkTokenConfiguration = LinkTokenConfiguration(token)
    }
}

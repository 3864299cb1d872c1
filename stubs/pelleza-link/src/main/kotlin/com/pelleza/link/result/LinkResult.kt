// Stand-in of the bank-link library (com.pelleza.link) for this project: only what the app uses.
package com.pelleza.link.result

/** How Link ended: linked (with a public token to exchange) or exited. */
sealed class LinkResult

class LinkSuccess(val publicToken: String) : LinkResult()

class LinkExit(val error: LinkError?) : LinkResult()

class LinkError(val displayMessage: String?, val errorMessage: String?)

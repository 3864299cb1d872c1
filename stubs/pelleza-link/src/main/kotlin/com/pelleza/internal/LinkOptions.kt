// Stand-in of the bank-link library (com.pelleza.link) for this project: only the names the app uses.
package com.pelleza.internal

class LinkOptions

class RequestInfo

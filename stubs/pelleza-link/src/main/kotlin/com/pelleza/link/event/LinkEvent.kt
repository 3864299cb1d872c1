// Stand-in of the bank-link library (com.pelleza.link) for this project: only the name the app uses.
package com.pelleza.link.event

class LinkEvent

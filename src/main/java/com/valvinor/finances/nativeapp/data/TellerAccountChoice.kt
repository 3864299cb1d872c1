/*
 * Account option with string id, name, lastFour and institutionName, none of them nullable.
 */
package com.valvinor.finances.nativeapp.data

data class TellerAccountChoice(val id: String, val name: String, val lastFour: String, val institutionName: String)

/*
 * One advisor recommendation: a string id with title and body text.
 */
package com.valvinor.finances.nativeapp.data

data class AdvisorRecommendation(
    val id: String,
    val title: String,
    val body: String,
)

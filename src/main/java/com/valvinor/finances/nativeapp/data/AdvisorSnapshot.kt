/*
 * Pairs advisor questions with string-keyed answers, leaving out AdvisorBundle's indicators and
 * recommendations.
 */
package com.valvinor.finances.nativeapp.data

data class AdvisorSnapshot(
    val questions: List<AdvisorQuestion>,
    val answers: Map<String, String>,
)

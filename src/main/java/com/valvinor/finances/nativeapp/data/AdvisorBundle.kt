/*
 * Groups advisor questions, string-keyed answers and indicators, recommendations, and the
 * llmEnabled flag into one value.
 */
package com.valvinor.finances.nativeapp.data

data class AdvisorBundle(
    val questions: List<AdvisorQuestion>,
    val answers: Map<String, String>,
    val indicators: Map<String, String>,
    val recommendations: List<AdvisorRecommendation>,
    val llmEnabled: Boolean,
)

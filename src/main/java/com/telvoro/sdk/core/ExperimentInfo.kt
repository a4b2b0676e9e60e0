package com.telvoro.sdk.core

/**
 * Сведения об A/B-эксперименте.
 *
 * @property id Id эксперимента.
 * @property variant Вариант эксперимента.
 */
data class ExperimentInfo(
    val id: Long,
    val variant: String,
)

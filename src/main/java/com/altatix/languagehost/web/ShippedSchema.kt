package com.altatix.languagehost.web

/**
 * One schema the index names: its source [url], the on-disk [file], the [sha256] of that file, and the
 * [fileMatch] patterns of the sources it applies to.
 */
data class ShippedSchema(
    val url: String,
    val file: String,
    val sha256: String,
    val fileMatch: List<String> = emptyList(),
)

package com.altatix.languagehost.web

/** An index of shipped schemas, with the source they came from. */
data class SchemaIndex(
    val source: String,
    val schemas: List<ShippedSchema>,
)

package com.altatix.languagehost.android

import java.nio.file.Path

/** The reader's result: the model it built, plus any failure it met. */
data class AndroidRead(
    val model: GradleModel,
    val failure: String?,
    /** Generated-code output, keyed by name. */
    val generated: Map<String, GeneratedCode>,
    /** Files the read waits for. */
    val awaited: List<Path>,
    /** What the read worked off, as key/value pairs. */
    val stamp: Map<String, String>,
)

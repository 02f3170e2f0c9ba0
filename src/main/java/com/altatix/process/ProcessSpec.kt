package com.altatix.process

import java.nio.file.Path

/**
 * A process to run: its [command], the [directory] it runs in (this process's own when null), the
 * variables added to the inherited [environment], and whether standard error joins standard output.
 */
data class ProcessSpec(
    val command: List<String>,
    val directory: Path? = null,
    val environment: Map<String, String> = emptyMap(),
    val redirectErrorStream: Boolean = false,
)

package com.altatix.languagehost.android

/**
 * A source folder a module owns.
 *
 * [generated] is true for folders that hold generated code.
 */
data class WorkspaceFolder(val path: String, val generated: Boolean)

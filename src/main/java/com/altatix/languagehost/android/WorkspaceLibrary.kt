package com.altatix.languagehost.android

/**
 * A library file a module uses.
 *
 * [sources] is null when no sources are known for it.
 */
data class WorkspaceLibrary(val name: String, val file: String, val sources: String?)

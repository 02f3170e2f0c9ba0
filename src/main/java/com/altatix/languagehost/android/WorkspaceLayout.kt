package com.altatix.languagehost.android

/**
 * The workspace's structure: its modules and the libraries they use.
 */
data class WorkspaceLayout(val modules: List<WorkspaceModule>, val libraries: List<WorkspaceLibrary>)

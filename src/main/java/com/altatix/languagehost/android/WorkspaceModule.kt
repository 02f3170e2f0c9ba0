package com.altatix.languagehost.android

/**
 * One module: the folders it owns and the modules and libraries it refers to.
 */
data class WorkspaceModule(
  val name: String,
  val test: Boolean,
  val android: Boolean,
  val folders: List<WorkspaceFolder>,
  val modules: List<String>,
  val libraries: List<String>,
)

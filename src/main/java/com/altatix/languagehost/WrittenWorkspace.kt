package com.altatix.languagehost

import java.nio.file.Path

/** What writing a workspace left on disk. */
public data class WrittenWorkspace(
  val folder: Path,
  val changed: List<Path> = emptyList(),
)

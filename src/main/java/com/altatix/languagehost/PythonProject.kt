package com.altatix.languagehost

import java.nio.file.Path

/**
 * A Python tree: how to build its environment, where its interpreter and site-packages are.
 */
public data class PythonProject(
  val dir: Path,
  val interpreter: Path?,
  val sitePackages: List<Path>,
  val manager: String,
  private val sync: String? = null,
  val mypyOnly: Boolean = false,
) {
  /**
   * With no sync command given, falls back to a plain .venv and an editable pip install.
   */
  public val setup: String
    get() = sync ?: "python3 -m venv .venv && .venv/bin/python -m pip install -e ."
}

/*
 * Decides from config text and file checks whether a Python project uses mypy alone.
 */
package com.altatix.projectmodel.python

/** Which type checker a Python project is set up for. */
object PythonChecker {
    /**
     * True when the project configures mypy (mypy.ini, .mypy.ini, `[tool.mypy]` in
     * [pyprojectText], `[mypy]` in [setupCfgText]) and neither pyright nor basedpyright.
     */
    fun isMypyOnly(pyprojectText: String?, setupCfgText: String?, fileExists: (String) -> Boolean): Boolean {
        // Table headers are matched exactly after trimming, so [mypy-foo] in setup.cfg does not
        // count, and null text gives no tables.
        val pyproject = tables(pyprojectText)
        val mypy = fileExists("mypy.ini") || fileExists(".mypy.ini") ||
            "tool.mypy" in pyproject || "mypy" in tables(setupCfgText)
        val pyright = fileExists("pyrightconfig.json") ||
            "tool.pyright" in pyproject || "tool.basedpyright" in pyproject
        // Any pyright or basedpyright setting wins: with both tool.mypy and tool.pyright tables
        // the answer is false.
        return mypy && !pyright
    }

    /** The `[table]` names of a TOML or INI text. */
    private fun tables(text: String?): Set<String> =
        text.orEmpty().lineSequence()
            .map { it.trim() }
            .filter { it.startsWith("[") && !it.startsWith("[[") && it.endsWith("]") }
            .map { it.removeSurrounding("[", "]").trim() }
            .toSet()
}

/*
 * Picks the interpreter's relative path by OS: Scripts/python.exe on Windows, bin/python
 * elsewhere.
 */
package com.altatix.projectmodel.python.manager

/** The machine a Python environment is made for: where its interpreter sits depends on it. */
data class PythonMachine(val windows: Boolean) {
    /** An environment's interpreter, relative to the environment. */
    val interpreterPath: String get() = if (windows) "Scripts/python.exe" else "bin/python"

    companion object {
        /**
         * An unset os.name reads as empty, so it means not Windows.
         */
        fun current(): PythonMachine =
            PythonMachine((System.getProperty("os.name") ?: "").startsWith("Windows"))
    }
}

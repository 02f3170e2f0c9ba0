package app.gradle

/**
 * Recognizes the `X.ipynb.py` form of a Jupyter notebook flattened to a Python source, by file name alone.
 */
object IpynbPyMatcher {
    /** `editor.ipynb.py` → true; `app.py`, `notes.ipynb.md` → false. */
    fun isIpynbPy(name: String): Boolean = name.endsWith(".ipynb.py")
}

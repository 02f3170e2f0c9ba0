package app.gradle

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

/**
 * Locates a runnable `rust-analyzer` binary, skipping rustup proxy stubs.
 *
 * Looks on the executable search path first, then in the rustup toolchains under
 * `$RUSTUP_HOME` (or `~/.rustup`), stable toolchains first, and finally in the
 * rust-analyzer extensions installed by editors, in descending name order.
 */
object RustAnalyzerLocator {

    private val editorDirs = listOf(".vscode", ".vscode-insiders", ".cursor", ".windsurf")

    fun findRustAnalyzer(
        finder: ExecutableFinder,
        home: Path = Path.of(System.getProperty("user.home")),
        env: Map<String, String> = System.getenv(),
    ): Path? {
        val onPath = finder.findExecutable("rust-analyzer")
        // A rustup proxy on the search path is skipped, so the toolchains are searched next.
        if (onPath != null && !isRustupProxy(onPath)) return onPath
        val rustupHome = env["RUSTUP_HOME"]?.let(Path::of) ?: home.resolve(".rustup")
        return findInToolchains(rustupHome) ?: findInExtensions(home)
    }

    fun isRustupProxy(path: Path): Boolean {
        // If the path cannot be resolved, for example a broken link, the path itself is checked.
        val real = runCatching { path.toRealPath() }.getOrDefault(path)
        // A link that resolves to the rustup binary itself.
        if (real.name.startsWith("rustup")) return true
        // The same file as the sibling `rustup`, or a file of the same size.
        val rustup = path.resolveSibling("rustup")
        // Any error while comparing the two files counts as not a proxy.
        return Files.isRegularFile(rustup) && runCatching {
            Files.isSameFile(path, rustup) || Files.size(path) == Files.size(rustup)
        }.getOrDefault(false)
    }

    /**
     * A missing `toolchains` directory gives null rather than an error.
     */
    fun findInToolchains(rustupHome: Path): Path? =
        rustupHome.resolve("toolchains")
            .let { if (Files.isDirectory(it)) it.listDirectoryEntries() else emptyList() }
            .sortedWith(stableFirst)
            .map { it.resolve("bin").resolve("rust-analyzer") }
            .firstOrNull { Files.isRegularFile(it) && Files.isExecutable(it) }

    fun findInExtensions(home: Path): Path? =
        editorDirs
            .map { home.resolve(it).resolve("extensions") }
            .filter { Files.isDirectory(it) }
            .flatMap { it.listDirectoryEntries("rust-lang.rust-analyzer-*") }
            .sortedByDescending { it.name }
            .map { it.resolve("server").resolve("rust-analyzer") }
            .firstOrNull { Files.isRegularFile(it) && Files.isExecutable(it) }

    private class StableFirstComparator : Comparator<Path> {
        /**
         * False sorts before true, so `stable*` names come first. Two stable or two non-stable
         * names tie at 0.
         */
        override fun compare(a: Path, b: Path): Int =
            compareValues(
                !a.name.startsWith("stable"),
                !b.name.startsWith("stable"),
            )
    }

    private class NameFallbackComparator(
        private val delegate: Comparator<Path>,
    ) : Comparator<Path> {
        override fun compare(a: Path, b: Path): Int =
            delegate.compare(a, b).takeIf { it != 0 } ?: compareValues(a.name, b.name)
    }

    private val stableFirst: Comparator<Path> = NameFallbackComparator(StableFirstComparator())
}

package app.gradle

import java.nio.file.Path

/** The bin folders toolchains install into, which a launch `PATH` often lacks. */
object ToolchainDirs {
    /** Cargo, Go, user-local, .NET tool and Homebrew bin folders, from [env] where it names them. */
    fun binDirs(home: Path, env: Map<String, String>): List<Path> = listOfNotNull(
        env["CARGO_HOME"]?.let { Path.of(it, "bin") } ?: home.resolve(".cargo/bin"),
        env["GOBIN"]?.let { Path.of(it) },
        env["GOPATH"]?.let { Path.of(it.substringBefore(java.io.File.pathSeparatorChar), "bin") } ?: home.resolve("go/bin"),
        home.resolve(".local/bin"),
        home.resolve(".dotnet/tools"),
        Path.of("/opt/homebrew/bin"),
        Path.of("/home/linuxbrew/.linuxbrew/bin"),
        Path.of("/usr/local/bin"),
    )
}

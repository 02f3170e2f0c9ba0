package com.altatix.languagehost.scip

import com.altatix.languagehost.install.InstallProgress
import com.altatix.process.ProcessSpec
import app.gradle.ArchiveDownloader
import app.gradle.BinaryDeployer
import app.gradle.DefaultProcessOptions
import app.gradle.ExecutableFinder
import app.gradle.Installable
import app.gradle.ProcessRunner
import app.gradle.ToolException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import java.util.Properties
import kotlin.io.path.div
import kotlin.io.path.isExecutable
import kotlin.io.path.isRegularFile
import kotlin.io.path.pathString
import kotlin.time.Duration.Companion.minutes

/**
 * The C# compiler index, `scip-dotnet`, as a tool the host installs for itself.
 *
 * The tool ships as a NuGet package, so installing it means downloading the
 * package and asking the `dotnet` already on the machine to install it as a tool.
 *
 * The version and digest are pinned in `scip-dotnet-release.properties`.
 */
class ScipDotnetInstall(
    /* Where the host installs its tools; each version is installed under it. */
    private val home: Path,
    private val version: String = loadProperties().getProperty("version"),
    sha512: String = loadProperties().getProperty("sha512"),
    private val executables: ExecutableFinder = ExecutableFinder(),
    private val processes: ProcessRunner = DefaultProcessOptions(),
) : Installable {
    override val label: String
        get() = "C# compiler index (scip-dotnet $version)"

    /** Each version gets its own directory: a new pin installs alongside the old. */
    private val installDir: Path = home / version

    /** The dotnet tool is installed into this subdirectory, under its own name. */
    fun toolPath(): Path = installDir / "tool" / "scip-dotnet"

    /**
     * The scip-dotnet version the build pins.
     */
    fun getVersion(): String = version

    override val isInstalled: Boolean get() = toolPath().isExecutable()

    override suspend fun install(progress: suspend (InstallProgress) -> Unit) {
        // This returns before looking for dotnet, so an installed tool reports success without a
        // .NET SDK present.
        if (isInstalled) return

        /* `dotnet tool install` cannot run without a `dotnet` to run it. */
        val dotnet =
            executables.findExecutable("dotnet")
                ?: throw ToolException(
                    409,
                    "The .NET SDK is not on this machine, so the $label cannot be " +
                        "installed. Install .NET 8 or newer first.",
                )

        /* The `.nupkg` is fetched from its pinned location unless it is already there. */
        if (!packageInstaller.isInstalled) {
            packageInstaller.install(progress)
        }

        /* A NuGet configuration whose only source is the downloaded package. */
        val configFile = runInterruptible(Dispatchers.IO) { writeNugetConfig() }

        // dotnet puts the scip-dotnet command into the --tool-path directory, which is why
        // toolPath() is that directory plus "scip-dotnet".
        val result =
            processes.run(
                ProcessSpec(
                    listOf(
                        dotnet.toString(),
                        "tool",
                        "install",
                        "--tool-path",
                        toolPath().parent.toString(),
                        /* Resolve only against the downloaded package. */
                        "--configfile",
                        configFile.toString(),
                        "scip-dotnet",
                        "--version",
                        version,
                    ),
                    installDir,
                    environment(),
                ),
                timeout = 10.minutes,
            )

        // A zero exit is not enough: the tool must also be executable at toolPath, or the install
        // counts as failed.
        if (!result.ok || !isInstalled) {
            /* Name what .NET said so the failure is diagnosable. */
            System.err.println(
                "dotnet tool install of scip-dotnet $version ended with ${result.exitCode}: " +
                    result.errors.ifBlank { result.output },
            )
            throw ToolException(
                502,
                "The $label could not be installed: .NET did not finish installing it.",
            )
        }
    }

    /**
     * path is ignored; the command is the installed tool alone.
     */
    override fun launchArgs(path: Path): List<String>? =
        if (isInstalled) listOf(toolPath().pathString) else null

    /**
     * The command that indexes [project] into [output], or `null` while the tool is
     * not installed.
     */
    fun indexCommand(
        project: Path,
        output: Path,
    ): List<String>? =
        launchArgs(project)?.plus(
            listOf(
                "index",
                project.pathString,
                "--output",
                output.pathString,
            ),
        )

    /**
     * PATH is always set, while DOTNET_ROOT is set only when dotnet is found and its real path
     * resolves.
     */
    fun environment(): Map<String, String> {
        // toRealPath follows symlinks, so DOTNET_ROOT becomes the directory of the resolved binary
        // rather than of a link to it.
        val dotnet = executables.findExecutable("dotnet")
        return buildMap {
            /* Keep .NET from sending telemetry and printing its banner. */
            put("DOTNET_CLI_TELEMETRY_OPTOUT", "1")
            put("DOTNET_NOLOGO", "1")

            /* The PATH the executables are looked up on. */
            put("PATH", executables.pathListString())

            /* DOTNET_ROOT is the directory the real `dotnet` binary lives in, where it
               can be resolved. */
            dotnet?.let { exe ->
                exe
                    .runCatching { toRealPath().parent }
                    .getOrNull()
                    ?.let { put("DOTNET_ROOT", it.pathString) }
            }
        }
    }

    /**
     * This matches the file name BinaryDeployer saves under, so a package already in place skips
     * the download.
     */
    private fun hasPackage(root: Path): Boolean = (root / "scip-dotnet.$version.nupkg").isRegularFile()

    /**
     * Writes a NuGet configuration that clears every other package source and names
     * only the local `source` directory.
     */
    private fun writeNugetConfig(): Path {
        val configFile = installDir / "nuget.config"
        // This is rewritten on every install. NuGet resolves the relative source value against the
        // config file's directory, so it names installDir/source, the download target.
        Files.writeString(
            configFile,
            """
            <?xml version="1.0" encoding="utf-8"?>
            <configuration>
              <packageSources>
                <clear />
                <add key="pinned" value="source" />
              </packageSources>
            </configuration>

            """.trimIndent(),
        )
        return configFile
    }

    /**
     * This is declared after installDir and label because property initializers run in order.
     * sha512 is decoded here, so a value that is not Base64 fails construction with
     * IllegalArgumentException.
     */
    private val packageInstaller =
        /* The pinned package and its SHA-512 digest. */
        ArchiveDownloader(
            displayName = label,
            sourceUri =
                URI.create(
                    "https://api.nuget.org/v3-flatcontainer/scip-dotnet/$version/scip-dotnet.$version.nupkg",
                ),
            serverHost = "nuget.org",
            checksumAlgorithm = "SHA-512",
            expectedChecksum = Base64.getDecoder().decode(sha512),
            workDir = home,
            installDir = installDir / "source",
            installedCheck = ::hasPackage,
            extractor =
                /* Saved under the package's own file name. */
                BinaryDeployer(fileName = "scip-dotnet.$version.nupkg"),
        )

    companion object {
        // Each defaulted constructor argument calls this, so the resource is read once per
        // default. A missing resource throws IllegalStateException.
        fun loadProperties(): Properties {
            val props = Properties()
            ScipDotnetInstall::class.java
                .getResourceAsStream("scip-dotnet-release.properties")
                ?.use { props.load(it) }
                ?: error("This build names no scip-dotnet release: scip-dotnet-release.properties is missing.")

            return props
        }
    }
}

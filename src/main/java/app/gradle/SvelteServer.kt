package app.gradle

import com.altatix.languagehost.install.NpmLockedInstall
import java.nio.file.Path

internal object SvelteServer {
  fun createInstall(root: Path): NpmLockedInstall = NpmLockedInstall(
    displayName = "Svelte language server",
    root = root,
    packageName = "svelte",
    launcherRelativePath = "svelte-language-server/bin/server.js",
    serverArgs = listOf("--stdio")
  )

  val definition = ServerConfig(
    id = "svelte",
    displayName = "Svelte",
    languageIdToExtension = mapOf("svelte" to "svelte"),
    managedInstallHint = "Install it with one click in Settings › Languages › Svelte",
    launchProvider = {
      findServer(it)
    },
    configFileProvider = { start, stop ->
      findConfigFile(start, stop)
    },
    serverProvider = { root ->
      createServerIn(root)
    }
  )


  /**
   * With no options set this returns null and nothing is launched.
   */
  private fun findServer(bundle: PathBundle) = bundle.options?.launchArgs(bundle.projectRoot)

  /**
   * Any of these names ends the search, including a bare package.json, so non-Svelte npm roots
   * also match.
   */
  private fun findConfigFile(start: Path, stop: Path): Path? =
    AncestorFinder.findRoot(
      start = start,
      stop = stop,
      anyOf = listOf("svelte.config.js", "svelte.config.mjs", "svelte.config.ts", "package.json")
    )

  /**
   * The install always lives in a "svelte" subdirectory of the given root.
   */
  private fun createServerIn(root: Path): Installable = createInstall(root.resolve("svelte"))

}

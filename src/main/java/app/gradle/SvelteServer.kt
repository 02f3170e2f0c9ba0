/*
 * Defines the Svelte language server entry. Its definition routes argument lookup, root search and
 * project loading to private helpers. Project loading builds an NpmLockedInstall that runs
 * svelte-language-server's server.js with --stdio.
 */
package app.gradle

import com.altatix.languagehost.install.NpmLockedInstall
import java.nio.file.Path

internal object SvelteServer {
  fun createInstall(root: Path): NpmLockedInstall = NpmLockedInstall(
    label = "Svelte language server",
    home = root,
    lock = "svelte",
    entry = "svelte-language-server/bin/server.js",
    args = listOf("--stdio")
  )

  val definition = ServerConfig(
    id = "svelte",
    displayName = "Svelte",
    extensionMap = mapOf("svelte" to "svelte"),
    installHint = "Install it with one click in Settings › Languages › Svelte",
    argumentsProvider = {
      findServer(it)
    },
    pathResolver = { start, stop ->
      findConfigFile(start, stop)
    },
    projectLoader = { root ->
      createServerIn(root)
    }
  )


  /**
   * Gives null when the bundle has no options.
   */
  private fun findServer(bundle: PathBundle) = bundle.options?.launchArgs(bundle.projectRoot)

  private fun findConfigFile(start: Path, stop: Path): Path? =
    AncestorFinder.findRoot(
      base = stop,
      target = start,
      markerFiles = listOf("svelte.config.js", "svelte.config.mjs", "svelte.config.ts", "package.json")
    )

  /**
   * Installs into a svelte subfolder of root rather than root itself, e.g. /work gives
   * /work/svelte.
   */
  private fun createServerIn(root: Path): Installable = createInstall(root.resolve("svelte"))

}

/*
 * Test doubles and tests for sending files and messages to language servers. FakeClient records
 * every request, command and notification in one `sent` list, as name-to-payload pairs. It answers
 * requests with a fixed string and commands through its `answer` lambda. FakeStore resolves a
 * server from a file key and logs each start with its folder. The tests drive WorkspaceRouter's
 * choice of servers to launch, RelayTask's tsserver relay between an editor client and a
 * TypeScript client, the jdt class-file fetcher, and ProjectRootFinder's use of a registry.
 */
package app.gradle

import com.altatix.languageserver.LanguageServerFailure
import com.altatix.languageserver.SessionStatus
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.jsonrpc.json.JsonRpcMethod
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** A connection to a server that records what it is sent and answers commands with [answer]. */
class FakeClient(
    val status: MutableStateFlow<SessionStatus> = MutableStateFlow(SessionStatus(SessionStatus.Phase.STARTING)),
    private val answer: (String, List<Any?>) -> Any? = { _, _ -> null },
) : LanguageClient {
    // Shared by request, executeCommand and notify in call order, so a test can assert the exact
    // sequence of traffic.
    val sent = mutableListOf<Pair<String, Any?>>()

    override fun status() = status

    @Suppress("UNCHECKED_CAST")
    override suspend fun <T> request(method: JsonRpcMethod, params: Any?): T? {
        sent += method.methodName to params
        // Every request returns this string whatever T is; the unchecked cast only holds where
        // callers expect a String, as the jdt fetcher test does.
        return "contents" as T
    }

    override suspend fun executeCommand(command: String, arguments: List<Any?>): Any? {
        sent += command to arguments
        return answer(command, arguments)
    }

    override suspend fun notify(method: String, params: Any?) {
        sent += method to params
    }
}

/** A store whose servers are found by [servers] and which hands out [client] for each start it records. */
class FakeStore(private val servers: (String) -> ServerConfig?, private val client: LanguageClient? = null) : WorkspaceStore {
    /**
     * One entry per startServer call, so repeated starts of the same server show up as repeated
     * entries.
     */
    val started = mutableListOf<Pair<String, Path>>()

    override fun findServerFor(key: String) = servers(key)

    override suspend fun startServer(server: ServerConfig, folder: Path): LanguageClient? {
        started += server.id to folder
        // Null unless a client is given, so by default no start yields a connection.
        return client
    }

    override fun d(key: String, value: Boolean) {}
}

class HostRelayTest {
    @TempDir
    lateinit var root: Path

    /**
     * Each test server maps the extension equal to its id onto itself and roots a file at the
     * nearest ancestor holding a file named marker, searching no higher than the boundary.
     */
    private fun server(id: String) = ServerConfig(
        id = id, displayName = id, extensionMap = mapOf(id to id), installHint = "", argumentsProvider = { null },
        pathResolver = { file, boundary -> AncestorFinder.findRoot(boundary, file, listOf("marker")) },
    )

    @Test
    fun `the two servers with the most files start once each, in the folder most of their files map to`() {
        val servers = listOf("a", "b", "c", "d").associateWith(::server)
        Files.createDirectories(root.resolve("pkg"))
        Files.writeString(root.resolve("pkg/marker"), "")
        // Files per server: a has 6 (4 under pkg, 2 under x), b 7, c 5, d 4, and readme matches
        // none. Only the top two, b and a, are expected to start.
        val keys = List(4) { "pkg/$it.a" } + List(2) { "x/$it.a" } + List(7) { "y/$it.b" } + List(5) { "$it.c" } + List(4) { "$it.d" } + "readme"
        val store = FakeStore({ servers[it.substringAfterLast('.')] })
        val chosen = runBlocking { WorkspaceRouter(store, this).launchWorkspaces(root, keys) }
        // b's files sit under y with no marker, so b roots at root; four of a's six files resolve
        // to pkg through pkg/marker, outweighing the two under x, so a starts in pkg.
        assertEquals(mapOf("b" to root, "a" to root.resolve("pkg")), chosen)
        // Starts follow file count, b with 7 before a with 6.
        assertEquals(listOf("b" to root, "a" to root.resolve("pkg")), store.started)

        val few = FakeStore({ servers[it.substringAfterLast('.')] })
        // Four files of a single server do not earn a start: nothing is launched and the map is
        // empty.
        assertEquals(emptyMap(), runBlocking { WorkspaceRouter(few, this).launchWorkspaces(root, List(4) { "$it.a" } + "none") })
        assertEquals(emptyList(), few.started)
    }

    @Test
    fun `a tsserver request is relayed to the Vue TypeScript server and its body answered`() {
        // A command whose first argument is fail throws LanguageServerFailure; every other command
        // answers with a body field.
        val typescript = FakeClient { _, arguments -> if (arguments[0] == "fail") throw LanguageServerFailure("gone") else mapOf("body" to "info") }
        // No server is found by key, and every start hands back the same typescript client, so all
        // three relays reach it.
        val store = FakeStore({ null }, typescript)
        val editor = FakeClient()
        val plugin = VueLanguageServers.vueServer.extensionRules!!
        assertTrue(plugin.supportsModel("tsserver/request"))
        val file = root.resolve("App.vue")
        fun relay(message: String) = runBlocking {
            // Each relay gets an already completed editor connection and runs to its end inside
            // runBlocking.
            RelayTask(plugin, "tsserver/request", JsonParser.parseString(message), CompletableDeferred(editor), store, file).invoke(this)
        }

        // Three message shapes: a nested array with sequence, command and an arguments object; a
        // flat array with no arguments; and a command the fake fails on.
        relay("""[[7, "quickinfo", {"file": "App.vue"}]]""")
        relay("""[8, "completionInfo"]""")
        relay("""[9, "fail"]""")

        // The Vue TypeScript server is started once per relayed request, each time for the file's
        // path.
        assertEquals(List(3) { "vue-typescript" to file }, store.started)
        // The arguments object is passed on as parsed JSON, and a missing one as null.
        assertEquals<Any>(
            listOf(
                "typescript.tsserverRequest" to listOf("quickinfo", JsonParser.parseString("""{"file": "App.vue"}""")),
                "typescript.tsserverRequest" to listOf("completionInfo", null),
                "typescript.tsserverRequest" to listOf("fail", null),
            ),
            typescript.sent,
        )
        // Each reply goes to the editor as a tsserver/response notification with the sequence
        // number and the answer's body. The failing command still gets a reply, with a null body.
        assertEquals<Any>(
            listOf(7 to "info", 8 to "info", 9 to null).map { (seq, body) -> "tsserver/response" to listOf(listOf(JsonPrimitive(seq), body)) },
            editor.sent,
        )
    }

    @Test
    fun `class file contents are asked for jdt URIs only, and roots come from the registry`() = runBlocking {
        val client = FakeClient()
        // Only the jdt: URI leads to a java/classFileContents request; the file URI gives null and
        // sends nothing, as the single recorded entry shows.
        assertEquals("contents", jdtDocumentFetcher(client, "jdt://contents/rt.jar/java.lang/String.class"))
        assertNull(jdtDocumentFetcher(client, "file:///src/Main.java"))
        assertEquals<Any>(listOf("java/classFileContents" to TextDocumentIdentifier("jdt://contents/rt.jar/java.lang/String.class")), client.sent)

        val registry = object : LanguageServerRegistry {
            override fun findProjectRoot(file: Path, root: Path): Path = root.resolve(file.fileName.toString() + ".root")
        }
        // The finder passes file and boundary to the registry and returns its answer unchanged.
        assertEquals(root.resolve("A.kt.root"), ProjectRootFinder(registry)(root.resolve("src/A.kt"), root))
    }
}

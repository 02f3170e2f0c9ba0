/*
 * Generates Eclipse `.project` and `.classpath` files for each module of a WorkspaceLayout.
 * generateProjectFiles first deletes directories under the target that no longer match a module,
 * then renders both XML files for each module through renderXml and hands them to
 * writeFileIfChanged, which compares them with what is on disk. The `.project` links each source
 * folder under the name srcN, where N is its index in module.folders. The `.classpath` refers to
 * those same names, so both builders must walk module.folders in the same order.
 */
package app.gradle

import com.altatix.languagehost.android.WorkspaceLayout
import com.altatix.languagehost.android.WorkspaceLibrary
import com.altatix.languagehost.android.WorkspaceModule
import java.io.StringWriter
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Comparator
import javax.xml.stream.XMLOutputFactory
import javax.xml.stream.XMLStreamWriter
import kotlin.streams.asSequence

/** Writes the Eclipse project files for the modules of a build. */
object EclipseProjectWriter {

    /**
     * Writes `.project` and `.classpath` for every module under [target], one directory
     * per module, and returns the files that changed. Unchanged files are left untouched.
     */
    fun generateProjectFiles(layout: WorkspaceLayout, target: Path): List<Path> {
        Files.createDirectories(target)
        // Libraries are looked up by name. If two libraries share a name, associateBy keeps the
        // last one.
        val librariesByName = layout.libraries.associateBy { it.name }
        val written = mutableListOf<Path>()

        // Remove module directories whose module is no longer in the build.
        val moduleNames = layout.modules.map { it.name }.toSet()
        // The stale directories are collected into a list inside use, so the listing stream is
        // closed before anything is deleted. Plain files in the target are never removed.
        Files.list(target).use { children ->
            children.asSequence()
                .filter { Files.isDirectory(it) && it.fileName.toString() !in moduleNames }
                .toList()
        }.forEach { deleteRecursively(it) }

        layout.modules.forEach { module ->
            val directory = target.resolve(module.name).also(Files::createDirectories)
            // A path is added only when its content differed, so the returned list is empty when
            // the build's files are unchanged.
            writeFileIfChanged(directory.resolve(".project"), buildProjectXml(module))?.let(written::add)
            val classpath = buildClasspathXml(module, librariesByName)
            writeFileIfChanged(directory.resolve(".classpath"), classpath)?.let(written::add)
        }
        return written
    }

    /** Builds the `.project` XML for [module]: a single linked resource per source folder. */
    fun buildProjectXml(module: WorkspaceModule): String = renderXml { writer ->
        writer.writeStartElement("projectDescription")
        writer.writeTextElement("name", module.name)
        writer.writeTextElement("comment", GENERATED_COMMENT)
        writer.writeEmptyElement("projects")
        writer.writeStartElement("buildSpec")
        writer.writeStartElement("buildCommand")
        writer.writeTextElement("name", JAVA_BUILDER)
        writer.writeEmptyElement("arguments")
        writer.writeEndElement()
        writer.writeEndElement()
        writer.writeStartElement("natures")
        writer.writeTextElement("nature", JAVA_NATURE)
        writer.writeEndElement()
        writer.writeStartElement("linkedResources")
        // With two folders, the first becomes link src0 and the second src1. Each link's location
        // is the folder path exactly as given.
        module.folders.forEachIndexed { index, folder ->
            writer.writeStartElement("link")
            writer.writeTextElement("name", "src$index")
            writer.writeTextElement("type", LINKED_FOLDER)
            writer.writeTextElement("location", folder.path)
            writer.writeEndElement()
        }
        writer.writeEndElement()
        writer.writeEndElement()
    }

    /** Builds the `.classpath` XML for [module], resolving its library names to jar + source paths. */
    fun buildClasspathXml(module: WorkspaceModule, libraries: Map<String, WorkspaceLibrary>): String =
        renderXml { writer ->
            writer.writeStartElement("classpath")
            // These names must match the links written by buildProjectXml, or the entry points at
            // no folder.
            module.folders.forEachIndexed { index, folder ->
                val path = "src$index"
                // A test module's generated folder gets both attributes, each with value "true". A
                // main module's hand-written folder gets none.
                val attributes = buildList {
                    if (module.test) add("test")
                    if (folder.generated) add(IGNORE_OPTIONAL_PROBLEMS)
                }
                // An empty element cannot hold the attributes child, so the self-closing form is
                // used only when there is nothing to nest.
                if (attributes.isEmpty()) {
                    writer.writeEmptyElement(CLASSPATH_ENTRY)
                    writeEntryAttributes(writer, SOURCE, path)
                } else {
                    writer.writeStartElement(CLASSPATH_ENTRY)
                    writeEntryAttributes(writer, SOURCE, path)
                    writer.writeStartElement("attributes")
                    attributes.forEach { name ->
                        writer.writeEmptyElement("attribute")
                        writer.writeAttribute("name", name)
                        writer.writeAttribute("value", "true")
                    }
                    writer.writeEndElement()
                    writer.writeEndElement()
                }
            }
            // A module dependency is written as "/name", which matches the project name that
            // buildProjectXml gives that module.
            module.modules.forEach { dependency ->
                writer.writeEmptyElement(CLASSPATH_ENTRY)
                writer.writeAttribute("combineaccessrules", "false")
                writeEntryAttributes(writer, SOURCE, "/$dependency")
            }
            // Library names with no entry in the map are dropped without any entry being written.
            // The sourcepath attribute is written only when sources are known.
            module.libraries.mapNotNull { libraries[it] }.forEach { library ->
                writer.writeEmptyElement(CLASSPATH_ENTRY)
                writeEntryAttributes(writer, LIBRARY, library.file)
                library.sources?.let { writer.writeAttribute("sourcepath", it) }
            }
            // Only non-Android modules get the JRE container entry.
            if (!module.android) {
                writer.writeEmptyElement(CLASSPATH_ENTRY)
                writeEntryAttributes(writer, CONTAINER, "org.eclipse.jdt.launching.JRE_CONTAINER")
            }
            // Every module gets the same output entry, "bin", relative to its own project
            // directory.
            writer.writeEmptyElement(CLASSPATH_ENTRY)
            writeEntryAttributes(writer, OUTPUT, "bin")
            writer.writeEndElement()
        }

    private fun renderXml(block: (XMLStreamWriter) -> Unit): String {
        val out = StringWriter()
        val writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out)
        writer.writeStartDocument("UTF-8", "1.0")
        block(writer)
        writer.writeEndDocument()
        writer.close()
        // The trailing newline is part of the compared content, so it must stay stable for
        // writeFileIfChanged to detect unchanged files.
        return out.toString() + "\n"
    }

    /** Writes [content] to [path] only when it differs, returning the path when it was rewritten. */
    private fun writeFileIfChanged(path: Path, content: String): Path? {
        // Skipping equal content leaves the file's modification time alone. Both the read and the
        // write use UTF-8, which matches the declared encoding.
        if (Files.isRegularFile(path) && Files.readString(path) == content) return null
        // Write to a `.part` sibling first and move it into place atomically.
        val temp = path.resolveSibling("${path.fileName}.part")
        // A `.part` file left over from an earlier run is truncated and overwritten here. If the
        // file system cannot move atomically, Files.move throws and the `.part` file is left in
        // place.
        Files.writeString(temp, content)
        Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        return path
    }

    private fun deleteRecursively(path: Path) {
        Files.walk(path).use { walk ->
            walk.sorted(Comparator.reverseOrder()).forEach { Files.deleteIfExists(it) }
        }
    }

    /** `kind` and `path` attributes of a classpath entry. */
    private fun writeEntryAttributes(writer: XMLStreamWriter, kind: String, value: String) {
        writer.writeAttribute(KIND, kind)
        writer.writeAttribute(PATH, value)
    }

    private fun XMLStreamWriter.writeTextElement(name: String, text: String) {
        writeStartElement(name)
        writeCharacters(text)
        writeEndElement()
    }

    private const val JAVA_NATURE = "org.eclipse.jdt.core.javanature"
    private const val JAVA_BUILDER = "org.eclipse.jdt.core.javabuilder"
    private const val LINKED_FOLDER = "2"
    private const val CLASSPATH_ENTRY = "classpathentry"
    private const val IGNORE_OPTIONAL_PROBLEMS = "ignore_optional_problems"
    private const val GENERATED_COMMENT =
        "Written by WTFCode from the Gradle build; rewritten when the build changes."
    private const val KIND = "kind"
    private const val PATH = "path"
    private const val SOURCE = "src"
    private const val LIBRARY = "lib"
    private const val CONTAINER = "con"
    private const val OUTPUT = "output"
}

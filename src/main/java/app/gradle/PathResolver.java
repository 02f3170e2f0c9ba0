package app.gradle;

import java.nio.file.Path;

public interface PathResolver {
    /**
     * Both arguments are Paths, so swapping archive and output directory still compiles.
     */
    Path resolveOutputPath(Path archive, Path outputDir);
}

package app.gradle;

import java.nio.file.Path;

public interface PathResolver {
    /**
     * Both arguments are Paths, so swapping device path and base still compiles.
     */
    Path resolveOutputPath(Path devicePath, Path base);
}

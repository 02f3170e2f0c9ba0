package app.gradle;

import java.nio.file.Path;
import java.util.List;

/**
 * Every layout must also meet the Installable contract besides giving root and module names.
 */
public interface ProjectLayout extends Installable {
    Path getRootPath();

    List<String> getModuleNames();
}

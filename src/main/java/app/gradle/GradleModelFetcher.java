package app.gradle;

import com.altatix.languagehost.android.GradleModelResult;

import java.nio.file.Path;

import kotlin.coroutines.Continuation;

public interface GradleModelFetcher {
    /**
     * Suspend-style like ModelSession: the Object returned is the GradleModelResult or the
     * suspension marker.
     */
    Object fetchModel(Path projectPath, Path taskOutputPath,
                                       String modelClassName, Continuation<? super GradleModelResult> continuation);
}

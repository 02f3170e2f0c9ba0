package app.gradle;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

/**
 * Kotlin suspend calling convention: each call takes a Continuation and returns either its result
 * or the COROUTINE_SUSPENDED marker, resuming the continuation later when it suspends.
 */
public interface ModelSession {
    /**
     * Suspending call that runs {@code action} for the given model name.
     *
     * @param modelName The model name
     * @param context Additional argument passed through unchanged
     * @param bootstrapClient Client value passed alongside the action
     * @param action Suspend function mapping a server descriptor to a client
     */
    Object executeWithClient(String modelName, Object context, LanguageClient bootstrapClient,
                                          Function2<? super ServerDescriptor, ? super Continuation<? super LanguageClient>, ? extends Object> action,
                                          Continuation<? super Unit> continuation);

    boolean supportsModel(String modelName);
}

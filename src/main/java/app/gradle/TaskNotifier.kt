/*
 * Prints a line to standard error when background work starts, and again as the returned task
 * reports progress, cancellation or failure. It keeps no state, and one shared instance serves the
 * host.
 */
package app.gradle

import com.altatix.notification.Work

/** Reports background work as it begins and ends, on standard error like the rest of the host. */
class TaskNotifier {
    /** Reports that [work] began; the task it gives reports how it goes on. */
    fun begin(work: Work): Task {
        // For work titled Sync with detail app, this prints: Language host: Sync (app) started.
        System.err.println("Language host: ${work.title} (${work.detail}) started")
        return Task(work)
    }

    class Task(private val work: Work) {
        fun info(message: String) = System.err.println("Language host: ${work.title} (${work.detail}): $message")

        fun cancel() = System.err.println("Language host: ${work.title} (${work.detail}) was cancelled")

        fun fail(reason: String) = System.err.println("Language host: ${work.title} (${work.detail}) failed: $reason")
    }

    companion object {
        private val notifier = TaskNotifier()

        fun shared(): TaskNotifier = notifier
    }
}

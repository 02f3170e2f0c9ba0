package app.gradle

/** How a server's failed requests are retried; the defaults are the only policy. */
class RetryPolicy

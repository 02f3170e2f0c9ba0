package com.altatix.notification

/** A piece of background work: its [id], a short [title] and what it works on ([detail]). */
data class Work(val id: String, val title: String, val detail: String)

package com.altatix.languagehost.android

/**
 * The Android variant names a model advertises: [names] lists the bare names; [used] is the
 * variant the read ran under, else null; [chosen] is the variant that would be read, else null.
 */
data class AndroidVariants(
    val names: List<String>,
    val used: String?,
    val chosen: String?,
)

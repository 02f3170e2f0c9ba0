/*
 * Describes one library file with an optional group, name and version.
 */
package com.altatix.languagehost.android

data class GradleModelLibrary(
    val file: String = "",
    val group: String? = null,
    val name: String? = null,
    val version: String? = null,
) {
    /**
     * Joins the non-null parts with colons, so group a, name b and a null version give a:b. It is
     * null unless both group and name are set.
     */
    val coordinate: String?
        get() = if (group != null && name != null) {
            listOfNotNull(group, name, version).joinToString(":")
        } else {
            null
        }
}

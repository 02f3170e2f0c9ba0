/*
 * Holds one shared Jackson mapper with the Kotlin module, so Kotlin classes map through their
 * constructors; write gives compact JSON.
 */
package com.altatix.client

import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.KotlinModule

/** The JSON mapper the host reads and writes its files with. */
object Json {
    val mapper: JsonMapper = JsonMapper.builder().addModule(KotlinModule.Builder().build()).build()

    /** [value] as compact JSON. */
    fun write(value: Any?): String = mapper.writeValueAsString(value)
}

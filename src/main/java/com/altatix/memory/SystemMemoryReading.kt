package com.altatix.memory

/** How hard the system is pressed for memory. */
enum class MemoryPressure { NORMAL, WARN, CRITICAL }

/** One reading of the system's memory: the fraction free, when known, and the pressure reported. */
data class SystemMemoryReading(val freeFraction: Double?, val pressure: MemoryPressure)

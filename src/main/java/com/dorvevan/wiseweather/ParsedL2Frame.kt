package com.dorvevan.wiseweather

/**
 * One decoded Level 2 sweep: its renderer metadata and the coded gate bytes, numGates per radial,
 * radial after radial. values is a ByteArray, so equals and hashCode compare it by reference.
 */
internal data class ParsedL2Frame(
    val meta: Level2RendererMeta,
    val values: ByteArray
)

/*
 * Readers for server rows given as JSON objects. A missing key, a JSON null, or a nested object or
 * array reads as the empty value: "" for text, 0 for numbers and false for flags. Numbers sent as
 * text parse too, and a fractional value read as an Int is truncated.
 */
package com.fenbedor.employee.core

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

private fun JsonObject.prim(key: String) = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }

fun JsonObject.str(key: String): String = prim(key)?.content ?: ""

fun JsonObject.int(key: String): Int = prim(key)?.let { it.intOrNull ?: it.doubleOrNull?.toInt() } ?: 0

fun JsonObject.dbl(key: String): Double = prim(key)?.doubleOrNull ?: 0.0

fun JsonObject.bool(key: String): Boolean = prim(key)?.booleanOrNull ?: false

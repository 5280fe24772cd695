/*
 * Mapping from names to nested mappings, which graphPart turns into a single map column.
 */
package com.github.evmenia.kgapi.graphUtilities.util

case class graphMapMapping(grmap: Map[String, graphMapping]) extends graphMapping

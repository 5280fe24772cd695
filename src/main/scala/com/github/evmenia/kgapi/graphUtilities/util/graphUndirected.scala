/*
 * A final edgeTyp case class without fields, so every instance compares equal.
 */
package com.github.evmenia.kgapi.graphUtilities.util

final case class graphUndirected() extends edgeTyp

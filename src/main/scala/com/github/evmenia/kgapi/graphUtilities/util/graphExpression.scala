/*
 * Mapping that holds an expression as a string.
 */
package com.github.evmenia.kgapi.graphUtilities.util

case class graphExpression(expr: String) extends graphMapping

/*
 * A graphMapping case class without fields, unlike graphLiteralMapping, which holds a value.
 */
package com.github.evmenia.kgapi.graphUtilities.util

case class graphNoMapping() extends graphMapping

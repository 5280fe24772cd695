/*
 * Mapping that reads a part's value from the named input DataFrame column.
 */
package com.github.evmenia.kgapi.graphUtilities.util

case class graphDBMapping(srcDBField: String) extends graphMapping

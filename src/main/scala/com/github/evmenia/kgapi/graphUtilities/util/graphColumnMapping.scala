/*
 * Mapping that takes a part's value from a given Spark Column expression.
 */
package com.github.evmenia.kgapi.graphUtilities.util

import org.apache.spark.sql._

case class graphColumnMapping(col: Column) extends graphMapping

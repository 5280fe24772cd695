/*
 * Contract for setObj elements: an ordering id, output columns, the set of their names, and a
 * frame builder.
 */
package com.github.evmenia.kgapi.graphUtilities.util

import org.apache.spark.sql._

trait setItem extends Serializable {
  def id:String
  def cols:Map[String, Column]
  def toDF(inDF:DataFrame):DataFrame
  def graphDFColNames:Set[String]
}

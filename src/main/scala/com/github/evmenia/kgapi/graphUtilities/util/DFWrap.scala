/*
 * Wraps a Spark DataFrame under a mutable name. The auxiliary constructors either build the frame
 * by applying a column map through graphHlp.transform or start from an empty frame.
 */
package com.github.evmenia.kgapi.graphUtilities.util

import org.apache.spark.sql._

case class DFWrap(var name:String,
                  override val df:DataFrame) extends frameWrapper{
  def transform(inDF:DataFrame, cols:Map[String, Column]):DFWrap = {
    new DFWrap(name, graphHlp.transform(inDF, cols))
  }
  def this(name:String, inDF:DataFrame, cols:Map[String, Column]) {
    this(name, graphHlp.transform(inDF, cols))
  }
  def this(name:String) {
    this(name,graphHlp.emptyDataFrame)
  }
}

/*
 * Named attribute part whose mapping says where its value comes from: by default the column
 * carrying the attribute's own name, otherwise a given source field, a Column, or a name-to-Column
 * pair.
 */
package com.github.evmenia.kgapi.graphUtilities.util

import org.apache.spark.sql._

class graphAttribute(name:String,
                    inputDFFieldMapping:graphMapping=graphNoMapping()
                   )  extends graphPart (name, inputDFFieldMapping) {
  def this(name:String, inputDFFieldName:String) {
    this(name, graphDBMapping(inputDFFieldName))
  }
  def this(name:String) {
    this(name, graphDBMapping(name))
  }
  def this(name:String, col:Column) {
    this(name, graphColumnMapping(col))
  }
  def this(kv:(String, Column)) {
    this(kv._1, graphColumnMapping(kv._2))
  }

}

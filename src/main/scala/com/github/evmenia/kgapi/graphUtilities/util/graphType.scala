/*
 * Type part written to the typ column. Given only a name, its value is that name as a literal;
 * otherwise it comes from a source field or a Column.
 */
package com.github.evmenia.kgapi.graphUtilities.util

import org.apache.spark.sql._

class graphType(name:String="Type",
                    inputDFFieldMapping:graphMapping=graphNoMapping()
                   ) extends graphPart(name, inputDFFieldMapping) {
  def this(name:String, inputDFFieldName:String) {
    this(name, graphDBMapping(inputDFFieldName))
  }
  def this(name:String, col:Column) {
    this(name, graphColumnMapping(col))
  }
  def this(name:String) {
    this(name, graphLiteralMapping(name))
  }
}

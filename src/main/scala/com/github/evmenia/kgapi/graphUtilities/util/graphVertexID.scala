/*
 * Vertex id part with the fixed name VertexId, written to column id. Its value comes from an input
 * field, a Column, or by default the column named id.
 */
package com.github.evmenia.kgapi.graphUtilities.util

import org.apache.spark.sql._

class graphVertexID(name:String="VertexId",
                     inputDFFieldMapping:graphMapping=graphNoMapping()
                   ) extends graphPart(name, inputDFFieldMapping) with graphObjectID {
  def this(inputDFFieldName:String) {
    this("VertexId", graphDBMapping(inputDFFieldName))
  }

  def this(col:Column) {
    this("VertexId", graphColumnMapping(col))
  }
}

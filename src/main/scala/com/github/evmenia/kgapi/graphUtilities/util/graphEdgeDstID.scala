/*
 * Id part for an edge's destination. graphPart maps it to the output column dst, read by default
 * from the given input field.
 */
package com.github.evmenia.kgapi.graphUtilities.util

class graphEdgeDstID(
                     name:String="EdgeDst",
                     inputDFFieldMapping:graphMapping=graphNoMapping()
                   ) extends graphPart(name, inputDFFieldMapping) with graphObjectID {
  def this(inputDFFieldName:String) {
    this("EdgeDst", graphDBMapping(inputDFFieldName))
  }
}

/*
 * Id part for an edge's source, giving the output column src. Unlike the destination id, it
 * derives from graphEdgeEnd.
 */
package com.github.evmenia.kgapi.graphUtilities.util

class graphEdgeSrcID(
                    override val name:String="EdgeSrc",
                    override val inputDFFieldMapping:graphMapping=graphNoMapping()
                  ) extends graphEdgeEnd(name, inputDFFieldMapping) with graphObjectID {
  def this(inputDFFieldName:String) {
    this("EdgeSrc", graphDBMapping(inputDFFieldName))
  }
}

/*
 * Edge id part carrying two mappings: the source mapping sits in the inherited slot and the
 * destination mapping is held separately. graphPart.cols turns them into src and dst columns.
 */
package com.github.evmenia.kgapi.graphUtilities.util

class graphEdgeIds(
                    name:String="EdgeIDs",
                    srcMap:graphMapping=graphNoMapping(),
                    val dstMapping:graphMapping=graphNoMapping()
                  ) extends graphPart(name, srcMap) with graphObjectID {
  def srcMapping = inputDFFieldMapping
  def this(srcDFFieldName:String, dstDFFieldName:String) {
    this("EdgeIDs", graphDBMapping(srcDFFieldName), graphDBMapping(dstDFFieldName))
  }
}

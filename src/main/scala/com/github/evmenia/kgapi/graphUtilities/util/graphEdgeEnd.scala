/*
 * Abstract base for one end of an edge; it adds nothing to graphPart.
 */
package com.github.evmenia.kgapi.graphUtilities.util

abstract class graphEdgeEnd(
                    name:String="EdgeEnd",
                    inputDFFieldMapping:graphMapping=graphNoMapping()
                  ) extends graphPart(name, inputDFFieldMapping) {

}

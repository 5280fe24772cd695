/*
 * Classifies a ClassTag string by substring, checking graphPart before graphObject. Any other
 * string is returned unchanged.
 */
package com.github.evmenia.kgapi.graphUtilities.util

case class setItemType() {
  val graphPart = "graphPart"
  val graphObject = "graphObject"
  def processctag(ctagString:String): String = {
    ctagString match {
      case s1 if s1.contains(graphPart) => graphPart
      case s2 if s2.contains(graphObject) => graphObject
      case therest => therest
    }
  }
}

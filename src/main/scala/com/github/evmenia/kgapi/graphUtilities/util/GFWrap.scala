/*
 * Wraps a GraphFrame under a mutable name. The auxiliary constructors build it from vertex and
 * edge DataFrames, from edges alone, from a GraphX graph with Row attributes, or as an empty
 * graph.
 */
package com.github.evmenia.kgapi.graphUtilities.util

import org.apache.spark.sql._

import org.apache.spark.graphframes.graphx._

import org.graphframes._

case class GFWrap(var name:String,
                  override val gf:GraphFrame) extends frameWrapper {
  def this(name:String) {
    this(name,graphHlp.emptyGraphFrame)
  }
  def this(name:String,
           vertexDF:DataFrame, edgeDF:DataFrame) {
    this(name,GraphFrame(vertexDF,edgeDF))
  }
  def this(name:String,
                  edgeDF:DataFrame) {
    this(name,GraphFrame.fromEdges(edgeDF))
  }
  def this(name:String,
           gx:Graph[Row,Row]) {
    this(name,GraphFrame.fromGraphX(gx))
  }
}

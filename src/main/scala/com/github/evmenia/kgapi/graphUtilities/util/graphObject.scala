/*
 * Graph element composed of an id part, a type part and attributes. cols merges all of their
 * columns into one map through part sets, and union wraps both objects into an object set.
 */
package com.github.evmenia.kgapi.graphUtilities.util

import org.apache.spark.sql._

class graphObject(name:String,
                  val inID:graphObjectID=new graphVertexID("VertexId",graphNoMapping()),
                  val inTyp:graphType=new graphType("Type",graphNoMapping()),
                  val lstAttributes:List[graphAttribute]=List.empty[graphAttribute]
                 ) extends graphPart(name,graphNoMapping()) {

  def attributes:setObj[graphPart] = {
    graphHlp.toGraphPartSet(lstAttributes)
  }

  def objectID:setObj[graphPart] = {
    // The cast is needed because inID is typed by the marker trait graphObjectID.
    graphHlp.toGraphPartSet(inID.asInstanceOf[graphPart])
  }

  def vertexType:setObj[graphPart] = {
    graphHlp.toGraphPartSet(inTyp)
  }

  override def cols:Map[String, Column] = {
    val setTmp = attributes union vertexType union objectID

    setTmp.cols
  }

  def union(that: graphObject):setObj[graphObject] = {
    graphHlp.toGraphObjectSet(this) union graphHlp.toGraphObjectSet(that)
  }
}

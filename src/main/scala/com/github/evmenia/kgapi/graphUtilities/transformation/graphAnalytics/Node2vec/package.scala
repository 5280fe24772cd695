package com.github.evmenia.kgapi.graphUtilities.transformation.graphAnalytics

import com.github.evmenia.kgapi.graphUtilities.transformation.graphAnalytics.Node2vec.graph.{EdgeAttr, GraphOps, NodeAttr}
import org.apache.spark.graphframes.graphx.Graph
import org.apache.spark.rdd.RDD

/**
 * Scala 2.12 binds the name Node2vec inside package graphAnalytics to this package, ahead of an
 * imported object, so the members sit on the package object and Node2vec.Node2vec names it too.
 */
package object Node2vec extends Main.Setup {
  val Node2vec: this.type = this

  /**
   * numWalks walks from every node with neighbours, or only from startNodes, each a string of
   * walkLength node ids joined by a tab. A walk stops early at a node it cannot leave.
   */
  def randomWalk(g: Graph[NodeAttr, EdgeAttr], startNodes: Option[List[Long]] = None): RDD[String] = {
    val walkLength = config.walkLength
    val numWalks = config.numWalks
    val bcStartNodes = context.broadcast(startNodes.map(_.toSet))
    // Keyed by (src, dst), so a walk finds the alias table of the edge it has just crossed.
    val edge2attr = g.triplets.map(t => ((t.srcId, t.dstId), t.attr)).cache()

    // The first step is drawn by edge weight alone.
    var walks = g.vertices
      .filter { case (id, attr) => attr.neighbors.nonEmpty && bcStartNodes.value.forall(_.contains(id)) }
      .flatMap { case (id, attr) =>
        (1 to numWalks).map(_ => Array(id, attr.neighbors(GraphOps.drawAlias(attr.J, attr.q))._1))
      }
    // Every later step is the second-order step of the edge last crossed.
    for (_ <- 2 until walkLength) {
      walks = walks.map(path => ((path(path.length - 2), path.last), path))
        .leftOuterJoin(edge2attr)
        .map {
          case (_, (path, Some(attr))) if attr.dstNeighbors.nonEmpty =>
            path :+ attr.dstNeighbors(GraphOps.drawAlias(attr.J, attr.q))
          case (_, (path, _)) => path
        }
    }
    // Cached so that every action on the result sees the same walks.
    walks.map(_.take(walkLength).mkString("\t")).cache()
  }
}

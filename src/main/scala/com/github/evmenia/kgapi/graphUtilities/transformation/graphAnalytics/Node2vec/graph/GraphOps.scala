package com.github.evmenia.kgapi.graphUtilities.transformation.graphAnalytics.Node2vec.graph

import com.github.evmenia.kgapi.graphUtilities.transformation.graphAnalytics.Node2vec.Main
import org.apache.spark.graphframes.graphx.{Edge, Graph, VertexId}
import org.apache.spark.rdd.RDD

import scala.collection.mutable.ArrayBuffer
import scala.util.Random

object GraphOps extends Main.Setup {
  /**
   * Builds the graph and fills the alias tables: each node's from its neighbour weights, each
   * edge src->dst's from the weights of dst's neighbours, divided by p for the way back to src,
   * kept for a neighbour shared with src and divided by q for any other.
   */
  def initTransitionProb(node2attr: RDD[(VertexId, NodeAttr)], edge2attr: RDD[Edge[EdgeAttr]]): Graph[NodeAttr, EdgeAttr] = {
    val p = config.p
    val q = config.q
    Graph(node2attr, edge2attr, NodeAttr(neighbors = Array.empty[(VertexId, Double)]))
      .mapVertices { case (_, attr) =>
        val (j, prob) = setupAlias(attr.neighbors.map(_._2))
        attr.copy(J = j, q = prob)
      }
      .mapTriplets { t =>
        val srcNeighbors = t.srcAttr.neighbors.map(_._1).toSet
        val weights = t.dstAttr.neighbors.map { case (dstNeighbor, weight) =>
          if (dstNeighbor == t.srcId) weight / p
          else if (srcNeighbors.contains(dstNeighbor)) weight
          else weight / q
        }
        val (j, prob) = setupAlias(weights)
        EdgeAttr(t.dstAttr.neighbors.map(_._1), j, prob)
      }
      .cache()
  }

  /**
   * Alias table of the weights: slot k is kept with probability q(k), else its alias J(k) is taken,
   * so each draw costs one uniform slot and one coin whatever the number of weights.
   */
  def setupAlias(weights: Array[Double]): (Array[Int], Array[Double]) = {
    val n = weights.length
    val J = Array.fill(n)(0)
    val q = weights.map(_ * n / weights.sum)
    val smaller = ArrayBuffer(q.indices.filter(q(_) < 1.0): _*)
    val larger = ArrayBuffer(q.indices.filter(q(_) >= 1.0): _*)
    while (smaller.nonEmpty && larger.nonEmpty) {
      val small = smaller.remove(smaller.length - 1)
      val large = larger.remove(larger.length - 1)
      J(small) = large
      q(large) = q(large) + q(small) - 1.0
      if (q(large) < 1.0) smaller += large else larger += large
    }
    // What is left over only misses 1.0 by rounding, so it keeps its own slot.
    (smaller ++ larger).foreach(q(_) = 1.0)
    (J, q)
  }

  def drawAlias(J: Array[Int], q: Array[Double]): Int = {
    val k = Random.nextInt(J.length)
    if (Random.nextDouble() < q(k)) k else J(k)
  }
}

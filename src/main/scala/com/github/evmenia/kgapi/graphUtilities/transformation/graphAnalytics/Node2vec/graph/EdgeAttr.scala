package com.github.evmenia.kgapi.graphUtilities.transformation.graphAnalytics.Node2vec.graph

import org.apache.spark.graphframes.graphx.VertexId

/**
 * For an edge src->dst, the neighbours of dst and the alias table (J, q) that draws the next node
 * of a walk that has just come from src to dst.
 */
case class EdgeAttr(dstNeighbors: Array[VertexId] = Array.empty[VertexId],
                    J: Array[Int] = Array.empty[Int],
                    q: Array[Double] = Array.empty[Double])

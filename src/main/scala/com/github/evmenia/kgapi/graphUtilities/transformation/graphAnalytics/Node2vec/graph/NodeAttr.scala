package com.github.evmenia.kgapi.graphUtilities.transformation.graphAnalytics.Node2vec.graph

import org.apache.spark.graphframes.graphx.VertexId

/**
 * The weighted neighbours of a node, and the alias table (J, q) that draws the first step of a
 * walk among them by weight.
 */
case class NodeAttr(neighbors: Array[(VertexId, Double)],
                    J: Array[Int] = Array.empty[Int],
                    q: Array[Double] = Array.empty[Double])

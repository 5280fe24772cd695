package com.github.evmenia.kgapi.graphUtilities.transformation.graphAnalytics.Node2vec

object Main {
  /**
   * Node2vec settings: p is the return parameter and q the in-out parameter of the second-order
   * step; every walk is walkLength nodes long and numWalks walks start from each node.
   */
  case class Params(indexed: Boolean, directed: Boolean, p: Double, q: Double, walkLength: Int, numWalks: Int)
}

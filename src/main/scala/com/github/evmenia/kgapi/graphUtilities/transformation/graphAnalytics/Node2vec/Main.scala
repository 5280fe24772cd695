package com.github.evmenia.kgapi.graphUtilities.transformation.graphAnalytics.Node2vec

import org.apache.spark.SparkContext

object Main {
  /**
   * Node2vec settings: p is the return parameter and q the in-out parameter of the second-order
   * step; every walk is walkLength nodes long and numWalks walks start from each node.
   */
  case class Params(indexed: Boolean, directed: Boolean, p: Double, q: Double, walkLength: Int, numWalks: Int)

  /**
   * The context and settings that Node2vec and GraphOps each keep once setup has run.
   */
  trait Setup extends Serializable {
    @transient var context: SparkContext = _
    var config: Params = _

    def setup(context: SparkContext, param: Params): this.type = {
      this.context = context
      this.config = param
      this
    }
  }
}

package com.github.evmenia.kgapi.graphUtilities.transformation.graphAnalytics

import org.apache.spark.sql.{DataFrame, Row, SparkSession}
import org.graphframes.GraphFrame
import org.apache.spark.SparkContext
import org.apache.spark.graphframes.graphx.{Edge, Graph, PartitionStrategy, VertexId}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types.{LongType, StringType, StructField, StructType}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, collect_list, concat_ws, monotonically_increasing_id, posexplode, split, udf}

import com.github.evmenia.kgapi.graphUtilities.transformation.graphAnalytics.Node2vec.{Main, Node2vec}
import com.github.evmenia.kgapi.graphUtilities.transformation.graphAnalytics.Node2vec.graph.{EdgeAttr, GraphOps, NodeAttr}
import scala.collection.mutable.ArrayBuffer

class graphNode2Vec(sc : SparkContext) extends Serializable {

  private var indexedEdges: RDD[Edge[EdgeAttr]] = _
  private var indexedNodes: RDD[(VertexId, NodeAttr)] = _
  private var graph: Graph[NodeAttr, EdgeAttr] = _
  private var randomWalkPaths: RDD[(Long, ArrayBuffer[Long])] = null

  /**
   * Notes & Todo: Cache causes dataframe to persist after the method ends
   */

  /**
   * Services used to define the process in which random walk results are converted to dataframes
   */
  object posEdgeService extends Serializable {
    /**
     * Pairs a walk position with its edge string so later steps can order and filter edges within
     * a walk.
     */
    case class posEdge(pos: Int, edgeId: String)
    def makePosEdge(df: DataFrame): DataFrame = {
      def makePosEdge = udf((pos: Int, edgeId: String) => posEdge(pos, edgeId))
      df.withColumn("posNodeEdge", makePosEdge(col("pos"), col("edge")))
    }
  }

  /**
   *
   * @param g graphFrame of directed graph
   * @param nMaxDegree maximum edge degree of nodes. Those with nodes exceeding this limit will be sub-sampled
   * @param numPartition number of partitions for underlying graphx representations
   * @param p Node2vec return parameter
   * @param q Node2vec in-out parameter
   * @param walkLength Random walk length
   * @param numWalks Number of random walks per node
   * @param smVertIn Optional dataframe of vertices to limit the random walk generation to a subgraph surrounding the vertices
   * @return (df_lookup, rndmWalk_df) : dataframes for lookup table between original ID and graphx ID, and random walk paths
   *         in the form of concatenated edges and individual nodes respectively.
   */
  def runRandomWalk(g: GraphFrame, nMaxDegree: Int = 100, numPartition: Int = 200,
                    p: Double = 2.0, q: Double = 0.5, walkLength: Int = 10, numWalks: Int = 10,
                    smVertIn : Option[ DataFrame ] = None ): (DataFrame, DataFrame) = {

    // Turns one triplet into (src, [(dst, weight)]) so that reduceByKey concatenates all
    // neighbours of a source.
    lazy val createDirectedEdge = (srcId: Long, dstId: Long, weight: Double) => {
      Array((srcId, Array((dstId, weight))))
    }

    //Initialize the configuration of Node2vec based on above parameters
    val defaultParams = Main.Params(indexed = false, directed = true, p = p, q = q, walkLength = walkLength, numWalks = numWalks)
    // Both objects are set up with the same params before any graph work; the printouts below read
    // their config.
    Node2vec.setup(sc, defaultParams)
    GraphOps.setup(sc, defaultParams)

    //*****************************************Create the graph***********************************************************

    // We do a drop isolated vertices to ensure that we filter for valid "id" values prior to creating a graphX graph.
    // It's possible for records to exist in a dataframe of vertices, but not have either a src or dst edge.
    val gdrop = g.dropIsolatedVertices()

    // Converting GraphFrame to graphX for the random walk step
    // TODO: Maybe we can just map it back to GraphX after the random walk step, then convert the walks to dataframes
    //   How do we handle non-integer node and edge attributes? i.e. string etc will give a class cast exception
    val zgx = gdrop.toGraphX
    // edge rows are expected as (src, dst, weight); only the weight is kept as the graphx edge attribute
    val g_edge = zgx.edges.map { case Edge(src, dst, Row(_: String, _: String, weight: Double)) => Edge(src, dst, weight) }

    //Create reverse edges for directed graphs
    //todo: need to check if graph is directed or not
    val graph_ = Graph(zgx.vertices, g_edge)
    val e = graph_.edges
    val graph_1 = graph_.reverse
    val e_rev = graph_1.edges

    // Unioning each edge with its reverse gives every node both its in- and out-neighbours, so a
    // walk can leave a node along either direction. For example, 78->13277 with weight 0.4 also
    // yields 13277->78 with weight 0.4.
    val graph = Graph(graph_.vertices, e.union(e_rev)).partitionBy(PartitionStrategy.RandomVertexCut)

    //********************************************************************************************************************

    val bcEdgeCreator = sc.broadcast(createDirectedEdge)
    val bcMaxDegree = sc.broadcast(nMaxDegree)

    // node2attr
    val inputTriplets = graph.triplets
      .map(t => (t.srcId, t.dstId, t.attr))

    //create indexedNodes
    this.indexedNodes = inputTriplets
      .flatMap[(VertexId, Array[(VertexId, Double)])](t => bcEdgeCreator.value.apply(t._1, t._2, t._3))
      .reduceByKey(_ ++ _)
      .map {
        case (nodeId, clickNeighbors) =>
          // Over the cap, only the heaviest nMaxDegree neighbours are kept; ties keep no defined
          // order. For example, 150 neighbours with a cap of 100 keeps the 100 with the largest
          // weights. distinct runs after slicing, so the result can fall below the cap.
          val neighbors_ = if (clickNeighbors.length > bcMaxDegree.value) {
            clickNeighbors
              .sortWith { case (left, right) => left._2 > right._2 }
              .slice(0, bcMaxDegree.value)
          } else {
            clickNeighbors
          }
          (nodeId, NodeAttr(neighbors = neighbors_.distinct))
      }
      .repartition(numPartition)
      .cache()

    // node2attr
    val node2attr = inputTriplets.map(t => {
      (t._1, Array((t._2, t._3)))
    }).reduceByKey(_ ++ _).map({
      case (nodeId, clickNeighbors) =>
        // Keeps one entry per neighbour id, taking the first weight grouped for that id; over the
        // cap, the heaviest of these distinct neighbours are kept.
        var neighbors_ = clickNeighbors.groupBy(_._1).map(_._2.head).toArray
        if (neighbors_.length > nMaxDegree) {
          neighbors_ = neighbors_.sortWith { case (left, right) => left._2 > right._2 }.slice(0, nMaxDegree)
        }

        (nodeId, NodeAttr(neighbors = neighbors_))
    }).repartition(numPartition).cache()

    // edge2attr
    val edge2attr = node2attr.flatMap({
      // One edge per kept neighbour, so edge2attr follows the same degree cap as node2attr.
      case (srcId, clickNode) =>
        clickNode.neighbors.map(dstNeighbor => {
          Edge(srcId, dstNeighbor._1, EdgeAttr())
        })
    }).repartition(numPartition).cache()

    // take(2) runs a small job on each cached RDD before initTransitionProb; its result is
    // discarded.
    node2attr.take(2)
    edge2attr.take(2)
    val graph2 = GraphOps.initTransitionProb(node2attr, edge2attr)

    //Generate random walk paths
    println(s"numWalks = ${Node2vec.config.numWalks}")
    println(s"walkLength = ${Node2vec.config.walkLength}")
    println(s"p = ${Node2vec.config.p}" + s"graphops.p = ${GraphOps.config.p}")
    println(s"q = ${Node2vec.config.q}" + s"graphops.q = ${GraphOps.config.q}")
    // Placeholder only; both branches below replace it.
    var randomPaths = sc.emptyRDD[String]

    //******Generate random walks from the full graph or a subgraph based on an input dataframe*********

    //Schema for creating a new dataframe of graphx vertices with lookup IDs
    val gx_sch = StructType(
      Array(StructField("gx_id", LongType, false))
    )
    // Lookup rows carry exactly two values, gx_id and the first vertex attribute cast to String.
    // This schema therefore only matches when g.vertices has a single string id column.
    val sch2 = StructType(gx_sch ++ g.vertices.schema)

    //we'll need a spark session to create the dataframes, so let's get it here
    val spark = SparkSession.builder.getOrCreate()

    //build lookup dataframe: graphx/graphFrame ids
    val df_lookup = spark.createDataFrame(zgx.vertices.map(a => (a._1, a._2(0).asInstanceOf[String]))
      .map { case (gx_id, id) => Row.fromSeq(Seq(gx_id, id)) }, sch2)

    //if an input vertex dataframe exists we'll lookup the graphframe id's and map them to graphx id's and pass to the random walk
    if (smVertIn.isDefined) {
       //get the list of dataframe IDs that correspond, and map them to graphx ids for the random walk method
      val lst_smVert = smVertIn.get
        .join(gdrop.vertices, Seq("id"))   //inner join will remove any sm_vert rows that are not in the gdrop (filtered vertices)
        .join(df_lookup, Seq("id"))
        .select("gx_id")
        .distinct()
        .rdd
        .map(r => r(0).asInstanceOf[Long]).collect().toList

      // The list is collected to the driver. If no input id survives both joins, an empty list is
      // passed.
      randomPaths = Node2vec.randomWalk(graph2, Some(lst_smVert))
    } else {  //otherwise random walk on the full graph
      randomPaths = Node2vec.randomWalk(graph2)
    }

    //extract paths: an array of concatenated edges from the random walks that we'll map back out to a dataframe
    val randomPaths_pre = randomPaths.map { x => Row.fromSeq(Seq(x)) }
    // Each walk is one string of node ids separated by tabs; the split below depends on that
    // delimiter.
    val schema = StructType(Array(StructField("randomWalk", StringType, false)))
    val randomWalks = spark.createDataFrame(randomPaths_pre, schema)

    //Add unique ID to random walk rows in prep for posexplode
    val rn1 = randomWalks.withColumn("UniqueID", monotonically_increasing_id())

    //split & explode the random walks by edge delimiter, use posexplode to get position in series for edges
    //extract the walk start id though you may not need it. will be nice to have.
    //rename the columns for clarity. We'll use the position later for the window
    val rn_explode = rn1
      .withColumn("_tmp", split(col("randomWalk"), "\t"))
      .withColumn("start", col("_tmp").getItem(0))
      .select(col("UniqueID"), col("start"), posexplode(col("_tmp"))).toDF("UniqueID", "start", "pos", "walk_id")

    //Now collect each node id with the next one by position, partitioning by UniqueID and start node id
    val byStart_Pos = Window.partitionBy(col("UniqueID"), col("start")).orderBy(col("pos")).rowsBetween(0, 1)
    // The window spans the current row and the next one, so each node is paired with its
    // successor. Walk "78\t13277\t81394" gives edges "78,13277", "13277,81394", then "81394" alone
    // for the last node.
    val rn_explode2 = rn_explode.withColumn("edge",
      concat_ws(",", collect_list(col("walk_id")).over(byStart_Pos)))

    // Adds posNodeEdge as a struct of (pos, edge), e.g. [1, "13277,81394"].
    val rn_explode3 = posEdgeService.makePosEdge(rn_explode2)

    return (df_lookup, rn_explode3);

    /**
     * Example output:
     * UniqueID  start  pos    walk_id       edge    posNodeEdge
     *    0       78     0      78       78,13277     [0,78,13277]
     *    0       78     1      13277    13277,81394  [1,13277, 81394]
     *    0       78     2      81394                [2,81394, ]
     *
     * In this sample output you get the unique ID representing the original row containing a single random walk,
     * followed by the "start" which is the starting node id, the position and walk id which come from
     * the posexplode.  "edge" which is a concatenation of two node id's via a collect_list aggregation.
     * pos edge is a struct of the pos and edge, for later ordering and filtering.
     *
     * How to handle the incomplete edge at the end of the walk (81394,) is still tbd.
     * Options include using the previous node to complete the edge visually 81394,81394
     * Or leaving it as is, in case in downstream analysis it may be better to have an unambiguous edge
     * that is clearly a source edge.
     *
     */
  }
}

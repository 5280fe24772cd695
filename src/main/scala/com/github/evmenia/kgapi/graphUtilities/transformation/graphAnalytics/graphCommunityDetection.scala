/*
 * Runs community detection on a GraphFrame and returns a new GraphFrame with the original edges
 * and the result added as vertex columns. The methods use four approaches: hierarchy roots and
 * paths found with Pregel, connected components with label propagation for the largest components,
 * label filling that spreads weighted labels from neighbours, and overlapping communities. Each
 * public method converts the vertices to a GraphX graph or a GraphFrames algorithm, turns the
 * per-vertex result back into a DataFrame, and joins it on id or gx_id. Where persist is set, the
 * result is passed through DFWrap under fnOut and repartitioned to numPartition.
 */
package com.github.evmenia.kgapi.graphUtilities.transformation.graphAnalytics

import org.apache.spark.SparkContext
import org.apache.spark.graphframes.graphx.{ Edge, EdgeDirection, EdgeTriplet, Graph, PartitionStrategy, Pregel, VertexId }
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{ DataFrame, Row, SparkSession }
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{ col, count, struct, when }
import org.apache.spark.sql.types.{ LongType, StringType, StructField, StructType }
import org.graphframes.GraphFrame
import com.github.evmenia.kgapi.graphUtilities.util.DFWrap
import com.github.evmenia.kgapi.graphUtilities.util.graphHlp.subgraph
import com.github.evmenia.kgapi.graphUtilities.transformation.graphTransform.graphTransformer
import scala.collection.Map
import scala.reflect.ClassTag
import scala.util.hashing.{ MurmurHash3 => MH3 }

/**
 * sc and basePath are used only to set the checkpoint directory before connected components runs;
 * numPartition sets the repartitioning of every persisted result and the subgraph split.
 */
class graphCommunityDetection(sc: SparkContext, basePath: String, numPartition: Int) extends Serializable {

  /**
   * Adds level, root, path, iscyclic and isleaf to each vertex. The primary key and root are cast
   * to String, so the first two vertex columns must hold strings.
   */
  def runHierarchicalClustering(g: GraphFrame, persist: Boolean = true, fnOut: String = "hier_cluster"): GraphFrame = {
    val spark = SparkSession.builder().getOrCreate()
    import spark.implicits._

    val clustResult = HierarchicalClustering.calcTopLevelHierarchy(g.vertices, g.edges)
      .map{case (pk, (level, root, path, iscyclic, isleaf)) =>
        (pk.asInstanceOf[String], level, root.asInstanceOf[String],
          path, iscyclic, isleaf) }

    val tempHierarchyExtDF = spark.createDataFrame(clustResult)
      .toDF("id", "level", "root", "path", "iscyclic", "isleaf").cache()

    // Vertices found only in edges get their hashed number as a key in calcTopLevelHierarchy, so
    // they match no id here and this inner join drops them.
    var tempHierarchyDF = tempHierarchyExtDF.join(g.vertices, Seq("id"))

    if (persist) {
      tempHierarchyDF = DFWrap(fnOut, tempHierarchyDF)
        .persist()
        .repartition(numPartition)
        .df
    }

    GraphFrame(tempHierarchyDF, g.edges)
  }

  /**
   * The connected/label-propagation result has one community per vertex id; mergeVertices combines
   * it with the original vertex columns.
   */
  def runCombinedConnected_LabelProp(g: GraphFrame, maxConnectedComponent: Int = 1000, persist: Boolean = true, fnOut: String = "connected_labelProp"): GraphFrame = {
    val clp = combinedConnected_LabelProp.run(g, maxConnectedComponent).cache()

    var gDF = new graphTransformer(numPartition).mergeVertices(g.vertices, clp)

    if (persist) {
      gDF = DFWrap(fnOut, gDF)
        .persist()
        .repartition(numPartition)
        .df
    }

    GraphFrame(gDF, g.edges)

  }

  /**
   * run Label Propagation for nHop steps
   */
  def runLabelProp_nHopNeighbor(g: GraphFrame, nHop: Int, persist: Boolean = true, fnOut: String = "labelProp_nhop"): GraphFrame = {
    val spark = SparkSession.builder().getOrCreate()
    import spark.implicits._

    // Null labels become "" because LabelProp_nHopNeighbor treats an empty label as unlabelled,
    // and its schemas declare label as non-nullable.
    val gv_emptyString = g.vertices.withColumn("label_emptyString",
      when(col("label").isNull, "").otherwise(col("label")))
      .select("id", "label_emptyString")

    // Only src, dst and weight are kept, so each GraphX edge Row matches the (String, String,
    // Double) pattern that LabelProp_nHopNeighbor.run requires.
    val g_emptyString = GraphFrame(gv_emptyString,
      g.edges.select("src", "dst", "weight"))

    val zgx = g_emptyString.toGraphX

    val outGraph = LabelProp_nHopNeighbor.run(zgx, nHop, numPartition)
    // run returns a vertex Row of (id, labelOrig, label); putting the GraphX id first gives the
    // four fields of v_schema.
    val v_pre = outGraph.vertices
      .map { case (id, v) => Row.fromSeq(id +: v.toSeq) }

    val v_schema = StructType(Array(StructField("gx_id", LongType, false),
      StructField("id", StringType, false),
      StructField("labelOrig", StringType, false),
      StructField("label", StringType, false)))

    val v = spark.createDataFrame(v_pre, v_schema)

    // The old label column is replaced by labelOrig, which is the input label with nulls turned
    // into "", and by the propagated label.
    val vtmp = g.vertices.drop("label")
    val cols1 = vtmp.columns ++ List("labelOrig", "label")
    var vnew = vtmp.join(v, Seq("id")).select(cols1.head, cols1.tail:_*)
    if (persist) {
      vnew = DFWrap(fnOut, vnew)
        .persist()
        .repartition(numPartition)
        .df
    }

    GraphFrame(vnew, g.edges)
  }

  def runOverlappingCommunityDet(g: GraphFrame, maxSteps: Int, noOfCommunities: Int): GraphFrame = {

    val spark = SparkSession
      .builder()
      .getOrCreate()

    val vertSchema = g.vertices.schema
    val edgeSchema = g.edges.schema

    val zgx = g.toGraphX

    val overlapCommunities = OverlappingCommunityDetection.run(zgx, maxSteps, noOfCommunities)

    // get component back to graph
    val compSchema = StructType(StructField("gx_id", LongType, false)
      +: (1 to noOfCommunities).map(i => StructField(s"component$i", LongType, true)))

    // Pads each vertex's community list with nulls to noOfCommunities columns. The list never
    // exceeds that count, because at most noOfCommunities weights can each reach
    // 1/noOfCommunities.
    def ocRows(overlapCommunities: Graph[scala.collection.Iterable[VertexId], Row], noOfCommunities: Int): RDD[Row] = {
      overlapCommunities.vertices
        .map { case (id, comp) =>
          val compSize = comp.toSeq.length
          Row.fromSeq(id +: (comp.toSeq ++ Seq.fill(noOfCommunities - compSize)(null)))
        }
    }

    val oc2 = spark.createDataFrame(ocRows(overlapCommunities, noOfCommunities), compSchema)

    // The schema built below assumes each GraphX vertex Row carries the original vertex columns in
    // their original order, with gx_id prepended.
    val gx2_vertrows = zgx.vertices
      .map { case (id, v) => Row.fromSeq(id +: v.toSeq) }

    val auxSchema = StructType(Array(StructField("gx_id", LongType, false)))
    val vertSchema2 = StructType(auxSchema ++ vertSchema)

    val gx2_vert_df = spark.createDataFrame(gx2_vertrows, vertSchema2)

    // An inner join on the GraphX id attaches component1..componentN to the original vertex
    // columns.
    val vertWithComponent = gx2_vert_df.join(oc2, Seq("gx_id"))

    GraphFrame(vertWithComponent, g.edges)
  }

  /**
   * Finds for each vertex the root it is reached from over edges running top-down, along with its
   * depth, path, cycle flag and leaf flag, using the Pregel functions below.
   */
  protected object HierarchicalClustering {

    // vertex data: componentId, level, root name, path, iscyclic, vertex name, isleaf, primary key
    type VDExt = (VertexId, Int, Any, List[String], Int,String, Int, Any)
    // message: id of source vertex, level , vertexName, path to source, isCyclic
    type Msg = (VertexId, Int, Any, List[String], Int, Int)

    /**
     * This is the vertex program. A level below 1 comes only from the initial message, so
     * superstep 0 sets every level to 1. A cycle flag is copied. A message with flag 0 is a
     * vertex's message to itself and clears its leaf flag. Any other message makes the vertex take
     * the sender's component and root, raise its level, and prepend its own path element to the
     * sender's path.
     */
    val setMsg = (vertexId: VertexId, value: VDExt, message: Msg) =>
      if (message._2 < 1)
        (value._1, value._2+1,value._3,value._4,value._5,value._6,value._7,value._8)
      else if (message._5==1)
        (value._1,value._2,value._3,value._4,message._5,value._6,value._7,value._8)
      else if (message._6==0)
        (value._1,value._2,value._3,value._4,value._5,value._6,message._6,value._8)
      else
        (message._1, value._2+1,message._3,value._6::message._4,value._5,value._6,value._7,value._8)

    /**
     * A vertex that is still marked as a leaf first sends itself a leaf-clearing message and only
     * passes its data downward in a later superstep, so each hop takes two supersteps. A target
     * already reached from the same component, or one that is itself the sender's component, gets
     * a single cycle flag.
     */
    val sendMsg = (triplet:EdgeTriplet[VDExt, _]) => {
      val sourceVertex = triplet.srcAttr
      val destinationVertex = triplet.dstAttr
      if (sourceVertex._1 == triplet.dstId || sourceVertex._1 == destinationVertex._1)
        if (destinationVertex._5==0)
          Iterator((triplet.dstId, (sourceVertex._1,sourceVertex._2, sourceVertex._3,
            sourceVertex._4,1,sourceVertex._7)))
        else
          Iterator.empty
      else if (sourceVertex._7==1)
        Iterator((triplet.srcId, (sourceVertex._1,sourceVertex._2, sourceVertex._3,
          sourceVertex._4,0,0)))
      else
        Iterator((triplet.dstId, (sourceVertex._1,sourceVertex._2, sourceVertex._3,
          sourceVertex._4,0,1)))
    }

    /**
     * Only one of several messages to a vertex survives, so a vertex with several parents follows
     * just one of them.
     */
    val mergeMsg = (msg1: Msg, msg2: Msg) => msg2

    /**
     * calculate the top level hierarchy of each vertex
     *
     * @param vertexDF: DataFrame containing the vertices of the graph,
     *                its first three columns are used: primaryKey, name, path element
     * @param edgeDF: DataFrame containing the edges of the graph: had to be of format: Src, Dst
     *
     * @return RDD containing the primary keys with level, root, path, iscyclic and isleaf
     */
    def calcTopLevelHierarchy(vertexDF: DataFrame, edgeDF: DataFrame) = {

      // The graph id of a primary key: two 32-bit hashes with different seeds fill the 64 bits, so
      // distinct keys do not share a vertex as they soon would with one 32-bit hash.
      def hashId(key: Any): Long = (MH3.stringHash(key.toString).toLong << 32) |
        (MH3.stringHash(key.toString, MH3.seqSeed) & 0xffffffffL)

      // Only the first three vertex columns are used (key, name, path element), and the third must
      // be a String or the cast fails.
      val verticesRDD: RDD[(Long, (Any, Any, String))] = vertexDF.rdd
        .map(x => (x.get(0), x.get(1), x.get(2)))
        .map(x => (hashId(x._1), (x._1,
          x._2, x._3.asInstanceOf[String])))

      // Edge endpoints are hashed the same way as vertex keys, so they meet the vertices built
      // from the first two edge columns.
      val EdgesRDD: RDD[Edge[String]] = edgeDF.rdd
        .map(x => (x.get(0), x.get(1)))
        .map(x => Edge(hashId(x._1),
          hashId(x._2),"topdown"))
      // Vertices named only by edges get a null attribute in GraphX, which is handled below.
      val graph = Graph(verticesRDD, EdgesRDD).cache()

      val pathSeparator="/"

      // Level 0 sends every vertex through the first setMsg branch in superstep 0.
      val initialMsg: Msg = (0L,0,0,List("dummy"),0,1)

      // Root (_3) starts as the vertex's own name and path/_6 as its own path element. Vertices
      // with a null attribute use their hashed id for all of these.
      val initialGraph = graph.mapVertices((id, v) =>
        if (v!=null) (id,0,v._2,List(v._3),0,v._3,1,v._1) else
          (id,0,id.toString,List(id.toString),0,id.toString,1,id.toString))
        // n01: id vertex, n02: level of hierarchy, n03: name of vertex,
        // n04: path from root to this vertex, n05: indicates if there are cycles, n08: primary key of vertex

      val hrchyRDD = initialGraph.pregel(initialMsg, 10, EdgeDirection.Out)(setMsg,sendMsg,mergeMsg)

      // Path elements are prepended on each hop, so they are reversed here. Example: root element
      // "a" and child "b" give List(b, a), which becomes "/a/b".
      val hrchyOutRDD = hrchyRDD.vertices
        .map{ case (vid, v) => (v._8,(v._2,v._3,pathSeparator+v._4.reverse.mkString(pathSeparator),v._5,v._7) )}

      hrchyOutRDD
    }

  }

  /**
   * implemented Label Propagation Algorithm in Scala
   * using the Spark Pregel Implementation
   */
  protected object LabelProp_nHopNeighbor extends Serializable {

    /**
     * Fills empty labels from neighbours. Edges are made undirected and their weight is divided by
     * the source's out-degree; then Pregel lets each unlabelled vertex take the neighbour label
     * with the largest summed weight.
     */
    def run[VD, ED: ClassTag](graphIn: Graph[Row, ED], maxSteps: Int, numPartition: Int = 200): Graph[Row, ED] = {

      require(maxSteps > 0, s"Maximum of steps must be greater than 0, but got $maxSteps")

      def nestAsCol(df: DataFrame, name: String): org.apache.spark.sql.Column = {
        struct(df.columns.map(df(_)): _*).as(name)
      }

      val spark = SparkSession
        .builder()
        .getOrCreate()

      val g_edge: RDD[Edge[Double]] = graphIn.edges
        .map {
          // Any edge Row not exactly (String, String, Double) throws a MatchError here.
          case Edge(src, dst, Row(srcId: String, dstId: String, weight: Double)) =>
            Edge(src, dst, weight)
        }

      val graphIn2 = Graph(graphIn.vertices, g_edge)
      val graph1 = graphIn2.reverse
      // Adding each edge reversed makes label flow go both ways.
      val graph2 = Graph(graphIn2.vertices, graphIn2.edges.union(graph1.edges))
        .partitionBy(PartitionStrategy.RandomVertexCut)

      // Weight is divided by the source's out-degree in the doubled graph. Example: an edge of
      // weight 2.0 from a vertex with 4 outgoing edges becomes 0.5. The vertex keeps only the
      // second Row field, the label.
      val g_weight = graph2
        .outerJoinVertices(graph2.outDegrees) { (vid, vdata, deg) => (vdata, deg.getOrElse(0)) }
        .mapTriplets(e => e.attr / e.srcAttr._2)
        .mapVertices((id, attr) => attr._1(1).toString)

      val lpaGraph: Graph[String, Double] = g_weight.cache()


      def sendMessage(e: EdgeTriplet[String, Double]): Iterator[(VertexId, Map[String, Double])] = {
        // Each triplet sends each endpoint the other endpoint's label. Unlabelled neighbours
        // therefore send "", and if "" has the largest weight the vertex stays empty for that
        // step.
        Iterator((e.srcId, Map(e.dstAttr -> e.attr)), (e.dstId, Map(e.srcAttr -> e.attr)))
      }

      // Sums weights per label. Example: {A:0.5} merged with {A:0.25, B:0.3} gives {A:0.75,
      // B:0.3}.
      def mergeMessage(count1: Map[String, Double], count2: Map[String, Double])
      : Map[String, Double] = {
        val map = scala.collection.mutable.Map[String, Double]()
        (count1.keySet ++ count2.keySet).foreach { i =>
          val count1Val = count1.getOrElse(i, 0.0)
          val count2Val = count2.getOrElse(i, 0.0)
          map.put(i, count1Val + count2Val)
        }

        map
      }

      // only vertices without a label take over the strongest label of their neighbours
      def vertexProgram(vid: VertexId, attr: String, message: Map[String, Double]): String = {
        // A vertex that has been filled never changes again, so later supersteps only extend
        // labels further from the labelled vertices.
        if (attr.isEmpty) { if (message.isEmpty) attr else message.maxBy(_._2)._1 } else attr
      }

      val initialMessage = Map[String, Double]()

      val gPreg = Pregel(lpaGraph, initialMessage, maxIterations = maxSteps)(vertexProgram,
        sendMessage, mergeMessage)

      val auxSchema = StructType(Array(StructField("gx_id", LongType, false)))
      val vertSchema = StructType(Array(StructField("label", StringType, false)))
      val vertSchema2 = StructType(auxSchema ++ vertSchema)

      // Pairs each GraphX id with its final label.
      val gPreg_vertrows = gPreg.vertices
        .map { case (id, v) => Row.fromSeq(Seq(id, v)) }

      val gx2_vert_df = spark.createDataFrame(gPreg_vertrows, vertSchema2)

      val zgx_vertrows = graphIn.vertices
        .map { case (id, v) => Row.fromSeq(id +: v.toSeq) }

      // Assumes the input vertex Row is exactly (id, label with nulls turned into ""), as
      // runLabelProp_nHopNeighbor builds it.
      val zgx_schema = StructType(Array(StructField("gx_id", LongType, false),
        StructField("id", StringType, false),
        StructField("labelOrig", StringType, false)))

      val zgx_vert_df = spark.createDataFrame(zgx_vertrows, zgx_schema)

      val newVert = gx2_vert_df.join(zgx_vert_df, Seq("gx_id"))
        .select("gx_id", "id", "labelOrig", "label")

      // Nests id, labelOrig and label into one struct so that each vertex attribute is again a
      // Row, then returns it with the untouched input edges.
      val vv = newVert
        .select(newVert("gx_id").cast(LongType),
          nestAsCol(newVert.select("id", "labelOrig", "label"), "cols"))
        .rdd
        .map {
          case Row(id: Long, attr: Row) => (id, attr)
        }
      Graph(vv, graphIn.edges)
    }
    /**
     * Same algorithm as the class-level OverlappingCommunityDetection, which is the one
     * runOverlappingCommunityDet calls.
     */
    object OverlappingCommunityDetection {
      import scala.collection.mutable.Map

      def run[VD, ED: ClassTag](
        graph: Graph[VD, ED],
        maxSteps: Int,
        noOfCommunities: Int): Graph[scala.collection.Iterable[VertexId], ED] = {

        require(maxSteps > 0, s"Maximum of steps must be greater than 0, but got $maxSteps")
        require(noOfCommunities > 0, s"Number of communities must be greater than 0, but got $noOfCommunities")

        val threshold = 1.0 / noOfCommunities

        // Each vertex starts in its own community with weight 1.0.
        val lpaGraph = graph.mapVertices { case (vid, _) => scala.collection.mutable.Map[VertexId, Double](vid -> 1.0) }

        def sendMessage(e: EdgeTriplet[Map[VertexId, Double], ED]): Iterator[(VertexId, Map[VertexId, Double])] = {
          Iterator((e.srcId, e.dstAttr), (e.dstId, e.srcAttr))
        }

        // merge the lists sending the new weight and == concatenate the communities == lists id
        def mergeMessage(count1: Map[VertexId, Double], count2: Map[VertexId, Double])
        : Map[VertexId, Double] = {

          val communityMap = new scala.collection.mutable.HashMap[VertexId, Double]()

          (count1.keySet ++ count2.keySet).map(key => {

            val count1Val = count1.getOrElse(key, 0.0)
            val count2Val = count2.getOrElse(key, 0.0)

            communityMap += (key -> (count1Val + count2Val))
          })

          communityMap
        }

        def vertexProgram(vid: VertexId, attr: Map[VertexId, Double], message: Map[VertexId,
          Double]): Map[VertexId, Double] = {

          // A vertex with no message keeps its map; otherwise its own current map is ignored and
          // only neighbour weights count.
          if (message.isEmpty) attr else {
            var coefficientSum = message.values.sum
            //first normalize the weight coefficients
            val normalizedMap = message.map(row => row._1 -> row._2 / coefficientSum)
            val resMap: Map[VertexId, Double] = new scala.collection.mutable.HashMap[VertexId, Double]()

            var maxRow = 0L
            var maxRowValue: Double = Double.MinValue

            normalizedMap.foreach(row => {
              //   first determine if the weight of the lists row >= 1/noOfComminities
              //if true add this row to the resulting map
              if (row._2 >= threshold) {
                resMap += row
              } else if (row._2 > maxRowValue) {
                // determine the max row
                maxRow = row._1
                maxRowValue = row._2
              }
            })
            //if there is no row with weight >= 1/noOfCommunities then assign this vertex
            // to the max row
            if (resMap.isEmpty) {
              resMap += (maxRow -> maxRowValue)
            }

            coefficientSum = resMap.values.sum

            resMap.map(row => row._1 -> row._2 / coefficientSum)
          }
        }

        val initialMessage = scala.collection.mutable.Map[VertexId, Double]()

        val overlapCommunitiesGraph = org.apache.spark.graphframes.graphx.Pregel(lpaGraph, initialMessage,
          maxIterations = maxSteps)(vertexProgram, sendMessage, mergeMessage)

        overlapCommunitiesGraph.mapVertices((vID, communities) => communities.keys)

      }

    }

  }

  /**
   * Overlapping label propagation: vertices pass their community-weight maps to neighbours, keep
   * every community whose share reaches 1/noOfCommunities, and return only the community ids.
   */
  protected object OverlappingCommunityDetection {
    import scala.collection.mutable.Map

    def run[VD, ED: ClassTag](
      graph: Graph[VD, ED],
      maxSteps: Int,
      noOfCommunities: Int): Graph[scala.collection.Iterable[VertexId], ED] = {

      require(maxSteps > 0, s"Maximum of steps must be greater than 0, but got $maxSteps")
      require(noOfCommunities > 0, s"Number of communities must be greater than 0, but got $noOfCommunities")

      val threshold = 1.0 / noOfCommunities

      // Each vertex starts in its own community with weight 1.0, so every vertex sends a map from
      // the first superstep.
      val lpaGraph = graph.mapVertices { case (vid, _) => scala.collection.mutable.Map[VertexId, Double](vid -> 1.0) }

      def sendMessage(e: EdgeTriplet[Map[VertexId, Double], ED]): Iterator[(VertexId, Map[VertexId, Double])] = {
        // The whole community map goes to both endpoints, so direction does not matter.
        Iterator((e.srcId, e.dstAttr), (e.dstId, e.srcAttr))
      }

      // merge the lists sending the new weight and == concatenate the communities == lists id
      def mergeMessage(count1: Map[VertexId, Double], count2: Map[VertexId, Double])
      : Map[VertexId, Double] = {

        // Weights for the same community are added. Example: {1:0.5} and {1:0.2, 2:0.3} give
        // {1:0.7, 2:0.3}.
        val communityMap = new scala.collection.mutable.HashMap[VertexId, Double]()

        (count1.keySet ++ count2.keySet).map(key => {

          val count1Val = count1.getOrElse(key, 0.0)
          val count2Val = count2.getOrElse(key, 0.0)

          communityMap += (key -> (count1Val + count2Val))
        })

        communityMap
      }

      def vertexProgram(vid: VertexId, attr: Map[VertexId, Double], message: Map[VertexId,
        Double]): Map[VertexId, Double] = {

        if (message.isEmpty) attr
        else {
          // Example with noOfCommunities 3: merged weights {1:2, 2:1, 3:1} become 0.5, 0.25, 0.25
          // against a threshold of 0.333, so only community 1 is kept and it becomes 1.0.
          var coefficientSum = message.values.sum
          //first normalize the weight coefficients
          val normalizedMap = message.map(row => row._1 -> row._2 / coefficientSum)
          val resMap: Map[VertexId, Double] = new scala.collection.mutable.HashMap[VertexId, Double]()

          // Tracks the largest weight that is below the threshold, as a fallback used only when
          // nothing passes.
          var maxRow = 0L
          var maxRowValue: Double = Double.MinValue

          normalizedMap.foreach(row => {
            //   first determine if the weight of the lists row >= 1/noOfComminities
            //if true add this row to the resulting map
            if (row._2 >= threshold) {
              resMap += row
            } else if (row._2 > maxRowValue) {
              // determine the max row
              maxRow = row._1
              maxRowValue = row._2
            }
          })
          //if there is no row with weight >= 1/noOfCommunities then assign this vertex
          // to the max row
          if (resMap.isEmpty) {
            // When every share is below 1/noOfCommunities, the vertex keeps just its strongest
            // community, so it never ends up with none.
            resMap += (maxRow -> maxRowValue)
          }

          // Shares are renormalised so the kept ones sum to 1. Example: 0.4 and 0.35 become about
          // 0.533 and 0.467.
          coefficientSum = resMap.values.sum

          resMap.map(row => row._1 -> row._2 / coefficientSum)
        }
      }

      val initialMessage = scala.collection.mutable.Map[VertexId, Double]()

      val overlapCommunitiesGraph = org.apache.spark.graphframes.graphx.Pregel(lpaGraph, initialMessage,
        maxIterations = maxSteps)(vertexProgram, sendMessage, mergeMessage)

      // Only the community ids are returned; the weights are dropped.
      overlapCommunitiesGraph.mapVertices((vID, communities) => communities.keys)

    }
  }

  /**
   * Combines connected components with label propagation: components below the size limit are used
   * as communities directly, and only large components are split further by label propagation.
   */
  protected object combinedConnected_LabelProp {

    // Connected components works faster but depending on the shape of the graph one big connected component
    // containing the majority of the nodes can occur.
    // A second step is to run for all these large connected components the LabelPropagationAlgorithm

    def run(g: GraphFrame, maxConnectedComponent: Int = 1000): DataFrame = {

      val strCheckpointDir = "hdfs://" +
        (if (basePath.length == 0) "/" else basePath) + "tmp"
      try {
        sc.setCheckpointDir(strCheckpointDir)
      } catch {
        case e: Throwable => sc.setCheckpointDir(basePath + "tmp")
      }

      // The checkpoint directory must be set beforehand, because GraphFrames connected components
      // needs one.
      val result = g.connectedComponents.run()
      // Example with the default 1000: a component of 999 vertices stays as it is, and one of 1000
      // goes to label propagation.
      val bigComponents = result.groupBy("component").count().filter("count>=" + maxConnectedComponent)

      val vertBigcc = result.join(bigComponents, Seq("component")).select("id")
      val g_bigcc_oneHop = subgraph(g, vertBigcc, "", numPartition)

      // Five label-propagation iterations add a label column to the vertices of the big
      // components.
      val resultlp = g_bigcc_oneHop.labelPropagation.maxIter(5).run()

      // Counts the vertices in each community, stored as cntComp.
      val compWin = Window.partitionBy("community")
      val cntComp = count("id").over(compWin)

      // Keeps the components below the limit, which are exactly those not selected in
      // bigComponents.
      val communitySm = result
        .withColumnRenamed("component", "community")
        .withColumn("cntComp", cntComp)
        .filter(col("cntComp") < maxConnectedComponent)

      // For big components, cntComp is the size of the label community, not of the original
      // component.
      val communityBig = resultlp
        .withColumnRenamed("label", "community")
        .withColumn("cntComp", cntComp)

      // Keeps only the listed columns present in both frames, in list order, so that the
      // positional union lines up.
      val lstCols = List("id", "typ", "attributes", "community", "cntComp")
      val lstCols1 = lstCols.intersect(communitySm.columns)
      val lstCols2 = lstCols1.intersect(communityBig.columns).toSeq

      val community = communitySm.select(lstCols2.head, lstCols2.tail: _*)
        .union(communityBig.select(lstCols2.head, lstCols2.tail: _*))

      community

    }

  }

}

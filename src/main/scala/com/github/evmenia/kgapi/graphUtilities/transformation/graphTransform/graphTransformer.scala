package com.github.evmenia.kgapi.graphUtilities.transformation.graphTransform

import org.apache.spark.sql._
import org.apache.spark.sql.functions.{col, concat_ws, _}
import org.apache.spark.sql.expressions.MutableAggregationBuffer
import org.apache.spark.sql.expressions.UserDefinedAggregateFunction
import org.apache.spark.sql.types._
import org.graphframes.GraphFrame

import scala.util.control.NonFatal

import com.github.evmenia.kgapi.graphUtilities.util.graphHlp.subgraph
import com.github.evmenia.kgapi.graphUtilities.util.graphHlp.hasColumn
import com.github.evmenia.kgapi.graphUtilities.util.DFWrap

/**
   * class to perform transformations of the graph based on
   * logic of the graph
   * @param numPartition Int to set the desired number of partitions of vertices and edges after aggregation
   */
class graphTransformer(numPartition : Int) extends Serializable{

  /**
   * function to subset the graph by degree of node
   * @param g graphframe to subset
   * @param maxDegree maximum degree that should be included in the subgraph
   * @return graphframe
   */
  def subgraphToLowDegreeNodes(g : GraphFrame, maxDegree : Int) : GraphFrame = {
    val sm_ids = g.degrees.filter(s"degree<=${maxDegree}").select("id")
    val g_deg = subgraph(g, sm_ids,"", numPartition)
    return g_deg
  }

  def mergeGraphs(g1 : GraphFrame, g2 : GraphFrame, persist : Boolean, fnOut : String = "mergeGraph") : GraphFrame = {
    // Only the persisted path is repartitioned to numPartition.
    val v = if (persist) new DFWrap(s"${fnOut}_vert", mergeVertices(g1.vertices,g2.vertices)).persist.repartition(numPartition).df else mergeVertices(g1.vertices,g2.vertices)
    val e = if (persist) new DFWrap(s"${fnOut}_edge", mergeEdges(g1.edges,g2.edges)).persist.repartition(numPartition).df else mergeEdges(g1.edges,g2.edges)
    val g_merged = GraphFrame(v, e)
    return g_merged
  }

  /**
   * function to join the vertex files of two graphs
   * @param v1 Dataset[Row] vertices of graph 1
   * @param v2 Dataset[Row] vertices of graph 2
   * @return Dataset[Row] joined vertices of both graphs
   */
  def mergeVertices(v1 : Dataset[Row], v2 : Dataset[Row]) : Dataset[Row] = {
    mergeGraphParts(v1, v2, List("id"))
  }

  /**
   * function to join the edge files of two graphs
   * @param e1 Dataset[Row] edges of graph 1
   * @param e2 Dataset[Row] edges of graph 2
   * @return Dataset[Row] joined edges of both graphs
   */
  def mergeEdges(e1 : Dataset[Row], e2 : Dataset[Row]) : Dataset[Row] = {
    mergeGraphParts(e1, e2, List("src","dst","typ"))
  }

  /**
   * generic function to merge graph file parts
   * @param df1 Dataset[Row] graph file 1
   * @param df2 Dataset[Row] graph file 2
   * @param ingroupBy List[String] vector of column names to be used in groupBy
   * @return Dataset[Row] merged graph file
   */
  private def mergeGraphParts(df1: Dataset[Row], df2: Dataset[Row], ingroupBy : List[String]) : Dataset[Row] = {
    var tmp = unionDataFrames(df1, df2)
    // Null map values become the string "null", which mergeAtts treats as the losing value and
    // getJSON turns back into JSON null.
    val replaceNullValues = udf((m: Map[String, String]) => m.map { case (key, value) => (key, Option(value).getOrElse("null")) })
    if (tmp.columns.contains("attributes")) {
      tmp = tmp.withColumnRenamed("attributes", "attributes_old")
      // A null attributes map becomes an empty map, so CombineMaps always receives a map.
      tmp = tmp.withColumn("attributes", replaceNullValues(coalesce(col("attributes_old"), typedLit(Map[String, String]()))))
      tmp = tmp.drop("attributes_old")
    }
    // Only key columns that exist are used. At least one must be present, or groupBy.head throws
    // on the empty list.
    val groupBy = ingroupBy.intersect(tmp.columns.toList)
    val aggOnly = tmp.columns.toList.diff(groupBy)
    def aggFunc(columns : List[String]) : List[Column] = {
      columns.map({
          case "attributes" => combineMaps(col("attributes"))
          // Distinct non-null values are joined with "::", e.g. "a" and "b" give "a::b".
          // collect_set does not fix their order.
          case c => concat_ws("::", collect_set(col(c)))
        })
    }
    val cols = aggFunc(aggOnly)
    val newCols = groupBy ++ aggOnly
    // toDF renames by position. This relies on agg output being the group columns first, then the
    // aggregates in aggOnly order.
    val df_merge = tmp.groupBy(groupBy.head, groupBy.tail: _*).agg(cols.head, cols.tail: _*).toDF(newCols: _*)
    return df_merge
  }

  /**
   * Union 2 dataframes with different columns
   *
   * @param df1 dataframe 1
   * @param df2 dataframe 2
   */
  def unionDataFrames(df1: DataFrame, df2: DataFrame): DataFrame = {
    val cols1 = df1.columns.toSet
    val cols2 = df2.columns.toSet
    val total = cols1 ++ cols2 // union
    def expr(myCols: Set[String], allCols: Set[String]) = {
      allCols.toList.map(x => x match {
        case x if myCols.contains(x) => col(x)
          case _ => lit(null).as(x)
      })
    }
    // union matches columns by position. Both selects build their lists from the same set, so the
    // column order matches, and missing columns are filled with null.
    df1.select(expr(cols1, total):_*).union(df2.select(expr(cols2, total):_*))
  }

  /**
   * function to extract JSON string from graphframe
   * @param g graphframe
   * @return JSON string with the nodes and edges of the graph
   */
  def getJSON(g:GraphFrame) : String = {
    val replace = udf((data: String, rep: String) => data.replace(rep, ""))
    val vertData = g.vertices.
      select(replace(col("id"),concat(col("typ"),lit("::"))).as("id"), col("attributes.uuid"),
        regexp_replace(regexp_replace(col("typ"), "^\\||\\|$", ""),"\\|",":").as("labels"), col("attributes")).withColumn("type",lit("node"))
    val vertData1 = vertData.select(to_json(struct(col("type"), col("id"),
      col("uuid"),col("labels"))).as("json_node"), to_json(col("attributes")).as("json_properties"))
    // Dropping the first object's closing brace and the properties' opening brace lets the concat
    // below form a single JSON object; the comma is left out when there are no properties.
    val vertData1a = vertData1.select(regexp_replace(col("json_node"), "\\}$", "").as("json_start"),
      regexp_replace(col("json_properties"), "^\\{", "").as("json_end"))
    val nullString = "\"null\""
    val vertData2 = vertData1a.select(concat(col("json_start"), when(col("json_end") === "}", "").otherwise(","), col("json_end")).as("json_string")).
      select(regexp_replace(col("json_string"), nullString, "null").as("json_string"))
    // collect brings every vertex row back to the driver.
    val strVertJSON : String = vertData2.collect.map(_.getString(0)).mkString("[",",","]")
    val edgeColNames = Seq("id", "to", "from", "label", "attributes")
    // Edge ids take the form "src,dst.typ".
    val edgeData = g.edges.select(concat(col("src"), lit(","), col("dst"), lit("."), col("typ")).as("id"),
      replace(col("src"),concat(col("src_typ"),lit("::"))).as("from"), replace(col("dst"),concat(col("dst_typ"),lit("::"))).as("to"),
      col("typ").as("label"), col("attributes")).
      select(to_json(struct(col("id"))), to_json(struct(col("from"))), to_json(struct(col("to"))), to_json(struct(col("label"))), to_json(col("attributes"))).
      toDF(edgeColNames: _*)
    // Each to_json struct is stripped of its braces so the fields can be joined into one object
    // below; empty attributes add no comma.
    val edgeData1 = edgeData.select(regexp_replace(col("id"), "\\{|\\}", ""),
      regexp_replace(col("from"), "\\{|\\}", ""), regexp_replace(col("to"), "\\{|\\}", ""),
      regexp_replace(col("label"), "\\{|\\}", ""), regexp_replace(col("attributes"), "\\{|\\}", "")).
      toDF(edgeColNames: _*)
    val edgeData2 = edgeData1.select(concat(lit("{"), col("id"), lit(","), col("from"), lit(","), col("to"), lit(","),
      col("label"), when(col("attributes") === "", "").otherwise(","), col("attributes"), lit("}")))
    val strEdgeJSON : String = edgeData2.collect.map(_.getString(0)).mkString("[",",","]")
    val outJSON = s"""{"nodes":${strVertJSON},"edges":${strEdgeJSON}}"""
    return outJSON
  }

  private val filterNulls_Map = udf((atts : Map[String,String]) => atts.filter{case (k,v) => v != null && v != ""})

  private val combineMaps = new CombineMaps[String, String](StringType, StringType, mergeAtts)

  private def len_dt(s: String) : Int = {
    if (s != null && !s.isEmpty()) s.length() else 0
  }

  /**
   * "null" on either side yields the other value. Otherwise the longer value wins, e.g.
   * ("abc","de") gives "abc", and ties go to b.
   */
  private def mergeAtts(a : String, b : String) : String = a match {
    case "null" => b
    case _ if b == "null" => a
    case _ => if (len_dt(a) > len_dt(b)) a else b
  }

  /**
   * UserDefinedAggregateFunction to aggregate maps in a dataframe, merging the values of keys present in both maps
   */
  protected class CombineMaps[K, V](keyType: DataType, valueType: DataType, merge : (V,V) => V) extends UserDefinedAggregateFunction {
    override def inputSchema: StructType = new StructType().add("map", dataType)
    override def bufferSchema: StructType = inputSchema
    override def dataType: DataType = MapType(keyType, valueType)
    override def deterministic: Boolean = true
    // the aggregate starts as an empty map
    override def initialize(buffer: MutableAggregationBuffer): Unit = {
      buffer.update(0, Map[K, V]())
    }
    override def update(buffer: MutableAggregationBuffer, input: Row): Unit = {
      try {
        val map1 = buffer.getAs[Map[K, V]](0)
        val map2 = input.getAs[Map[K, V]](0)
        // Keys found only in the buffer are kept. Shared keys call merge(new, buffered), so a tie
        // or a new "null" keeps the buffered value.
        val result = map1 ++ map2.map{
        case (k, v) => k -> map1.get(k).map( x => merge(v,x)).getOrElse(v)
        }
        buffer.update(0, result)
      }
      catch {
        // A row that fails leaves the buffer as it was.
        case NonFatal(e) => ()
      }
    }
    /**
     * The buffer schema equals the input schema, so a partial buffer can be folded in like an
     * input row.
     */
    override def merge(buffer1: MutableAggregationBuffer, buffer2: Row): Unit = update(buffer1, buffer2)
    override def evaluate(buffer: Row): Any = {
      buffer.getAs(0)
    }
  }

  /**
   * function to add a column with a URL that runs a cypher query for the node of each row
   * @param df dataframe to extend
   * @param urlBase base string of the URL
   * @return dataframe with the new URL column
   */
  def addEncodedCypherURL(df : Dataset[Row], idCol : String, idProperty: String, newColName : String, urlBase : String, typCol: String = "") : Dataset[Row] = {
    // Spaces are already percent-encoded as %20.
    val urlAdd = "/ge/vis?backUri=/kg/&cypher=%20+%20"
    var df1 : Dataset[Row] = com.github.evmenia.kgapi.graphUtilities.util.graphHlp.emptyDataFrame
    if (hasColumn(df,typCol)) {
      // The substring drops the first and last characters of typCol, then the inner "|" become
      // ":", e.g. "|A|B|" gives "A:B".
      df1 = df.withColumn("typTest",regexp_replace(expr(s"substring(${typCol},2,length(${typCol}) -2)"), lit("\\|"), lit(":"))).
        withColumn("tmp_cypher",concat(lit(s"${urlAdd}MATCH%20(v2:"),col("typTest"),lit(s")%20WHERE%20v2.${idProperty}%20=%20'"),col(idCol),lit("'%20RETURN%20v2")))
    }
    else {
      df1 = df.withColumn("tmp_cypher",concat(lit(s"${urlAdd}MATCH%20(v2"),lit(s")%20WHERE%20v2.${idProperty}%20=%20'"),col(idCol),lit("'%20RETURN%20v2")))
    }
    df1.withColumn(newColName, concat(lit(urlBase),col("tmp_cypher"))).drop("tmp_cypher")
  }
}

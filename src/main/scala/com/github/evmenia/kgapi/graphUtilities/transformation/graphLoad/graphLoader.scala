package com.github.evmenia.kgapi.graphUtilities.transformation.graphLoad

import com.github.evmenia.kgapi.graphUtilities.util.DFWrap
import com.github.evmenia.kgapi.graphUtilities.util.{graphVertex, graphEdge, graphHlp}
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.spark.sql.SparkSession
import org.apache.spark.SparkContext
import org.apache.spark.sql.functions.{col, concat, concat_ws, lit, struct}
import org.graphframes.GraphFrame
/**
  * a (specific implementation of) graph loader
  *
  * @param nodeFNMap the mapping between node (main)types (E.g., 'Person') and file/table names (e.g., 'hr_employees.csv')
  * @param tripletFNMap the mapping between triplets (E.g., '(Person,Place,LivesAt)') and file/table name (e.g., 'hr_locations.csv')
  * @param numPartition default: 200 - number of partitions to partition the dataframe in
  * @param sc spark context
  */
class graphLoader(nodeFNMap: Map[String,String], nodeNames: Set[String], tripletFNMap: Map[String,String], tripletNames: Set[String], basePath: String, numPartition : Int = 200, sc : SparkContext) extends Serializable {

/**
  * extracts nodes (vertices) and relationships (edges) from files in json format, stores it in (parquet) files and loads back into
  * a GraphFrame
  * @param persist default: true - whether to store the extracted vertices and edges
  * @param fnOut default: "load_graph" - the file name to give to persisted Graph
  * @return the GraphFrame resulting from the loaded graph
  */
def loadGraphFromJsonFiles(persist: Boolean = true, fnOut:String = "load_graph"):GraphFrame={
/**
 * Labels must not contain this delimiter, or the containment filters would match across label
 * boundaries.
 */
val delim = "|"

case class Triplet(srcTyp: String, dstTyp: String, edgeTyp: String)
//parses strings of the form "Triplet(srcTyp,dstTyp,edgeTyp)"
object TripletString {
  val TripletRegex = "Triplet\\((.*),(.*),(.*)\\)".r
  def unapply(str: String): Option[Triplet] = str match {
    case TripletRegex(srcTyp, dstTyp, edgeTyp) => Some(Triplet(srcTyp, dstTyp, edgeTyp))
    case _ => None
  }
}
/**
  * in order to associate the correct attributes in the .json file to the corresponding node and relationship types,
  *  the pairs associating node and relationship types to file names have to be inverted - so we know which types
  * to look for in which file.
  * @return DataFrame with concatenated nodes (vertices) of different types with columns "id" (to reference), "typ" (type)
  *         and attributes as properties (in key/value pairs)
  *
  */
def loadNodes(): org.apache.spark.sql.DataFrame = {
  val conf = sc.hadoopConfiguration
  val fs = FileSystem.get(conf)
  
  val nodeFNs = nodeFNMap.filterKeys(nodeNames).values.toSet
  // The map is inverted so each file name lists the types it holds:
  // Map("Person"->"hr","Worker"->"hr") gives Map("hr"->Iterable("Person","Worker")).
  val swapFNMap = nodeFNMap.filterKeys(nodeNames).groupBy(_._2).mapValues(_.keys)
  //create node DF for each node file name 
  var nodeMap = Map[String,org.apache.spark.sql.DataFrame]()
  for( nm <- nodeFNs){
    val path = basePath + nm
    // Existing data at this path is reused and the json is not read. Otherwise the json result is
    // written there for the next run.
    val exists = fs.exists(new Path(path))
    var df = graphHlp.emptyDataFrame()
    if (!exists){// read from json file
      df = loadNodeFromJson(nm, swapFNMap)
      //persists data frame as parquet file
      df = new DFWrap(path, df).repartition(numPartition).persist().df
    }else{// read from parquet file
      df = graphHlp.loadDataFrameFromFile(path)
    }
    nodeMap += (nm -> df)
  }
  //union of the node DFs
  var vertForGF_DF =  nodeMap.head._2
  // Union matches columns by position, not name. head throws if no node names are selected.
  for( (k,v) <- nodeMap.tail) vertForGF_DF = vertForGF_DF.union(v)
  vertForGF_DF
}
/**
  * 
  * @return DataFrame with concatenated edges (triplets, relationships) of different types with columns "id" (to reference),
  *         "typ" (type), "src" (id of source vertex), "dst" (id of destination vertex), "src_typ" (type of source),
  *         "dst_typ" (type of destination) and attributes as properties (in key/value pairs)
  */
def loadEdges(): org.apache.spark.sql.DataFrame = {
val conf = sc.hadoopConfiguration
val fs = FileSystem.get(conf)
  
  val tripletFNs = tripletFNMap.filterKeys(tripletNames).values.toSet
  val swapTripletFNMap = tripletFNMap.filterKeys(tripletNames).groupBy(_._2).mapValues(_.keys)
  //create edge DF for each triplet file name 
  var tripMap = Map[String,org.apache.spark.sql.DataFrame]()
  for( tnm <- tripletFNs){
    val path = basePath + tnm
    val exists = fs.exists(new Path(path))
    var df1 = graphHlp.emptyDataFrame()
    if (!exists){
      val df = loadEdgeFromJson(tnm, swapTripletFNMap)
    //persist as parquet file and repartition
    df1 = new DFWrap(path, df).repartition(numPartition).persist().df
    }else{
      df1 = graphHlp.loadDataFrameFromFile(path)
    }
    tripMap += (tnm -> df1)
  }
  //union of the edge DFs
  var tripForGF_DF =  tripMap.head._2
  // head throws if no triplet names are selected. Union is positional, so every edge frame needs
  // the same column order.
  for( (k,t) <- tripMap.tail) tripForGF_DF = tripForGF_DF.union(t)
  tripForGF_DF
}
/**
  * 
  * 
  * filters for a valid node type attributes, filters out unnecessary one, processes node type for nodes in .json file, filters out
  * unnecessary node types, processes node types, adds attributes/properties in the form of key/value pairs
  * @param nodeFN name of node file, needed to coerce all node types into the same name
  * @param swapFNMap the mapping between file names and the node types they contain
  * @return DataFrame of all nodes of one type (more precisely, main type - all sub-types dominated by one main type) with corresponding properties
  */
def loadNodeFromJson(nodeFN: String, swapFNMap: Map[String, Iterable[String]]) = {
  def packAttributes(typIn: String, nodeDF3: org.apache.spark.sql.DataFrame):org.apache.spark.sql.DataFrame ={
    val nodeDF_typ = nodeDF3.filter("typ = '"+typIn+"'")
    // Every property key except "id" becomes a vertex attribute, and only keys present for this
    // type are listed.
    val lstAtt = nodeDF_typ.select("properties.*").columns.filter(a => (a != "id")).map(a => (a,col(a))).toList
    val gV = new graphVertex(nodeFN, "typID", "typ", Nil, lstAtt)
    val vDF = gV.toDF(nodeDF_typ.select("typ","typID","properties.*"))//id = typID references the new vertex id, in order not to be mistaken with original id referencing type only
    vDF
  }
  
  val spark = SparkSession.builder().getOrCreate()
  import spark.implicits._
  // The source json is named "node-<name>.json", while the cached data sits at basePath plus the
  // bare name.
  val fp = basePath + "node-" + nodeFN + ".json"
  val nodeDF = spark.read.json(fp)
  // Labels are joined and wrapped in the delimiter so that the later LIKE filters match whole
  // labels only: labels ["Person","Employee"] give typ "|Person|Employee|" and, with id 42, typID
  // "|Person|Employee|::42".
  val nodeDF2 = nodeDF.select("data.*").withColumn("typ",concat(lit(delim),concat_ws(delim,col("labels")),lit(delim))).withColumn("typID",concat(col("typ"),lit("::"),col("id"))).select("typ", "id", "typID", "properties")
  println("source file: " + fp)
  //determine node types contained in dataset
  nodeDF2.groupBy("typ").count().show(false)

  //get all the sub-(node)types with main type nodeFN
  val filters = for(e <- swapFNMap(nodeFN)) yield (" (typ like '%"+delim+e+delim+"%')")
  // Any of the listed sub-types is enough for a node to be kept.
  val strFilter = filters.mkString(" or ")
  val nodeDF3 = nodeDF2.filter(strFilter)
  println("Node Type: "+nodeFN)
  nodeDF3.groupBy("typ").count().show(false)
    
  // If the filter keeps no rows, typs is empty and typs.head throws.
  val typs = nodeDF3.select("typ").distinct.collect.map(_(0).toString).toList//need sub-types as string in list

  var vDF1 = packAttributes(typs.head, nodeDF3)
  for(ntyp <- typs.tail){//if there is only one type ->nothing happens here
    val vDF = packAttributes(ntyp, nodeDF3)
    vDF1 = vDF1.union(vDF)
  }
  vDF1
}
/**
  * 
  * small helper function to form the filtering string for the wanted relationship attributes
  * @param tripIn the 3 tupels of type triplet converted into a string to be parsed into Triplet type
  * @return the filter expression for the given triplet
  */
def tripFilter(tripIn: String):String = {
  // The key must look like "Triplet(src,dst,edge)", or get throws. The greedy groups split at the
  // last two commas, so "Triplet(Person,Place,LivesAt)" gives Person, Place, LivesAt.
  val triplet = TripletString.unapply(tripIn).get
  // Source and destination types match by whole-label containment, but the edge type must equal
  // the label exactly.
  val strFilter = "(src_typ like '%"+delim+triplet.srcTyp+delim+"%' and dst_typ like '%"+delim+triplet.dstTyp+delim+"%' and typ = '"+triplet.edgeTyp+"')"
  strFilter
}
/**
  * 
  * similar to load Vertices: filters for a valid relationship type, processes relationship name, filters for wanted relationship types,
  *  adds properties in the form of key/value pairs
  * @param tripletFN the file name of the .json file
  * @param swapTripletFNMap the mapping between file names and the triplets they contain
  * @return DataFrame of all relationships/edges of one type (more precisely, main relationship - all sub-types dominated by one main relationship)
  *         with corresponding properties
  */
def loadEdgeFromJson(tripletFN: String, swapTripletFNMap: Map[String, Iterable[String]]) = {
val spark = SparkSession.builder().getOrCreate()
  import spark.implicits._
  // The source json is named "rel-<name>.json", while the cached data sits at basePath plus the
  // bare name.
  val fp = basePath + "rel-" + tripletFN + ".json"
  val tripletDF = spark.read.json(fp)
  //determine if there are properties on the edges and select them from DF
  var tripletDF2 = graphHlp.emptyDataFrame()
  // Edge records may lack "properties". The else branch adds a struct with a single null
  // "no_property" field, so both branches give the same columns.
  if(tripletDF.select("data.*").columns.toList.contains("properties"))
  tripletDF2 = tripletDF.select("data.*").withColumn("src_typ",concat(lit(delim),concat_ws(delim,col("start.labels")),lit(delim)))
    .withColumn("dst_typ",concat(lit(delim),concat_ws(delim,col("end.labels")),lit(delim)))
    .withColumn("typID",concat(col("label"),lit("::"),col("id")))
    .select(col("id"),col("label"),col("typID"),col("properties"),col("src_typ"),concat(col("src_typ"),lit("::"),col("start.id")).as("src"),col("dst_typ"),concat(col("dst_typ"),lit("::"),col("end.id")).as("dst"), col("label"))
  else tripletDF2 = tripletDF.select("data.*").withColumn("src_typ",concat(lit(delim),concat_ws(delim,col("start.labels")),lit(delim)))
    .withColumn("dst_typ",concat(lit(delim),concat_ws(delim,col("end.labels")),lit(delim)))
    .withColumn("typID",concat(col("label"),lit("::"),col("id")))
    .withColumn("properties",struct(lit(null).as("no_property")))
    .select(col("id"), col("label"),col("typID"),col("properties"),col("src_typ"),concat(col("src_typ"),lit("::"),col("start.id")).as("src"),col("dst_typ"),concat(col("dst_typ"),lit("::"),col("end.id")).as("dst"), col("label"))
  println("Source file: "+fp)
  //determine triples contained in dataset
  val tripletDF3 = tripletDF2.toDF("id","typ","typID","properties","src_typ","src","dst_typ","dst","label")
  tripletDF3.groupBy("typ","src_typ","dst_typ").count().show(false)

  println("Triplet fn:" + tripletFN)
  //get all the sub-(triplet)types with main type tripletFN
  val filters = for(e <- swapTripletFNMap(tripletFN)) yield (tripFilter(e))
  val strFilter = filters.mkString(" or ")
  val tripletDF4 = tripletDF3.filter(strFilter)
  tripletDF4.groupBy("typ","src_typ","dst_typ").count().show(false)
  
  // The label column is kept as an attribute next to the property fields.
  val lstAtt = tripletDF4.select("properties.*","label").columns.map(a => (a,col(a))).toList
  val gE = new graphEdge(tripletFN, "src", "dst", List("src_typ","dst_typ","id"), lstAtt)
  val tDF = gE.toDF(tripletDF4.select("id","dst_typ","typ","dst","src_typ","src", "typID","properties.*","label"))//dst_typ and src_typ are kept in to infer edge type referenced in typID
  tDF
}
var vertForGF_DF = loadNodes()

//all columns: src, dst, id, typ, dst_typ, src_typ, typID and attributes
var tripForGF_DF = graphHlp.randomVertexCut(loadEdges(), numPartition)
if(persist){
  // The whole graph is written under fnOut with suffixes "_vert" and "_edge".
  vertForGF_DF = new DFWrap(basePath+fnOut+"_vert", vertForGF_DF).persist().repartition(numPartition).df
  //all columns: src, dst, id, typ, dst_typ, src_typ, typID and attributes
  tripForGF_DF = new DFWrap(basePath+fnOut+"_edge", tripForGF_DF).persist().repartition(numPartition).df
}

GraphFrame(vertForGF_DF,tripForGF_DF)

}
}

/*
 * Selects per-type attribute columns from a GraphFrame's vertices or edges, and builds a subgraph
 * from the results of a motif search. Attribute selection reads a JSON schema under basePath,
 * gathers the fields listed for each type under nodeTypes or edgeTypes, and lifts them out of the
 * nested attributes struct next to the other columns. Motif extraction collects the referenced
 * vertex and edge keys, joins them back to the full graph, and persists both through DFWrap before
 * building the new GraphFrame.
 */
package com.github.evmenia.kgapi.graphUtilities.transformation.graphTransform
import org.apache.spark.SparkContext
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.graphframes.GraphFrame
import com.github.evmenia.kgapi.graphUtilities.util.DFWrap

class graphPattern (basePath: String, delim: String, schemaFN: String, spark: SparkSession, sc: SparkContext) extends Serializable {
  import spark.implicits._

   // An empty typ leaves the set empty, so every type present in the data is used.
   def returnVertAttributes(g: GraphFrame, typ: String = ""): DataFrame = {
    var typs = Set[String]()
    if(typ!="") typs = Set(typ)
    returnAttributesFromDF(true, g.vertices, typs)
  }

  def returnEdgeAttributes(g: GraphFrame, typ: String = ""): DataFrame = {
    var typs = Set[String]()
    if(typ!="") typs = Set(typ)
    returnAttributesFromDF(false, g.edges, typs)
  }

  private def getAttributesFromSchema(isNode: Boolean, typs: Set[String]): Set[String] = {
    // The schema is re-read on every call, and the whole file is parsed as one JSON record.
    val schemaDF = spark.read.json(sc.wholeTextFiles(basePath+schemaFN).values)

    var cols = Set[String]()
    val schemaCol = if(isNode) "nodeTypes" else "edgeTypes"
    typs.foreach(t => {
      try {
        cols = cols ++ schemaDF.select(s"$schemaCol.$t.*").schema.fields.map(f => f.name).toSet
      } catch {
        // A type absent from the schema is printed and skipped, so it adds no columns.
        case e: Throwable => println(e.toString)
      }
    })
    cols
  }

  def returnAttributesFromDF(isNode: Boolean, df: DataFrame, inTyps: Set[String] = Set[String]()): DataFrame = {
    var typs = Set[String]()
    if(inTyps.isEmpty) {
      // Splits pipe-separated labels, e.g. "|Person|Actor|" gives Person and Actor, with the empty
      // pieces dropped.
      typs = df.select("typ").distinct.rdd.flatMap(r => r.apply(0).toString.split("\\|").filter(a => a != "")).collect.toSet
    } else typs = inTyps

    val cols = getAttributesFromSchema(isNode, typs)
    val additionalColumns = df.columns.toSeq.filterNot(_ == "attributes")
    // Each schema field f is selected as attributes.f, and the attributes struct itself is left
    // out.
    val cols_sm = additionalColumns.union(cols.toSeq.map(e => s"attributes.$e"))

    // With no type to match there are no rows, only the columns.
    if (typs.isEmpty) return df.select(cols_sm.head, cols_sm.tail: _*).limit(0)
    //Handle the generation of a proper out DF if multiple types are given
    val typ = typs.head
    val fin = if(isNode) {
      // Node types are matched with delim on both sides, so "Per" does not match "Person"; a row
      // carrying several requested types appears once per type, because union keeps duplicates.
      var dfOut = df.filter(s"typ like '%$delim$typ$delim%'").select(cols_sm.head,cols_sm.tail: _*)
      typs.tail.foreach(t => {
        dfOut = dfOut.union(df.filter(s"typ like '%$delim$t$delim%'").select(cols_sm.head,cols_sm.tail: _*))
      })
      dfOut
    } else {
      // Edge types use a plain substring match, with no delimiters.
      var dfOut = df.filter(s"typ like '%$typ%'").select(cols_sm.head,cols_sm.tail: _*)
      typs.tail.foreach(t => {
        dfOut = dfOut.union( df.filter(s"typ like '%$t%'").select(cols_sm.head,cols_sm.tail: _*))
      })
      dfOut
    }
    fin
  }

  def graphFromMotif(motifNodeNames: Seq[String], motifEdgeNames: Seq[String], inMotifDF: DataFrame, inG: GraphFrame): GraphFrame = {
    def nodeMotifDF(nodeIn: String): DataFrame = {
      inMotifDF.select(s"$nodeIn.id", s"$nodeIn.typ").distinct()
    }

    // head needs at least one node name; an empty Seq throws.
    var dfMotifOut = nodeMotifDF(motifNodeNames.head)
    motifNodeNames.tail.foreach(nName => {
      dfMotifOut= dfMotifOut.union(nodeMotifDF(nName))
    })
    dfMotifOut=dfMotifOut.distinct()

    val nodes_sm = dfMotifOut.join(inG.vertices,
      dfMotifOut.columns.toSeq.intersect(inG.vertices.columns.toSeq), "inner")
    val vertices = new DFWrap(basePath+"vertImport2", nodes_sm).persist().df

    def edgeMotifDF(edgeIn: String): DataFrame = {
      inMotifDF.select(s"$edgeIn.src", s"$edgeIn.dst", s"$edgeIn.typ").distinct()
    }

    var dfMotifOut_e = edgeMotifDF(motifEdgeNames.head)
    motifEdgeNames.tail.foreach(nName => {
      dfMotifOut_e= dfMotifOut_e.union(edgeMotifDF(nName))
    })
    dfMotifOut_e=dfMotifOut_e.distinct()

    val edges_sm = dfMotifOut_e.join(inG.edges,
      dfMotifOut_e.columns.toSeq.intersect(inG.edges.columns.toSeq), "inner")
    val edges = new DFWrap(basePath+"edgeImport2", edges_sm).persist().df

    val g_motif = GraphFrame(vertices, edges)
    g_motif
  }


}

/*
 * Runs each of the library's jobs once on the sample data, in a fixed order, and prints what each
 * returns. It first copies the resource files into an emptied work folder, because the loader and
 * the persisting jobs read and write under basePath. The property graph g loaded in step 1 feeds
 * the subgraph, merge, JSON, Cypher and schema steps. The small labelled graph built in step 4
 * feeds label propagation, overlapping communities and the node2vec walks. The session is stopped
 * only after the last profiling step.
 */
package com.github.evmenia.kgapi.graphUtilities

import java.io.File
import java.nio.file.{Files, StandardCopyOption}

import com.github.evmenia.kgapi.graphUtilities.transformation.graphAnalytics.{graphCommunityDetection, graphNode2Vec, graphWalkRNN}
import com.github.evmenia.kgapi.graphUtilities.transformation.graphLoad.graphLoader
import com.github.evmenia.kgapi.graphUtilities.transformation.graphTransform.{graphPattern, graphTransformer}
import com.github.evmenia.kgapi.graphUtilities.util.graphHlp
import org.apache.commons.io.FileUtils
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.functions.col
import org.graphframes.GraphFrame

/**
 * Runs the library's jobs on the sample data under resources/example, in a work folder under
 * target/ (the loader and the persisted frames write their parquet files there).
 */
object Example {
  def main(args: Array[String]): Unit = {
    // Two local threads and 4 shuffle partitions, in place of Spark's default of 200, suit these
    // tiny frames.
    val spark = SparkSession.builder.master("local[2]").appName("graphUtilities example")
      .config("spark.sql.shuffle.partitions", "4").getOrCreate()
    val sc = spark.sparkContext
    sc.setLogLevel("ERROR")
    import spark.implicits._

    val work = new File("target/example-work").getAbsoluteFile
    // Deleting first means parquet folders from an earlier run cannot remain among the outputs.
    FileUtils.deleteDirectory(work)
    work.mkdirs()
    for (fn <- Seq("node-Person.json", "node-Place.json", "rel-KNOWS.json", "rel-LIVES_AT.json", "schema.json", "people.csv"))
      // getResourceAsStream returns null for a missing resource, so a file dropped from
      // resources/example fails here rather than later in a job.
      Files.copy(Example.getClass.getResourceAsStream(s"/example/$fn"), new File(work, fn).toPath, StandardCopyOption.REPLACE_EXISTING)
    // The trailing slash is needed because the jobs append file names straight onto basePath, as
    // with basePath + "hier_cluster".
    val basePath = work.getPath + "/"

    // 1. load the property graph: node types and triplets mapped to their export files
    val loader = new graphLoader(Map("Person" -> "Person", "Place" -> "Place"), Set("Person", "Place"),
      Map("Triplet(Person,Person,KNOWS)" -> "KNOWS", "Triplet(Person,Place,LIVES_AT)" -> "LIVES_AT"), Set("Triplet(Person,Person,KNOWS)", "Triplet(Person,Place,LIVES_AT)"),
      basePath, 2, sc)
    // As the loader tests show, fnOut "people_graph" is written as the folders people_graph_vert
    // and people_graph_edge under basePath.
    val g = loader.loadGraphFromJsonFiles(fnOut = "people_graph")
    println("== loaded graph")
    g.vertices.show(false)
    g.edges.drop("v_cut").show(false)

    // 2. subgraphs, merging, JSON and Cypher links
    val gt = new graphTransformer(2)
    // Keeps |Person|::1, every vertex joined to it and the edges between them. Ids are the node's
    // labels between pipes, then "::", then its export id.
    val around = graphHlp.subgraph(g, Seq("|Person|::1").toDF("id"), includeConnectedVertices = true)
    println("== subgraph around |Person|::1: " + around.vertices.select("id").as[String].collect().sorted.mkString(", "))
    // Keeps only the edges whose two ends share the same typ, so LIVES_AT from Person to Place is
    // dropped and KNOWS remains.
    val sameTyp = graphHlp.subgraphByLabel(g, "typ")
    println("== subgraph of edges within one typ: " + sameTyp.edges.select("src", "dst").as[(String, String)].collect().mkString(", "))
    // Vertices of degree above 2 are removed together with all their edges.
    val low = gt.subgraphToLowDegreeNodes(g, 2)
    println("== vertices of degree <= 2: " + low.vertices.select("id").as[String].collect().sorted.mkString(", "))
    // Vertices and edges present in both graphs become one. For each attribute key the longer
    // value wins and null values are dropped.
    val merged = gt.mergeGraphs(around, sameTyp, persist = false)
    println("== merged graph: " + merged.vertices.count() + " vertices, " + merged.edges.count() + " edges")
    println("== JSON of the subgraph: " + gt.getJSON(around))
    // Each row gets a url column holding a URL-encoded Cypher MATCH query on the given base
    // address, with the node label taken from the typ column.
    gt.addEncodedCypherURL(g.vertices, "id", "uuid", "url", "http://localhost:7474", "typ").select("id", "url").show(false)

    // 3. typed attributes from the schema file, and a graph from a motif
    val pattern = new graphPattern(basePath, "|", "schema.json", spark, sc)
    // The schema names node types without pipes, so "Person" selects the |Person| vertices and
    // adds one typed column per schema attribute.
    pattern.returnVertAttributes(g, "Person").show(false)
    pattern.returnEdgeAttributes(g, "LIVES_AT").show(false)
    val motif = g.find("(a)-[e]->(b)").filter("e.typ = 'LIVES_AT'")
    // a and b name the motif's vertex columns and e its edge column; the result holds just the
    // matched vertices and edges.
    val gMotif = pattern.graphFromMotif(Seq("a", "b"), Seq("e"), motif, g)
    println("== graph from motif (a)-[LIVES_AT]->(b): " + gMotif.vertices.count() + " vertices, " + gMotif.edges.count() + " edges")

    // 4. community detection
    val cd = new graphCommunityDetection(sc, basePath, 2)
    // root -> a -> c and root -> b: each vertex gets its depth as level, the root's name, and a
    // path built from the step values, such as /root/a/c for c.
    val tree = GraphFrame(Seq(("root", "Root", "root"), ("a", "A", "a"), ("b", "B", "b"), ("c", "C", "c")).toDF("id", "name", "step"),
      Seq(("root", "a"), ("root", "b"), ("a", "c")).toDF("src", "dst"))
    println("== hierarchical clustering")
    cd.runHierarchicalClustering(tree, fnOut = basePath + "hier_cluster").vertices.select("id", "level", "root", "path").show(false)
    println("== connected components with label propagation")
    // Components of up to 4 vertices keep their component as community; larger ones are split by
    // label propagation.
    cd.runCombinedConnected_LabelProp(g, maxConnectedComponent = 4, fnOut = basePath + "connected_labelProp").vertices.select("id", "community").show(false)
    val labelled = GraphFrame(Seq(("a", "red"), ("b", null), ("c", null), ("d", "blue"), ("e", null)).toDF("id", "label"),
      Seq(("a", "b", 1.0), ("b", "c", 1.0), ("d", "e", 1.0)).toDF("src", "dst", "weight"))
    println("== label propagation over 2 hops")
    // Same shape as in the tests: with 2 hops, b and c take red from a, and e takes blue from d.
    cd.runLabelProp_nHopNeighbor(labelled, 2, fnOut = basePath + "labelProp_nhop").vertices.show(false)
    println("== overlapping communities")
    cd.runOverlappingCommunityDet(labelled, 3, 2).vertices.show(false)

    // 5. node2vec random walks, then walk-RNN words of a small table
    val (lookup, walks) = new graphNode2Vec(sc).runRandomWalk(GraphFrame(labelled.vertices.select("id"), labelled.edges),
      numPartition = 2, walkLength = 4, numWalks = 2)
    lookup.show(false)
    walks.show(false)
    // amount has 12 distinct values, more than maxDistinct 5, so it is bucketed into 3 k-means
    // clusters. parity has 2 and is indexed directly.
    val table = (1 to 12).map(i => (s"r$i", i * 1.5, if (i % 2 == 0) "even" else "odd")).toDF("id", "amount", "parity")
    new graphWalkRNN().processDFForWalkRNN(table, maxDistinct = 5, numKMeans = 3).select("id", "words").show(false)

    // 6. table profiling
    val csv = graphHlp.loadCSVFile(basePath + "people.csv", header = true)
    graphHlp.describeDF(csv)
    println("== numeric columns: " + graphHlp.getNumericColumns(csv).mkString(", "))
    // Casting every column to string lets the two finders judge the text itself: decimal text such
    // as 1.62 versus integer text.
    val asText = csv.select(csv.columns.map(c => col(c).cast("string")): _*)
    println("== decimal string columns: " + graphHlp.findDecimalStringColumns(asText).mkString(", "))
    println("== numeric string columns: " + graphHlp.findNumericStringColumns(asText).mkString(", "))
    println("== distinct counts: " + graphHlp.getCountDistinctOfColumns(csv))
    spark.stop()
  }
}

/*
 * Checks the subgraph, merge, JSON, Cypher-link and schema-pattern helpers on one five-vertex
 * graph of |P| and |L| vertices. Attributes are string maps and edges carry src_typ and dst_typ.
 * Each test compares exact vertex ids, edge pairs, attribute maps or output strings. ids and
 * edgeSet reduce a GraphFrame to sets, so the order of rows never matters. gt is shared by all
 * tests.
 */
package com.github.evmenia.kgapi.graphUtilities

import com.github.evmenia.kgapi.graphUtilities.transformation.graphTransform.{graphPattern, graphTransformer}
import com.github.evmenia.kgapi.graphUtilities.util.graphHlp
import org.graphframes.GraphFrame

class graphTransformTest extends sparkTest {
  import spark.implicits._

  // degrees: |P|::1 two, |P|::2 three, |P|::3, |P|::4 and |L|::7 one
  lazy val g = GraphFrame(
    Seq(("|P|::1", "|P|", Map("uuid" -> "u1", "name" -> "Ann")), ("|P|::2", "|P|", Map("uuid" -> "u2", "name" -> "Bob")),
      ("|P|::3", "|P|", Map("uuid" -> "u3")), ("|P|::4", "|P|", Map("uuid" -> "u4")), ("|L|::7", "|L|", Map("uuid" -> "u7", "city" -> "Rome")))
      .toDF("id", "typ", "attributes"),
    Seq(("|P|::1", "|P|::2", "KNOWS", "|P|", "|P|", Map("since" -> "2010")), ("|P|::2", "|P|::3", "KNOWS", "|P|", "|P|", Map("since" -> "2015")),
      ("|P|::2", "|P|::4", "KNOWS", "|P|", "|P|", Map("since" -> "2016")), ("|P|::1", "|L|::7", "LIVES_AT", "|P|", "|L|", Map("rent" -> "900")))
      .toDF("src", "dst", "typ", "src_typ", "dst_typ", "attributes"))
  val gt = new graphTransformer(2)

  def ids(g: GraphFrame): Set[String] = g.vertices.select("id").as[String].collect().toSet
  def edgeSet(g: GraphFrame): Set[(String, String)] = g.edges.select("src", "dst").as[(String, String)].collect().toSet

  test("subgraph, subgraphByLabel and subgraphToLowDegreeNodes") {
    // Neighbours 1, 3 and 4 join |P|::2; the edge 1 -> 7 has neither end at |P|::2 and stays out.
    val around = graphHlp.subgraph(g, Seq("|P|::2").toDF("id"), includeConnectedVertices = true)
    assert(ids(around) == Set("|P|::1", "|P|::2", "|P|::3", "|P|::4"))
    assert(edgeSet(around) == Set(("|P|::1", "|P|::2"), ("|P|::2", "|P|::3"), ("|P|::2", "|P|::4")))
    // The duplicate id changes nothing; without neighbours, only edges with both ends listed
    // remain.
    val inner = graphHlp.subgraph(g, Seq("|P|::1", "|P|::2", "|P|::2").toDF("id"))
    assert(ids(inner) == Set("|P|::1", "|P|::2") && edgeSet(inner) == Set(("|P|::1", "|P|::2")))
    val sameTyp = graphHlp.subgraphByLabel(g, "typ")
    // All 5 vertices stay; only the LIVES_AT edge, from |P| to |L|, is dropped, leaving 3 KNOWS
    // edges.
    assert(sameTyp.vertices.count() == 5 && sameTyp.edges.filter("typ = 'LIVES_AT'").count() == 0 && sameTyp.edges.count() == 3)
    // degree 2 is kept, and the edge to the degree-3 vertex goes with it
    val low = gt.subgraphToLowDegreeNodes(g, 2)
    // |P|::2, of degree 3, goes with its three edges, so only 1 -> 7 remains.
    assert(ids(low) == Set("|P|::1", "|P|::3", "|P|::4", "|L|::7") && edgeSet(low) == Set(("|P|::1", "|L|::7")))
  }

  test("mergeGraphs joins both graphs, keeps the longer value and drops null") {
    val g2 = GraphFrame(
      Seq(("|P|::1", "|P|", Map("name" -> "Annabel", "city" -> "Oslo")), ("|P|::2", "|P|", Map("name" -> "Bo", "uuid" -> null)))
        .toDF("id", "typ", "attributes"),
      Seq(("|P|::1", "|P|::2", "KNOWS", "|P|", "|P|", Map("since" -> null, "via" -> "work"))).toDF("src", "dst", "typ", "src_typ", "dst_typ", "attributes"))
    // The edge 1 -> 2 appears in both graphs and counts once, giving 4 edges over the 5 vertices.
    val merged = gt.mergeGraphs(g2, g, persist = false)
    assert(merged.vertices.count() == 5 && merged.edges.count() == 4)
    val atts = merged.vertices.select("id", "attributes").as[(String, Map[String, String])].collect().toMap
    // "Annabel" is longer than "Ann" and city comes only from g2.
    assert(atts("|P|::1") == Map("uuid" -> "u1", "name" -> "Annabel", "city" -> "Oslo"))
    // "Bob" beats "Bo", and g2's null uuid gives way to u2.
    assert(atts("|P|::2") == Map("uuid" -> "u2", "name" -> "Bob"))
    val edgeAtts = merged.edges.filter("dst = '|P|::2'").select("attributes").as[Map[String, String]].head()
    // The null since gives way to 2010, and via comes from g2 alone.
    assert(edgeAtts == Map("since" -> "2010", "via" -> "work"))
  }

  test("getJSON writes the nodes and edges as one JSON document") {
    val json = spark.read.json(Seq(gt.getJSON(graphHlp.subgraph(g, Seq("|P|::1").toDF("id"), includeConnectedVertices = true))).toDS)
    val nodes = json.selectExpr("explode(nodes) as n").select("n.id", "n.labels", "n.city").as[(String, String, String)].collect().toSet
    // A node's id is the part after "::", labels is its typ without pipes, and attributes become
    // fields, so only the Place node has city.
    assert(nodes == Set(("1", "P", null), ("2", "P", null), ("7", "L", "Rome")))
    val edges = json.selectExpr("explode(edges) as e").select("e.from", "e.to", "e.label").as[(String, String, String)].collect().toSet
    assert(edges == Set(("1", "2", "KNOWS"), ("1", "7", "LIVES_AT")))
    // a vertex and an edge with no attributes still give valid JSON
    val bare = GraphFrame(Seq(("|P|::5", "|P|", Map.empty[String, String])).toDF("id", "typ", "attributes"),
      Seq(("|P|::5", "|P|::5", "KNOWS", "|P|", "|P|", Map.empty[String, String])).toDF("src", "dst", "typ", "src_typ", "dst_typ", "attributes"))
    val bareJson = spark.read.json(Seq(gt.getJSON(bare)).toDS)
    // The self-loop on |P|::5 keeps from and to as "5".
    assert(bareJson.selectExpr("nodes[0].id", "edges[0].from").as[(String, String)].collect().toSeq == Seq(("5", "5")))
  }

  test("addEncodedCypherURL adds a cypher query link per row") {
    val urls = gt.addEncodedCypherURL(g.vertices.selectExpr("id", "typ", "attributes.uuid as uuid"), "uuid", "uuid", "url", "http://localhost:7474", "typ")
      .filter("id = '|L|::7'").select("url").as[String].collect()
    // The label L is typ without pipes and v2 is the query variable; spaces are encoded as %20.
    assert(urls.toSeq == Seq("http://localhost:7474/ge/vis?backUri=/kg/&cypher=%20+%20MATCH%20(v2:L)%20WHERE%20v2.uuid%20=%20'u7'%20RETURN%20v2"))
  }

  test("graphPattern returns typed attributes from the schema and builds a graph from a motif") {
    val basePath = workDir("pattern")
    // Types are keyed by name without pipes, with attribute types per node and edge type.
    writeLines(basePath + "schema.json", """{"nodeTypes":{"P":{"name":"string"},"L":{"city":"string"}},"edgeTypes":{"LIVES_AT":{"rent":"int"}}}""")
    val pattern = new graphPattern(basePath, "|", "schema.json", spark, sc)
    val people = pattern.returnVertAttributes(g, "P")
    // Only the schema's attributes become columns; vertices lacking one get null.
    assert(people.columns.toSeq == Seq("id", "typ", "name"))
    assert(people.select("id", "name").as[(String, String)].collect().toMap == Map("|P|::1" -> "Ann", "|P|::2" -> "Bob", "|P|::3" -> null, "|P|::4" -> null))
    val livesAt = pattern.returnEdgeAttributes(g, "LIVES_AT")
    assert(livesAt.select("src", "rent").as[(String, String)].collect().toSeq == Seq(("|P|::1", "900")))
    // Keeps the KNOWS matches leaving |P|::2.
    val motif = g.find("(a)-[e]->(b)").filter("e.typ = 'KNOWS' and a.id = '|P|::2'")
    val gMotif = pattern.graphFromMotif(Seq("a", "b"), Seq("e"), motif, g)
    // Only the matched vertices and edges form the graph, so |P|::1 and |L|::7 are absent.
    assert(ids(gMotif) == Set("|P|::2", "|P|::3", "|P|::4") && edgeSet(gMotif) == Set(("|P|::2", "|P|::3"), ("|P|::2", "|P|::4")))
  }
}

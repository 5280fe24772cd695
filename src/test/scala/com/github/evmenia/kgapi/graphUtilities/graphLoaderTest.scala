/*
 * Checks graphLoader on a hand-written export and the GFWrap and DFWrap save and load round trip.
 * The export has one JSON object per line in node-<name>.json and rel-<name>.json files. The maps
 * tie node types, and triplets written as Triplet(source type, target type, relationship), to
 * those file names. The files also hold a Robot node and a BUILT relationship that no map names,
 * so the tests show what the loader leaves out. Each test writes to its own workDir folder.
 */
package com.github.evmenia.kgapi.graphUtilities

import java.io.File

import com.github.evmenia.kgapi.graphUtilities.transformation.graphLoad.graphLoader
import com.github.evmenia.kgapi.graphUtilities.util.{DFWrap, GFWrap}
import org.graphframes.GraphFrame

class graphLoaderTest extends sparkTest {
  import spark.implicits._

  /**
   * labels is pasted in raw, so callers pass the quoted names with their commas.
   */
  def node(id: String, labels: String, props: String) = s"""{"data":{"id":"$id","labels":[$labels],"properties":{$props}}}"""
  def rel(id: String, label: String, src: String, srcLabels: String, dst: String, dstLabels: String, props: String) =
    s"""{"data":{"id":"$id","label":"$label","start":{"id":"$src","labels":[$srcLabels]},"end":{"id":"$dst","labels":[$dstLabels]},"properties":{$props}}}"""

  // people and places, with a Robot node type and a BUILT relationship that no map names
  def exportGraph(name: String): String = {
    val basePath = workDir(name)
    // Node 3 carries two labels while sitting in the Person file.
    writeLines(basePath + "node-Person.json", node("1", "\"Person\"", "\"name\":\"Ann\""), node("2", "\"Person\"", "\"name\":\"Bob\""),
      node("3", "\"Person\",\"Employee\"", "\"name\":\"Cid\""), node("9", "\"Robot\"", "\"name\":\"R2\""))
    writeLines(basePath + "node-Place.json", node("7", "\"Place\"", "\"city\":\"Rome\""))
    writeLines(basePath + "rel-KNOWS.json", rel("100", "KNOWS", "1", "\"Person\"", "2", "\"Person\"", "\"since\":2010"),
      rel("101", "KNOWS", "2", "\"Person\"", "3", "\"Person\",\"Employee\"", "\"since\":2015"),
      rel("102", "KNOWS", "3", "\"Person\",\"Employee\"", "9", "\"Robot\"", "\"since\":2016"),
      rel("103", "BUILT", "1", "\"Person\"", "9", "\"Robot\"", "\"since\":2020"))
    writeLines(basePath + "rel-LIVES_AT.json", rel("200", "LIVES_AT", "1", "\"Person\"", "7", "\"Place\"", "\"rent\":900"))
    basePath
  }

  val nodeFNMap = Map("Person" -> "Person", "Place" -> "Place")
  val tripletFNMap = Map("Triplet(Person,Person,KNOWS)" -> "KNOWS", "Triplet(Person,Place,LIVES_AT)" -> "LIVES_AT")

  test("loadGraphFromJsonFiles loads the mapped exports and persists the graph") {
    val basePath = exportGraph("load")
    val g = new graphLoader(nodeFNMap, nodeFNMap.keySet, tripletFNMap, tripletFNMap.keySet, basePath, 2, sc).loadGraphFromJsonFiles(fnOut = "people")
    // Node 3's id lists both labels, and Robot 9 is absent.
    assert(g.vertices.select("id").as[String].collect().toSet == Set("|Person|::1", "|Person|::2", "|Person|Employee|::3", "|Place|::7"))
    assert(g.vertices.filter("id = '|Place|::7'").select("attributes.city").as[String].collect().toSeq == Seq("Rome"))
    // KNOWS 102 ends at the Robot node and BUILT 103 has no triplet, so neither loads.
    assert(g.edges.select("src", "dst", "typ").as[(String, String, String)].collect().toSet == Set(
      ("|Person|::1", "|Person|::2", "KNOWS"), ("|Person|::2", "|Person|Employee|::3", "KNOWS"), ("|Person|::1", "|Place|::7", "LIVES_AT")))
    // The rent written as the JSON number 900 is read back as the string "900".
    assert(g.edges.filter("typ = 'LIVES_AT'").select("attributes.rent").as[String].collect().toSeq == Seq("900"))
    // fnOut "people" is persisted as the two folders people_vert and people_edge.
    assert(new File(basePath + "people_vert").exists() && new File(basePath + "people_edge").exists())
  }

  test("the loader keeps only the node types and triplets it is asked for") {
    val basePath = exportGraph("load_selected")
    // Only Person nodes and Person-KNOWS-Person triplets are asked for, and persist = false writes
    // nothing.
    val g = new graphLoader(nodeFNMap, Set("Person"), tripletFNMap, Set("Triplet(Person,Person,KNOWS)"), basePath, 2, sc)
      .loadGraphFromJsonFiles(persist = false)
    assert(g.vertices.select("id", "typ").as[(String, String)].collect().toSet ==
      Set(("|Person|::1", "|Person|"), ("|Person|::2", "|Person|"), ("|Person|Employee|::3", "|Person|Employee|")))
    // KNOWS 100 and 101 remain, and 102 goes with the Robot it points at.
    assert(g.edges.select("typ").as[String].collect().toSeq == Seq("KNOWS", "KNOWS"))
  }

  test("GFWrap and DFWrap save and load back their frames") {
    val basePath = workDir("wrap")
    val g = GraphFrame(Seq("a", "b", "c").toDF("id"), Seq(("a", "b"), ("b", "c")).toDF("src", "dst"))
    // save writes the frame under the path; a wrapper built from the path alone reads it back.
    GFWrap(basePath + "g", g).save()
    val back = new GFWrap(basePath + "g").loadFromFile().gf
    assert(back.edges.as[(String, String)].collect().toSet == Set(("a", "b"), ("b", "c")))
    assert(back.vertices.count() == 3)
    val df = new DFWrap(basePath + "df", g.vertices).persist().df
    assert(df.as[String].collect().sorted.toSeq == Seq("a", "b", "c"))
    assert(new File(basePath + "df").exists())
  }
}

/*
 * Checks the community-detection, node2vec and walk-RNN jobs on small hand-built graphs and
 * tables. Where the result is fixed the test compares it exactly; where it is random the test
 * checks properties instead: walk count, length, start vertex and that every step follows an edge.
 * Tests that persist write into their own workDir folder. labelled and table are lazy, so each is
 * built once, on first use, from the shared session.
 */
package com.github.evmenia.kgapi.graphUtilities

import com.github.evmenia.kgapi.graphUtilities.transformation.graphAnalytics.{graphCommunityDetection, graphNode2Vec, graphWalkRNN}
import org.apache.spark.sql.DataFrame
import org.graphframes.GraphFrame

class graphAnalyticsTest extends sparkTest {
  import spark.implicits._

  // a -> b -> c and a -> d -> e, red on a and blue on d; the heavy edge a -> b outweighs the unlabelled c
  lazy val labelled = GraphFrame(Seq(("a", "red"), ("b", null), ("c", null), ("d", "blue"), ("e", null)).toDF("id", "label"),
    Seq(("a", "b", 3.0), ("b", "c", 1.0), ("a", "d", 1.0), ("d", "e", 1.0)).toDF("src", "dst", "weight"))

  test("hierarchical clustering gives each vertex its level, root and path from the top") {
    val basePath = workDir("hier")
    val tree = GraphFrame(Seq(("root", "Root", "root"), ("a", "A", "a"), ("b", "B", "b"), ("c", "C", "c")).toDF("id", "name", "step"),
      Seq(("root", "a"), ("root", "b"), ("a", "c")).toDF("src", "dst"))
    val h = new graphCommunityDetection(sc, basePath, 2).runHierarchicalClustering(tree, fnOut = basePath + "hier")
    // isleaf is 1 only for b and c, which have no children. The root column carries the top
    // vertex's name, and the name column is kept as given.
    assert(h.vertices.select("id", "level", "root", "path", "isleaf", "name").as[(String, Int, String, String, Int, String)].collect().toSet ==
      Set(("root", 1, "Root", "/root", 0, "Root"), ("a", 2, "Root", "/root/a", 0, "A"), ("b", 2, "Root", "/root/b", 1, "B"), ("c", 3, "Root", "/root/a/c", 1, "C")))
    // these two keys share their 32-bit MurmurHash3, and still stay two vertices
    val pair = GraphFrame(Seq(("|Person|::9602", "A", "a"), ("|Person|::144075", "B", "b")).toDF("id", "name", "step"),
      Seq(("|Person|::9602", "|Person|::144075")).toDF("src", "dst"))
    // persist = false, so no fnOut is written; the source gets level 1 and path /a, and the target
    // level 2 with both steps in its path.
    assert(new graphCommunityDetection(sc, basePath, 2).runHierarchicalClustering(pair, persist = false).vertices
      .select("id", "level", "path").as[(String, Int, String)].collect().toSet == Set(("|Person|::9602", 1, "/a"), ("|Person|::144075", 2, "/a/b")))
  }

  test("connected components with label propagation: small components keep their component, big ones are split") {
    val basePath = workDir("cc")
    val g = GraphFrame(Seq("a", "b", "c", "d", "x", "y").toDF("id"),
      Seq(("a", "b"), ("b", "c"), ("c", "d"), ("x", "y")).toDF("src", "dst"))
    // a-b-c-d has 4 vertices, over the cap of 3, so it is split; x-y has 2 and keeps its
    // component.
    val r = new graphCommunityDetection(sc, basePath, 2).runCombinedConnected_LabelProp(g, maxConnectedComponent = 3, fnOut = basePath + "clp")
    val community = r.vertices.select("id", "community").as[(String, String)].collect().toMap
    assert(community.keySet == Set("a", "b", "c", "d", "x", "y"))
    assert(community("x") == community("y"))
    // No split community may equal x and y's; how the four vertices are split is left open.
    assert(!Seq("a", "b", "c", "d").map(community).contains(community("x")))
    assert(new java.io.File(basePath + "clp").exists)
  }

  test("label propagation keeps given labels and fills unlabelled vertices within nHop") {
    val basePath = workDir("lp")
    val cd = new graphCommunityDetection(sc, basePath, 2)
    // labelOrig holds the input label; input nulls come back as empty strings in both columns.
    def labels(n: Int) = cd.runLabelProp_nHopNeighbor(labelled, n, fnOut = basePath + "lp" + n).vertices
      .select("id", "labelOrig", "label").as[(String, String, String)].collect().toSet
    // e is one hop from d and takes blue; b and c sit one and two hops from a and both take red.
    assert(labels(2) == Set(("a", "red", "red"), ("b", "", "red"), ("c", "", "red"), ("d", "blue", "blue"), ("e", "", "blue")))
    // c is two hops from a, so one step leaves it unlabelled
    assert(labels(1).contains(("c", "", "")))
  }

  test("overlapping communities keep every community that reaches 1/noOfCommunities") {
    val g = GraphFrame(Seq("x", "m", "y").toDF("id"), Seq(("x", "m"), ("m", "y")).toDF("src", "dst"))
    val cd = new graphCommunityDetection(sc, workDir("oc"), 2)
    def components(n: Int) = {
      // Columns component1 to componentN hold gx_id values of the vertices whose community was
      // kept, and null where fewer were kept.
      val v = cd.runOverlappingCommunityDet(g, 1, n).vertices
      val gx = v.select("id", "gx_id").as[(String, Long)].collect().toMap
      val comps = v.collect().map(r => r.getAs[String]("id") -> (1 to n).map(i => r.getAs[java.lang.Long](s"component$i")).filter(_ != null).map(_.toLong).toSet).toMap
      (gx, comps)
    }
    // m hears x and y with half the weight each: both reach 1/2, only one can reach 1
    val (gx, two) = components(2)
    // x and y each hear only m, so each keeps m's gx_id alone.
    assert(two == Map("m" -> Set(gx("x"), gx("y")), "x" -> Set(gx("m")), "y" -> Set(gx("m"))))
    val (_, one) = components(1)
    // With a single slot, m's two equal candidates are a tie, so either one is accepted.
    assert(one("m").size == 1 && Set(gx("x"), gx("y")).contains(one("m").head))
  }

  test("random walks have the asked count and length, start where asked and follow graph edges") {
    val g = GraphFrame(labelled.vertices.select("id"), labelled.edges)
    // Both directions are allowed, since a walk may cross an edge against its direction.
    val edges = labelled.edges.select("src", "dst").as[(String, String)].collect().flatMap { case (s, d) => Seq((s, d), (d, s)) }.toSet
    val n2v = new graphNode2Vec(sc)
    // each walk as its list of original ids, in order
    def walksOf(lookup: DataFrame, walks: DataFrame) = {
      val id = lookup.as[(Long, String)].collect().toMap
      // One walk is the rows sharing a UniqueID, ordered by pos; walk_id holds the Long node id as
      // a string, mapped back through the lookup.
      walks.select("UniqueID", "pos", "walk_id").as[(Long, Int, String)].collect().groupBy(_._1).values
        .map(_.sortBy(_._2).map(w => id(w._3.toLong)).toList).toList
    }
    val (lookup, walks) = n2v.runRandomWalk(g, numPartition = 2, walkLength = 4, numWalks = 3)
    val all = walksOf(lookup, walks)
    // 5 vertices times 3 walks gives 15. All reach length 4 because, taken both ways, no vertex is
    // a dead end.
    assert(all.size == 15 && all.forall(_.size == 4))
    assert(all.map(_.head).groupBy(identity).mapValues(_.size).toMap == Seq("a", "b", "c", "d", "e").map(_ -> 3).toMap)
    assert(all.forall(w => w.zip(w.tail).forall(edges.contains)))
    // The column order is part of what callers get, so it is checked exactly.
    assert(walks.columns.toSeq == Seq("UniqueID", "start", "pos", "walk_id", "edge", "posNodeEdge"))

    // smVertIn limits the start vertices to a, giving numWalks = 3 walks, all starting at a.
    val (lookupA, walksA) = n2v.runRandomWalk(g, numPartition = 2, walkLength = 4, numWalks = 3, smVertIn = Some(Seq("a").toDF("id")))
    val fromA = walksOf(lookupA, walksA)
    assert(fromA.size == 3 && fromA.forall(w => w.head == "a" && w.size == 4))

    // a has three distinct neighbours over the cap of 2, b on both edge directions: the cap keeps b and c once each
    val capped = GraphFrame(Seq("a", "b", "c", "d").toDF("id"),
      Seq(("a", "b", 5.0), ("b", "a", 5.0), ("a", "c", 2.0), ("a", "d", 1.0)).toDF("src", "dst", "weight"))
    // Despite the degree cap, each of the four vertices still starts its one walk.
    val (lookupC, walksC) = n2v.runRandomWalk(capped, nMaxDegree = 2, numPartition = 2, walkLength = 3, numWalks = 1)
    assert(walksOf(lookupC, walksC).map(_.head).sorted == Seq("a", "b", "c", "d"))
  }

  /**
   * 12 rows: amount has 12 distinct values, parity 2, c 3, d 4, e 2 and f 3.
   */
  lazy val table = (1 to 12).map(i => (s"r$i", i * 1.5, if (i % 2 == 0) "even" else "odd", s"c${i % 3}", s"d${i % 4}", s"e${i % 2}", s"f${i % 3}"))
    .toDF("id", "amount", "parity", "c", "d", "e", "f")

  test("walkRNN buckets columns with many distinct values by k-means and gives each column its own word ids") {
    val w = new graphWalkRNN().processDFForWalkRNN(table, maxDistinct = 5, numKMeans = 3)
    // Each of the 3 clusters is used by some row.
    assert(w.select("prediction_amount").as[Int].collect().toSet == Set(0, 1, 2))
    val wordCols = Seq("prediction_amount", "parity", "c", "d", "e", "f").map(_ + "_word")
    val ids = wordCols.map(c => w.select(c).as[Int].collect().toSet)
    // The union equals the sum of the per-column sizes (3+2+3+4+2+3 = 17), so no word id is shared
    // between columns.
    assert(ids.flatten.toSet.size == ids.map(_.size).sum)
    // The words string has one space-separated token per word column, 6 in all.
    assert(w.select("words").as[String].collect().forall(_.split(" ").length == wordCols.size))
    // a decimal column is numeric too
    val decimals = table.withColumn("amount", $"amount".cast("decimal(10,2)"))
    assert(new graphWalkRNN().processDFForWalkRNN(decimals, maxDistinct = 5, numKMeans = 3).columns.contains("prediction_amount"))
  }

  test("walkRNN indexes columns with few distinct values directly, without k-means") {
    // 12 distinct amounts is within 20, so no column is bucketed and the default k-means count
    // never applies.
    val w = new graphWalkRNN().processDFForWalkRNN(table, maxDistinct = 20)
    assert(!w.columns.exists(_.startsWith("prediction")))
    assert(w.select("amount_word").distinct().count() == 12)
  }
}

package com.github.evmenia.kgapi.graphUtilities.util

import com.github.evmenia.kgapi.graphUtilities.transformation.graphTransform.graphTransformer
import org.apache.spark.graphframes.graphx.{Graph => Graphx}
import org.apache.spark.sql.{Column, DataFrame, Row, SparkSession}
import org.apache.spark.sql.functions
import org.apache.spark.sql.functions.{abs, col, hash, lit, max}
import org.apache.spark.sql.types._
import org.graphframes.GraphFrame
import shapeless.TypeCase

import scala.util.Try



object graphHlp extends Serializable {
  /**
   * TypeCase checks element types at runtime, so list patterns still work despite erasure.
   */
  protected val graphPartList: TypeCase[List[graphPart]] = TypeCase[List[graphPart]]
  protected val graphObjectList: TypeCase[List[graphObject]] = TypeCase[List[graphObject]]

  //Checks whether the input string is a plain numeric value; the UDFs below wrap it for use on dataframes
  protected val isNumeric: String => Boolean = _.matches("^-?((\\d+(\\.\\d*)?)|(\\.\\d+))$")
  /**
   * Matches "-1", "1.", ".5" and "1.5" but not "+1", "1e5" or padded text. Null or empty input
   * gives None, a SQL null, which min and max aggregates skip.
   */
  val isNumeric_UDF = {
    val isNumeric_null = (x: String) => if ((x != null)&(x != "")) Some(if ( isNumeric(x) ) 1 else 0) else None
    functions.udf(isNumeric_null)
  }

  val isDecimal_UDF = {
    // A value counts as decimal when it is numeric and contains a dot, so "1." is decimal and "-3"
    // is not.
    val isDecimal = (x: String) => isNumeric(x) && x.contains(".")
    val isDecimal_null = (x: String) => if ((x != null)&(x != "")) Some(if ( isDecimal(x) ) 1 else 0) else None
    functions.udf(isDecimal_null)
  }

  val isUpper_UDF = {
    // Gives None when the text has no ASCII letters, else 1 when no character is lowercase: "AB1"
    // is 1, "Ab" is 0, "123" is None.
    val isUpper_null = (x: String) => {val f = (t:String) => {if(t.exists(_.isLower)) 0 else 1}
      if ((x != null)&(x != "")) {
        if(x.replaceAll("[^a-zA-Z]", "") == "") None else Some(f(x))
      }
      else None
    }
    functions.udf(isUpper_null)
  }

  val isLower_UDF = {
    // Mirror of isUpper: "ab1" is 1, "aB" is 0, and text with no letters is None.
    val isLower_null = (x: String) => {val f = (t:String) => {if(t.exists(_.isUpper)) 0 else 1}
      if ((x != null)&(x != "")) {
        if(x.replaceAll("[^a-zA-Z]", "") == "") None else Some(f(x))
      }
      else None
    }
    functions.udf(isLower_null)
  }

  def transform(inDF:DataFrame, cols:Map[String,Column]):DataFrame = {
    // Output columns follow sorted key order, not map order: keys b, a give columns a, b.
    val ks = cols.keys.toList.sorted
    val values = ks.map(cols(_))
    inDF.select(values:_*).toDF(ks:_*)
  }

  def emptyDataFrame():DataFrame ={
    val spark: SparkSession = SparkSession.builder().getOrCreate()
    spark.emptyDataFrame
  }

  def emptyGraphFrame():GraphFrame = {
    val spark: SparkSession = SparkSession.builder().getOrCreate()
    import spark.implicits._
    // GraphFrame needs an id vertex column and src and dst edge columns, even when empty.
    val vertices = Seq.empty[Int].toDF("id")
    val edges = Seq.empty[(Int,Int)].toDF("src", "dst")
    GraphFrame(vertices, edges)
  }

  def loadDataFrameFromFile(FN:String):DataFrame = {
    val spark: SparkSession = SparkSession.builder().getOrCreate()
    spark.sqlContext.read.parquet(FN)
  }

  /**
   * Folds from an empty set, so an empty list gives an empty set.
   */
  def toGraphObjectSet(l: List[graphObject]):setObj[graphObject] = {l.foldLeft(new Empty[graphObject]: setObj[graphObject])((set, o) => set.incl(o))}
  def toGraphPartSet(l: List[graphPart]):setObj[graphPart] = {l.foldLeft(new Empty[graphPart]: setObj[graphPart])((set, p) => set.incl(p))}

  def toGraphObjectSet(g: graphObject):setObj[graphObject] = (new Empty[graphObject]: setObj[graphObject]).incl(g)
  def toGraphPartSet(g: graphPart):setObj[graphPart] = (new Empty[graphPart]: setObj[graphPart]).incl(g)
  def toGraphSet(l: List[Any]):setObj[_ >: graphObject <: graphPart] = {
    l match {
      // An empty list passes the first pattern; a list matching neither pattern throws MatchError.
      case graphPartList(vs) => toGraphPartSet(vs)
      case graphObjectList(vs) => toGraphObjectSet(vs)
    }
  }

  /**
   * Without includeConnectedVertices, only edges with both ends in smVertIn survive. With it,
   * every edge touching a listed vertex is kept along with both its endpoints.
   */
  def subgraph(g:GraphFrame, smVertIn:DataFrame, cacheName:String = "", numPartition:Int = 100, includeConnectedVertices:Boolean = false):GraphFrame = {
    // distinct stops repeated ids in smVertIn from multiplying vertex rows in the merge.
    val vert = smVertIn.select("id").distinct().withColumn("sample",lit(1)).cache()
    val gt = new graphTransformer(numPartition)
    val sample_vert = gt.mergeVertices(g.vertices, vert)
    val g_motif = GraphFrame(sample_vert,g.edges)
    if(!includeConnectedVertices) {
      subgraphByLabel(g_motif, "sample", cacheName, numPartition)
    }
    else {
      //This will get the triplets where the vertex was sampled
      val motifs = g_motif.find("(a)-[e]->(b)").filter("a.sample = 1 or b.sample = 1")

      //Now get unique vertices and edges
      val motif_vert = motifs.select("a.id").union(motifs.select("b.id")).distinct().cache()
      // Rejoining on id restores the original attributes and drops the sample flag. Listed
      // vertices with no edges never appear in motifs, so they are absent here.
      val motif_vert_att = g.vertices.join(motif_vert, Seq("id"))
      val motif_edge = motifs.select("e.src", "e.dst").distinct().cache()
      // Joining on distinct pairs keeps every original edge of a pair once, including parallel
      // edges.
      val motif_edge_att = g.edges.join(motif_edge, Seq("src", "dst"))
      if(cacheName.length>0)
        GraphFrame(DFWrap(cacheName + "_vert", motif_vert_att).repartition(numPartition).persist.df, DFWrap(cacheName + "_edge", motif_edge_att).repartition(numPartition).df)
      else GraphFrame(motif_vert_att, motif_edge_att)
    }
  }

  def subgraphByLabel(g:GraphFrame, columnSubgraph:String, cacheName:String = "", numPartition:Int = 100):GraphFrame = {
    // Casting to string keeps any non-null label with text, so 0 and "0" stay while null and ""
    // are dropped.
    val smVert = g.vertices.filter(functions.length(col(columnSubgraph).cast(StringType)) > 0)

    // An edge survives only when both endpoints carry the same non-empty label value.
    val smEdge = g.triplets.filter(functions.length(col("src."+columnSubgraph).cast(StringType)) > 0 && col("src."+columnSubgraph)===col("dst."+columnSubgraph)).select("edge.*")
    if(cacheName.length>0)
      // Vertex data goes through save and loadFromFile, while edges are only repartitioned.
      GraphFrame(DFWrap(cacheName+"_vert",smVert).repartition(numPartition).save.loadFromFile.df, DFWrap(cacheName+"_edge",smEdge).repartition(numPartition).df)
    else GraphFrame(smVert, smEdge)
  }
  //Helper function for turning input lists of names, name,col pairs or name,field name pairs into graphAttributes
  def getAttributes[T](inLst:List[T]):List[graphAttribute] = {
    // A String gives a name-only attribute, and pairs give a name plus a column or field name. Any
    // other element throws.
    inLst.map {
      case e:String => new graphAttribute(e)
      case (a:String,b:Column) => new graphAttribute(a,b)
      case (a:String,b:String) => new graphAttribute(a,b)
      case _ => throw(new Exception("Invalid input type for graphAttribute constructor."))
    }
  }
  def getAttributes_merge[T](inLst:List[T]):List[graphAttribute] = {
    val lstAtt = inLst.map {
      case e:String => new graphAttribute(e)
      case (a:String,b:Column) => new graphAttribute(a,b)
      case (a:String,b:String) => new graphAttribute(a,b)
      case _ => throw(new Exception("Invalid input type for graphAttribute constructor."))
    }
    // A later attribute with the same name replaces an earlier one in the merged map.
    val mergedGM = new graphMapMapping(lstAtt.foldLeft(Map.empty[String,graphMapping]){ //Note here using graphAttribute.name instead of its attributes map to merge
      case (m,att) => m ++ Map(att.name -> att.inputDFFieldMapping)
    })
    // The whole input collapses into one attribute named "attributes".
    List(new graphAttribute("attributes",mergedGM))
  }
  //Loads and infers schema by default, can also use to rename all fields of a file if header=true
  def loadCSVFile(sourcePath:String, header:Boolean = false, newNames:Seq[String] = Seq()):DataFrame = {
    val spark: SparkSession = SparkSession.builder().getOrCreate()
    // inferSchema costs an extra pass over the file. Without a header, Spark names the columns
    // _c0, _c1 and so on.
    var sourceDF = spark.
      read.
      format("csv").
      option("header", header).
      option("inferSchema", true).
      csv(sourcePath)
    // newNames must hold exactly one name per column, or toDF throws.
    if(newNames.length>0) sourceDF=sourceDF.toDF(newNames:_*)
    sourceDF
  }

  protected def mergeMap[A, B](ms: List[Map[A, B]])(f: (B, B) => B): Map[A, B] =
    (Map[A, B]() /: (for (m <- ms; kv <- m) yield kv)) { (a, kv) =>
      a + (if (a.contains(kv._1)) kv._1 -> f(a(kv._1), kv._2) else kv)
    }

  def randomVertexCut(edgesDF: DataFrame, numPartition:Int=200):DataFrame = {
    // The same src and dst always hash to the same v_cut, so duplicate edges share a partition.
    edgesDF.withColumn("v_cut",abs(hash(col("src"), (col("dst"))))%numPartition).repartition(numPartition, col("v_cut"))
  }

  def fromGraphX(gx:Graphx[Row,Row],vertSchema:StructType,edgeSchema:StructType):GraphFrame = {
    //convert graph back to dataframe
    val spark: SparkSession = SparkSession.builder().getOrCreate()
    // The GraphX vertex id is discarded, so each Row must carry its own id field matching
    // vertSchema.
    val rows = gx.vertices.map { case (_, v) => v }
    val vv = spark.createDataFrame(rows, vertSchema)
    // Edge Rows must likewise already carry src and dst as laid out in edgeSchema.
    val edgerows = gx.edges.map(e => e.attr)
    val ee = spark.createDataFrame(edgerows, edgeSchema)
    GraphFrame(vv,ee)
  }

  //\\//\\//\\// Testing exploratory
  //Numeric columns, both numeric fields and string fields that contain numeric values, are returned.
  //String fields which contain numeric values are cast as Long, unless they contain decimals in which case
  //they are returned as FloatType.
  def getNumericColumns(df:DataFrame):Iterable[Column] = {
    val numericFields = df.schema.fields
      // Every precision and scale is its own DecimalType, so decimals are matched by class.
      .filter(x => List(DoubleType, FloatType, IntegerType, LongType, ShortType).contains(x.dataType) || x.dataType.isInstanceOf[DecimalType]).map(sf => sf.name)
    // Each string column found here costs one more aggregation job in getNumericColumn.
    val numericStringColumns = findNumericStringColumns(df)
    val castAsString:Iterable[Column] = numericStringColumns.map(getNumericColumn(df, _))
    // Converted string columns come first, followed by the native numeric columns.
    castAsString ++ numericFields.map(n => col(n))
  }
  def getNumericColumn(df:DataFrame, colName:String):Column = {
    // A single value with a dot makes the whole column Float: "1" and "2.5" give FloatType. When
    // called from getNumericColumns, the column holds a numeric value, so the max is not null.
    if(df.select(isDecimal_UDF(col(colName))).toDF(colName).agg(max(colName)).first().getInt(0) == 1)
      col(colName).cast(FloatType)
    else col(colName).cast(LongType)
  }
  //Returns an estimate of the number of distinct values for the columns in df
  def getCountDistinctOfColumns(df:DataFrame):Map[String,Long] = {
    // A dataframe with no columns makes head throw.
    val countDistinctColumns = df.columns.map(name => functions.approx_count_distinct(col(name)))
    val countDistinctColNames = df.columns
    val outRow = df.
      agg(countDistinctColumns.head, countDistinctColumns.tail: _*).
      toDF(countDistinctColNames: _*).
      first() //Should only ever be one row here
    // approx_count_distinct yields a Long, so the cast holds.
    countDistinctColNames.zip(outRow.toSeq.map(_.asInstanceOf[Long])).toMap
  }
  //Finds string columns whose non-empty values are all decimal numbers
  def findDecimalStringColumns(df:DataFrame):Iterable[String] = {
    //Find which string fields in the dataframe are decimal
    val stringFields = df.schema.fields.filter(_.dataType == StringType).map(sf => sf.name)
    // With no string field there is nothing to aggregate, and head would throw on the empty list.
    if (stringFields.isEmpty) return Iterable.empty[String]
    // min is 1 only if every non-null, non-empty value is decimal. A column holding only nulls
    // gives null and is left out.
    val calc_cols1 = stringFields.map(name => functions.min(isDecimal_UDF(col(name))))
    val outRow = df.
      agg(calc_cols1.head, calc_cols1.tail: _*).
      toDF(stringFields: _*).
      first() //Should only ever be one row here
    val isDecimalColFields = stringFields.zip(outRow.toSeq).toMap
    isDecimalColFields.filter(_._2==1).map(_._1)
  }
  //Finds string columns that contain numeric values
  def findNumericStringColumns(df:DataFrame):Iterable[String] = {
    //Find which string fields in the dataframe contain numeric values
    val stringFields = df.schema.fields.filter(_.dataType == StringType).map(sf => sf.name)
    // With no string field there is nothing to aggregate, and head would throw on the empty list.
    if (stringFields.isEmpty) return Iterable.empty[String]
    // max is 1 if any value is numeric, so columns mixing text and numbers are included.
    val calc_cols1 = stringFields.map(name => functions.max(isNumeric_UDF(col(name))))
    val outRow = df.
      agg(calc_cols1.head, calc_cols1.tail: _*).
      toDF(stringFields: _*).
      first() //Should only ever be one row here
    val isNumericColFields = stringFields.zip(outRow.toSeq).toMap
    isNumericColFields.filter(_._2==1).map(_._1)
  }

  //For exploration of a dataframe, get a bunch of common stats on the columns
  def describeDF(df:DataFrame) = {
    df.printSchema()
    df.describe().show(false)

    //Now look at string columns to see min/max/avg length
    val stringFields = df.schema.fields.filter(_.dataType == StringType).map(sf => sf.name)
    // The string aggregates are skipped when there is no string column, since head on an empty
    // column list throws.
    val meanLengthColumns = stringFields.map(name => functions.mean(functions.length(col(name))))
    val minLengthColumns = stringFields.map(name => functions.min(functions.length(col(name))))
    val maxLengthColumns = stringFields.map(name => functions.max(functions.length(col(name))))
    val calc_cols = meanLengthColumns ++ minLengthColumns ++ maxLengthColumns
    if (calc_cols.nonEmpty) df.agg(calc_cols.head, calc_cols.tail: _*).show()

    /**
      * Now let's take a look at the string fields to determine if they are numeric, and if so decimals or not.
      * 1=true and 0=false, so if aggregate value is 1 then every value was numeric
      */
    val isNumericColumns = stringFields.map(name => functions.min(isNumeric_UDF(col(name))))
    val isDecimalColumns = stringFields.map(name => functions.min(isDecimal_UDF(col(name))))
    val isNumericColNames = stringFields.map(name => name + "_isNumeric")
    val isDecimalColNames = stringFields.map(name => name + "_isDecimal")
    val calc_cols1 = isNumericColumns ++ isDecimalColumns
    val calc_col_names1 = isNumericColNames ++ isDecimalColNames
    if (calc_cols1.nonEmpty) df.agg(calc_cols1.head, calc_cols1.tail: _*).toDF(calc_col_names1: _*).show()

    //Approximate distinct counts, computed for every column in a single aggregation
    val countDistinctColumns = df.columns.map(name => functions.approx_count_distinct(col(name)))
    val countDistinctColNames = df.columns.map(name => name + "_countDistinct")
    df.
      agg(countDistinctColumns.head, countDistinctColumns.tail: _*).
      toDF(countDistinctColNames: _*).
      show()

    /**
      * Columns with fewer distinct values than a threshold are candidates for categorical variables,
      * so list those columns and show their distinct values.
      */
    def getColumns(columns:Array[String], thresh:Int) = functions.udf[Seq[String], Seq[Int]](
      _.zip(columns)
        .filter(_._1 <= thresh)
        .map(_._2)
    )

    val ct_dst_df = df.
      agg(countDistinctColumns.head, countDistinctColumns.tail: _*).
      toDF(df.columns: _*)
    val columns = df.columns
    // Columns with an estimated 15 or fewer distinct values are listed, and their values are
    // shown.
    val thresh = 15
    ct_dst_df.withColumn(
      "columns few distinct",
      getColumns(columns, thresh)(functions.array(columns.map(col): _*))
    ).show(false)
    val colName = "less than " + thresh
    // Collects the qualifying column names to the driver; one distinct query then runs per name.
    val colsLowCounts = ct_dst_df.
      select(getColumns(columns, thresh)(functions.array(columns.map(col): _*))).toDF(colName).
      first().
      getSeq[String](0).toArray
    //Now print out the distinct values for each of these columns, and maybe we can see something useful
    colsLowCounts.foreach(name => df.select(name).distinct().orderBy(name).show())

    //The fields where either isLower or isUpper is 0 means that there are alpha characters in upper/lower

    //Transformations to determine if for all the text in the column, if it no alpha characters, or if it is all uppercase or lowercase
    val isUpperColumns = stringFields.map(name => functions.min(isUpper_UDF(col(name))))
    // A min of 0 means some value has a lowercase letter for isUpper, or an uppercase one for
    // isLower.
    val isLowerColumns = stringFields.map(name => functions.min(isLower_UDF(col(name))))
    val isUpperColNames = stringFields.map(name => name + "_isUpper")
    val isLowerColNames = stringFields.map(name => name + "_isLower")
    val calc_cols2 = isUpperColumns ++ isLowerColumns
    val calc_col_names2 = isUpperColNames ++ isLowerColNames
    if (calc_cols2.nonEmpty) df.agg(calc_cols2.head, calc_cols2.tail: _*).toDF(calc_col_names2: _*).
      show()
  }

  //Determines if a df has a column, even if nested
  def hasColumn(df: DataFrame, path: String) = Try(df(path)).isSuccess
}

/*
 * Turns a DataFrame's columns into integer word tokens for a walk-based sequence model. Columns
 * with few distinct values are used as they are, while numeric or numeric-string columns with many
 * distinct values are first binned by KMeans and replaced by their cluster id. Every chosen column
 * is then string-indexed, and its indices are shifted into a block of ids of its own, starting at
 * nStart. The shifted ids are joined with spaces into a "words" column, and the end of the last
 * block is stored in vocabStart.
 */
package com.github.evmenia.kgapi.graphUtilities.transformation.graphAnalytics

import com.github.evmenia.kgapi.graphUtilities.util.graphHlp
import org.apache.spark.ml.{Pipeline, PipelineStage}
import org.apache.spark.ml.clustering.KMeans
import org.apache.spark.ml.feature.{StringIndexer, VectorAssembler}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, concat_ws, max}
import org.apache.spark.sql.types.{DecimalType, DoubleType, FloatType, IntegerType, LongType, ShortType}

/**
 * vocabStart is written, not read, by processDFForWalkRNN; passing it back as nStart would start
 * the next frame's ids after this one's.
 */
class graphWalkRNN(var vocabStart: Int = 0) extends Serializable {

  protected def findCandidatesStringColsForKmeans(df: DataFrame, colsToIgnore: List[String] = List()): Array[String] = {
    val numericFields = df.schema.fields.filter{ x => {
      // Every precision and scale is its own DecimalType, so decimals are matched by class.
      List(DoubleType, FloatType, IntegerType, LongType, ShortType).contains(x.dataType) || x.dataType.isInstanceOf[DecimalType]
      }}.map { sf => sf.name }

    val numericStringColumns = graphHlp.findNumericStringColumns(df)
    val totList = numericFields ++ numericStringColumns
    totList.filter(x => !colsToIgnore.contains(x))
  }

  def processDFForWalkRNN(df: DataFrame, idCols: List[String] = List("id"), maxDistinct: Int = 100, colsToIgnore: List[String] = List(), nStart: Int = 0, numKMeans: Int = 8): DataFrame = {
    val cand = findCandidatesStringColsForKmeans(df, colsToIgnore)

    val cnt = graphHlp.getCountDistinctOfColumns(df)
    // Columns with strictly fewer than maxDistinct distinct values become tokens directly: with
    // the default 100, a column of 99 values qualifies and one of 100 does not.
    var sm_distinct = cnt.filter(t => t._2 < maxDistinct).map { t => t._1 }.toList
    sm_distinct = sm_distinct.filter(x => !colsToIgnore.contains(x))
    val cand2 = cand.filter(f => !sm_distinct.contains(f))
    val booKmeans = cand2.length > 0

    var df_encode = df
    var vocab_cols = sm_distinct
    if (booKmeans) {
      //Clusters the numeric and numeric string columns with many distinct values
      val candCols = cand2.map(c => graphHlp.getNumericColumn(df, c))
      val colsToProcess = cand2 ++ sm_distinct
      val additCol = df.columns.toList.filterNot(colsToProcess.contains).toArray[String]
      // The renaming keeps the order additCol, cand2, sm_distinct, so each numeric conversion from
      // getNumericColumn takes back its original column name.
      val df2 = df.select(additCol.map(col) ++ candCols ++ sm_distinct.map(x => col(x)): _*).toDF(additCol ++ colsToProcess: _*)
      for (colName <- cand2) {
        val assembler = new VectorAssembler().
          setInputCols(Array(colName)).
          setOutputCol("feature_" + colName)

        val tmpCols = idCols ++ List(colName)
        var dftmp = df2.select(tmpCols.head, tmpCols.tail: _*)
        // Rows with a null id or value are left out of the fit and, after the left outer join
        // below, get a null prediction.
        dftmp = dftmp.na.drop() // drops rows with null values
        val featureDf = assembler.transform(dftmp)

        val kmeans = new KMeans().setK(numKMeans).setSeed(1L).setFeaturesCol("feature_" + colName).setPredictionCol("prediction_" + colName)
        val kmeansModel = kmeans.fit(featureDf)
        val dftmp2 = kmeansModel.transform(featureDf)

        val centers = kmeansModel.clusterCenters
        centers.foreach(println)
        val strPred = "prediction_" + colName
        vocab_cols = strPred :: vocab_cols
        // The join assumes idCols identify rows; duplicate ids multiply rows.
        df_encode = df_encode.join(dftmp2.drop(colName), idCols, "left_outer")
      }
    }

    val index_transformers: Array[PipelineStage] = vocab_cols.toArray.map(cname => new StringIndexer()
      .setInputCol(cname)
      .setOutputCol(s"${cname}_index").setHandleInvalid("keep")
    )

    val index_pipeline = new Pipeline().setStages(index_transformers)

    val index_model = index_pipeline.fit(df_encode)
    val df_indexed = index_model.transform(df_encode)
    val index_cols = vocab_cols.map(name => s"${name}_index")

    val calc_cols = index_cols.map(name => max(col(name)))
    val outRow = df_indexed
      .agg(calc_cols.head, calc_cols.tail: _*)
      .toDF(index_cols: _*)
      .first()

    // StringIndexer outputs Doubles, so each max is a Double. An empty frame gives null here and
    // the match throws. The row holds the maxes in index_cols order, the order runningTotal is zipped in.
    val vals = outRow.toSeq.map { case vocab: Double => vocab.toInt }
    // Example: nStart 0 and maxes 3 and 5 give totals 0, 4, 10, so the first column's words are 0
    // to 3 and the second's are 4 to 9; the zip below drops the trailing 10.
    val runningTotal = vals.scanLeft(nStart) { case (a, b) => a + b + 1 }
    val runningTotalMap = index_cols.zip(runningTotal).toMap
    val adjustedCols = runningTotalMap.map { case (k, v) => (col(k).cast(IntegerType) + v).as(k.replace("index", "word")) }

    runningTotalMap.foreach { case (k, v) => {
      println(s"key:$k value:$v")
    }
    }
    // The vocabulary ends where the last column's block ends, the next free id.
    vocabStart = runningTotal.last

    val wordCols = runningTotalMap.keys.map(k => col(k.replace("index", "word")))
    // concat_ws skips null word values rather than writing them.
    df_indexed.select(df_indexed.columns.map(col) ++ adjustedCols: _*)
      .withColumn("words", concat_ws(" ", wordCols.toSeq: _*))
  }
}

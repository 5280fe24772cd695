/*
 * Checks the graphHlp profiling helpers on a three-row CSV and on the same columns cast to string.
 * The "n/a" in score makes that column load as text, while age and height load as numbers. csv is
 * lazy, so its file is written once on first use.
 */
package com.github.evmenia.kgapi.graphUtilities

import com.github.evmenia.kgapi.graphUtilities.util.graphHlp
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.types.{FloatType, LongType}

class graphHlpTest extends sparkTest {
  import spark.implicits._

  lazy val csv = {
    val fn = workDir("csv") + "people.csv"
    writeLines(fn, "name,age,height,score,code", "ann,31,1.62,7,A1", "bob,45,1.80,n/a,B2", "cid,27,1.75,9,A1")
    graphHlp.loadCSVFile(fn, header = true)
  }

  test("profiling a CSV file: numeric columns, numeric string columns and distinct counts") {
    graphHlp.describeDF(csv)
    // Numeric columns come back as Column expressions; score's integer text is cast to BIGINT,
    // while age and height are used as they are.
    assert(graphHlp.getNumericColumns(csv).map(_.toString).toSet == Set("CAST(score AS BIGINT)", "age", "height"))
    assert(graphHlp.findNumericStringColumns(csv).toSet == Set("score"))
    // height loads as a number, not text, so no string column holds decimals.
    assert(graphHlp.findDecimalStringColumns(csv).isEmpty)
    assert(graphHlp.getCountDistinctOfColumns(csv) == Map("name" -> 3L, "age" -> 3L, "height" -> 3L, "score" -> 3L, "code" -> 2L))
    // a table with no string column
    val numbers = csv.select("age", "height")
    graphHlp.describeDF(numbers)
    assert(graphHlp.getNumericColumns(numbers).map(_.toString).toSet == Set("age", "height"))
    assert(graphHlp.findDecimalStringColumns(numbers).isEmpty)
  }

  test("string columns: decimals become Float, integers Long, text stays out") {
    val asText = csv.select(csv.columns.map(c => col(c).cast("string")): _*)
    assert(graphHlp.findDecimalStringColumns(asText).toSet == Set("height"))
    assert(graphHlp.findNumericStringColumns(asText).toSet == Set("age", "height", "score"))
    // Decimal text is cast to Float and integer text to Long.
    assert(asText.select(graphHlp.getNumericColumn(asText, "height")).schema.head.dataType == FloatType)
    assert(asText.select(graphHlp.getNumericColumn(asText, "age")).schema.head.dataType == LongType)
  }
}

package com.github.evmenia.kgapi.graphUtilities

import java.io.File

import org.apache.commons.io.FileUtils
import org.apache.spark.sql.SparkSession
import org.scalatest.funsuite.AnyFunSuite

/**
 * One local SparkSession shared by all suites; each test writes in its own folder under target/.
 */
trait sparkTest extends AnyFunSuite {
  lazy val spark: SparkSession = {
    val s = SparkSession.builder.master("local[2]").config("spark.sql.shuffle.partitions", "4").getOrCreate()
    s.sparkContext.setLogLevel("ERROR")
    s
  }
  lazy val sc = spark.sparkContext

  // an emptied folder, with the trailing slash the classes expect of basePath
  def workDir(name: String): String = {
    val dir = new File("target/test-work/" + name).getAbsoluteFile
    FileUtils.deleteDirectory(dir)
    dir.mkdirs()
    dir.getPath + "/"
  }

  def writeLines(path: String, lines: String*): Unit = FileUtils.writeStringToFile(new File(path), lines.mkString("\n"), "UTF-8")
}

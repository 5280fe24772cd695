/*
 * Leaf of the id-ordered tree set. Lookups answer false or empty, union and filtering hand back
 * the other set or the accumulator unchanged, and inserting creates a one-node tree.
 */
package com.github.evmenia.kgapi.graphUtilities.util

import scala.reflect.ClassTag
import org.apache.spark.sql._

case class Empty[B <: setItem : ClassTag]() extends setObj[B] {
  def ctag = implicitly[ClassTag[B]]
  /**
   * Both children of the new node start as fresh empty leaves.
   */
  override def incl(elem: B) = new NonEmpty(elem, new Empty, new Empty)
  override def filterAcc(p: B => Boolean, acc: setObj[B]): setObj[B] = acc
  override def union(that: setObj[B]): setObj[B] = that
  override def contains(grObj: B) = false
  override def foreach(f: B => Unit) = ()
  def empty = true
  def cols:Map[String, Column] = Map()
  def colAcc(acc:Map[String, Column]):Map[String, Column] = acc
  def dfAcc(inDF:DataFrame, acc: List[DataFrame]): List[DataFrame] = acc
  def toDF(inDF:DataFrame):DataFrame = {
    graphHlp.emptyDataFrame
  }
}

package com.github.evmenia.kgapi.graphUtilities.util

import org.apache.spark.sql._

/**
  * A set of items of type B extending setItem, stored as a binary tree ordered by item id.
  * A {{{setObj[B <: setItem]}}} can be of type {{{NonEmpty[B]}}} or {{{Empty[B]}}}
  * @tparam B The type of the items in the set
  */
trait setObj[B <: setItem] {
  /**
    * Inserts an item and returns a new set. This is not a mutable object!!!
    * @param elem The new element. It must be of type B, that extends setItem
    * @return A new set setObj[B] with the new item inserted
    */
  def incl(elem: B): setObj[B]

  /**
    * Checks if an item of type B is in this set or not
    * @param x The item to be found
    * @return True if the item is in the set, false otherwise
    */
  def contains(x: B): Boolean

  /**
    * Applies the function f to all elements in the set
    * @param f the function to apply
    */
  def foreach(f: B => Unit): Unit

  /**
    * The dataframe resulting from applying the mappings (expected as columns) on the inDF
    * @param inDF input dataframe
    * @return a dataframe with the result of the set
    */
  def toDF(inDF:DataFrame):DataFrame

  /**
    * Helper function to accumulate the dataframe columns of all elements in the set
    * @param acc an accumulator variable
    * @return the accumulated map of column names to columns of all the elements in the set
    */
  def colAcc(acc:Map[String, Column]):Map[String, Column]

  /**
   * For part sets, every element's columns merged into one map. For object sets, only the root
   * element's columns, since all elements share the same names.
   */
  def cols:Map[String, Column]

  /**
    * Accumulates the elements that satisfy the predicate
    * @param p the predicate
    * @param acc an accumulator set
    * @return the accumulator with the matching elements included
    */
  def filterAcc(p: B => Boolean, acc: setObj[B]): setObj[B]

  /**
    * Creates the union of the current set with that.
    * @param that The other set to make the union with
    * @return The set resulted
    */
  def union(that: setObj[B]):setObj[B]

  /**
    * Helper function to accumulate the dataframes of all elements in the set
    * @param inDF
    * @param acc an accumulator variable
    * @return a list of dataframes accumulated from applying the element.toDF() method on each element
    *         Remark: this function is used by the toDF() function
    */
  def dfAcc(inDF: DataFrame, acc: List[DataFrame]): List[DataFrame]
}

/*
 * Inner node of an immutable binary search tree keyed by each item's id string, compared
 * lexicographically. Insert, lookup and union rebuild or walk the tree by id. toDF and cols branch
 * on whether the ClassTag names a graphPart or a graphObject: a part set merges all its columns
 * into one transform, while an object set builds one DataFrame per object and unions them.
 */
package com.github.evmenia.kgapi.graphUtilities.util

import scala.reflect.ClassTag
import org.apache.spark.sql._

case class NonEmpty[B <: setItem : ClassTag](elem: B, left: setObj[B], right: setObj[B]) extends setObj[B] {
  def ctag = implicitly[ClassTag[B]]

  def toDF(inDF: DataFrame): DataFrame = {
    // Only the two tag kinds are matched; any other ClassTag string raises a MatchError.
    setItemType().processctag(ctag.toString) match {
      case "graphPart" =>
        return graphHlp.transform(inDF, cols)
      case "graphObject" => {
        val cdf:List[DataFrame] = dfAcc(inDF, Nil)
        // reduce needs at least one frame, which this node supplies. DataFrame union matches
        // columns by position, not by name.
        return cdf.reduce(_ union _)
      }
    }
  }

  override def incl(x: B): setObj[B] = {
    def insert(y:B): setObj[B] = {
      // Equal ids leave the tree unchanged, so a duplicate keeps the element already stored.
      // Example: inserting id ATTage under a node ATTname goes left, because ATTage sorts before
      // ATTname.
      if (y.id < elem.id)
        new NonEmpty(elem, left incl y, right)
      else if (elem.id < y.id)
        new NonEmpty(elem, left, right incl y)
      else this
    }
    if (setItemType().processctag(ctag.toString) == setItemType().graphObject){
      // The two column-name sets must be equal. For example, {id, typ, name} against {id, typ}
      // intersects to size 2, which is not 3, so it throws.
      val intersect = (x.graphDFColNames intersect elem.graphDFColNames)
      if (intersect.size != x.graphDFColNames.size ||
        intersect.size != elem.graphDFColNames.size)
        throw new Exception("The graph objects must have the same output column names."+x.graphDFColNames.toString + " vs "+elem.graphDFColNames.toString)
      insert(x)
    } else if (setItemType().processctag(ctag.toString) == setItemType().graphPart) {
      insert(x)
    } else throw new Exception("here in incl no match "+ctag.toString()+" name:"+elem.id)

  }

  override def filterAcc(p: B => Boolean, acc: setObj[B]): setObj[B] = if (p(elem))
    // Tests this element first, then folds the right subtree and then the left; each match is
    // added to acc with incl.
    left filterAcc (p, right filterAcc (p, acc.incl(elem)))
  else
    left filterAcc (p, right filterAcc (p, acc))

  def dfAcc(inDF: DataFrame, acc: List[DataFrame]): List[DataFrame] = {
    // Prepends this element's frame, then folds in the right subtree and then the left, so the
    // list order follows the tree shape.
    left.dfAcc(inDF, right.dfAcc(inDF, elem.toDF(inDF) :: acc))
  }

  def colAcc(acc:Map[String, Column]):Map[String, Column] = {
    // On a duplicate key the later merge wins, so left-subtree columns override right-subtree
    // ones, which override this element's, which override acc.
    left.colAcc {right.colAcc {acc ++ elem.cols}}
  }

  def cols:Map[String, Column] = {
    setItemType().processctag(ctag.toString) match {
      case "graphPart" =>
        return colAcc(Map())
      case "graphObject" =>
        // For an object set, only the root element's columns are returned.
        return elem.cols
    }
  }

  override def union(that: setObj[B]) = {
    (left union (right union that)) incl elem
  }

  def empty: Boolean = {
    false
  }

  override def contains(x: B): Boolean = {
    // Membership is decided by id alone, not by the other fields.
    if (x.id < elem.id) left contains x
    else if (elem.id < x.id) right contains x
    else true
  }

  override def foreach(f: B => Unit): Unit = {
    // Visits in preorder: this element, then the left subtree, then the right.
    f(elem)
    left foreach f
    right foreach f
  }

}

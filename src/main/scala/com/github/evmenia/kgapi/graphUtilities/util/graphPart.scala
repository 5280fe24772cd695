/*
 * One named piece of a graph row: its mapping says where the value comes from, and its subclass
 * decides the output column name. id joins a type tag and the name to order parts inside sets.
 * cols turns the mapping into a name-to-Column map with values cast to string, and toDF applies
 * that map to an input frame.
 */
package com.github.evmenia.kgapi.graphUtilities.util

import org.apache.spark.sql._
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types._

case class graphPart(name:String="",
                     inputDFFieldMapping:graphMapping=graphNoMapping()
                    ) extends setItem {
  def this(name:String, inputDFFieldName:String) {
    this(name, graphDBMapping(inputDFFieldName))
  }
  def this(name:String, inputDFFieldColumn:Column) {
    this(name, graphColumnMapping(inputDFFieldColumn))
  }

  /**
   * Example: an attribute named age gives ATTage, and a vertex id named VertexId gives idVertexId.
   */
  def id:String = {
    typ+name
  }
  def typ:String = {
    this match {
      case x if this.isInstanceOf[graphAttribute] =>
        "ATT"
      case _ => graphDFFieldName
    }
  }
  def graphDFFieldName:String = {
    this match {
      case a if a.isInstanceOf[graphAttribute] =>
        this.name
      case a if a.isInstanceOf[graphVertexID] =>
        "id"
      case a if a.isInstanceOf[graphType] =>
        "typ"
      case sid if sid.isInstanceOf[graphEdgeSrcID] =>
        "src"
      case did if did.isInstanceOf[graphEdgeDstID] =>
        "dst"
      case eid if eid.isInstanceOf[graphEdgeIds] =>
        "src,dst"
      case _ => "graphPart"
    }
  }

  /**
   * Every branch casts to string, so all output columns share one type. graphNoMapping and
   * unmatched mappings read the column named by the key itself.
   */
  def _colFromMap(key:String, mp:graphMapping):Map[String,Column] = {
    mp match {
      case db:graphDBMapping => Map(key -> column(db.srcDBField).cast(StringType))
      case lt:graphLiteralMapping[_] => Map(key -> lit(lt.value).cast(StringType))
      case nn:graphNoMapping => Map(key -> column(key).cast(StringType))
      case cl:graphColumnMapping => Map(key -> cl.col.cast(StringType))
      case gm:graphMapMapping => Map(key -> _mapToCol(gm.grmap))
      case _ => Map(key -> column(key).cast(StringType))
    }
  }
  // Builds a map column of alternating key literals and their string-cast values
  def _mapToCol(gm:Map[String,graphMapping]):Column = {
    // Values are cast to string so that the resulting map column has a single value type.
    val mapkvCols:Map[String, Column] = gm.foldLeft(Map.empty[String, Column])((acc, kv) => {
      val key = kv._1
      val mpng = kv._2
      acc ++ Map(key -> _getCol(key, mpng).cast(StringType))
    })
    val tmp:Seq[Column] = mapkvCols.toSeq.flatMap(x => List(lit(x._1), x._2))
    map(tmp: _*)
  }
  def _getCol(key:String, mp:graphMapping):Column = {
    mp match {
      case db:graphDBMapping => column(db.srcDBField)
      case lt:graphLiteralMapping[_] => lit(lt.value)
      case nn:graphNoMapping => column(key)
      case cl:graphColumnMapping => cl.col
      case _ => column(key)
    }
  }

  def cols:Map[String,Column] = {
    this match {
      case eids if eids.isInstanceOf[graphEdgeIds] =>
        // Edge ids yield two columns. For example, graphEdgeIds("a","b") selects column a as src
        // and column b as dst.
        _colFromMap("src", eids.asInstanceOf[graphEdgeIds].srcMapping)++_colFromMap("dst", eids.asInstanceOf[graphEdgeIds].dstMapping)
      case _ =>
        _colFromMap(graphDFFieldName, inputDFFieldMapping)
    }

  }
  def graphDFColNames:Set[String] = {
    // These are the names NonEmpty.incl compares across graph objects.
    this.cols.keySet
  }
  def toDF(inDF:DataFrame):DataFrame={
    graphHlp.transform(inDF, this.cols)
  }
  def union(that: graphPart):setObj[graphPart] = {
    graphHlp.toGraphPartSet(this) union graphHlp.toGraphPartSet(that)
  }

}

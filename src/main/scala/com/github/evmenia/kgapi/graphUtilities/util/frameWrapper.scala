/*
 * Base for named wrappers that hold either a DataFrame or a GraphFrame, with storage paths derived
 * from the name: the name itself for a frame, and the name plus _v and _e for a graph's vertices
 * and edges. Each operation matches on the concrete wrapper type. persist runs the steps in the
 * order they need: write Parquet, copy each written path's parent-directory permission onto it
 * through HDFS, then read the data back.
 */
package com.github.evmenia.kgapi.graphUtilities.util

import org.apache.spark.sql._

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.hadoop.fs.FileSystem
import java.net.URI

import org.graphframes._

abstract class frameWrapper() {
  /**
   * Defaults that the subclass constructor overrides; the field it does not use stays an empty
   * frame or graph.
   */
  val df:DataFrame = graphHlp.emptyDataFrame
  val gf:GraphFrame = graphHlp.emptyGraphFrame
  def name:String
  def name_= (newName:String):Unit
  def DF_FN:String = name
  def vertexDF_FN:String = name+"_v"
  def edgeDF_FN:String = name+"_e"
  def repartition(numPartition:Int) = {
    def _repartition_gf(f:frameWrapper):frameWrapper = {
      // A count that is not positive keeps the graph as it is. For example, 0 or -1 returns f.gf
      // unchanged, while 8 repartitions the vertices and the edges into 8 partitions each.
      new GFWrap(f.name, numPartition match {
        case x if x > 0 => GraphFrame(f.gf.vertices.repartition(numPartition), f.gf.edges.repartition(numPartition))
        case _ => f.gf
      })
    }
    def _repartition_df(f:frameWrapper):frameWrapper = {
      new DFWrap(f.name, numPartition match {
        case x if x > 0 => f.df.repartition(numPartition)
        case _ => f.df
      })
    }
    this match {
      // Only DFWrap and GFWrap are matched; any other subclass raises a MatchError.
      case d if d.isInstanceOf[DFWrap] => _repartition_df(d)
      case g if g.isInstanceOf[GFWrap] => _repartition_gf(g)
    }
  }

  def loadFromFile():frameWrapper= {
    def _getDF():frameWrapper = {
      // Reads from the same path that save writes to.
      new DFWrap(name,graphHlp.loadDataFrameFromFile(DF_FN))
    }
    def _getGF():frameWrapper = {
      new GFWrap(name,
        GraphFrame(
          graphHlp.loadDataFrameFromFile(vertexDF_FN),
          graphHlp.loadDataFrameFromFile(edgeDF_FN)
        ))

    }
    this match {
      case d if d.isInstanceOf[DFWrap] => _getDF()
      case g if g.isInstanceOf[GFWrap] => _getGF()
    }
  }
  def save():frameWrapper = {
    def _saveDF():frameWrapper = {
      // Overwrite mode replaces any data already at the path.
      this.df.write.mode(SaveMode.Overwrite)
        .parquet(DF_FN)
      this
    }
    def _saveGF():frameWrapper = {
      this.gf.vertices.write.mode(SaveMode.Overwrite)
        .parquet(vertexDF_FN)
      this.gf.edges.write.mode(SaveMode.Overwrite)
        .parquet(edgeDF_FN)
      this
    }
    this match {
      case d if d.isInstanceOf[DFWrap] => _saveDF()
      case g if g.isInstanceOf[GFWrap] => _saveGF()
    }
  }

  def inheritPermissionFromParent():frameWrapper = {
    (this match {
      case d if d.isInstanceOf[DFWrap] => Seq(DF_FN)
      case g if g.isInstanceOf[GFWrap] => Seq(vertexDF_FN, edgeDF_FN)
    }).foreach(fn => try{
      def _getFS():(URI, FileSystem) = {
        try {
          val uri = new URI("hdfs://" + fn)
          val fileSystem = FileSystem.get(uri, new Configuration())
          return (uri, fileSystem)
        }
        catch {
          case _ =>
            println("path not found")
            val uri = new URI("hdfs:/" + fn)
            val fileSystem = FileSystem.get(uri, new Configuration())
            println("alternate uri found")
            return (uri, fileSystem)
        }
      }
      val (uri, fileSystem) = _getFS()

      val path = new Path(uri)
      val parentPath = path.getParent
      val parentPerm = fileSystem.getFileStatus(parentPath).getPermission
      // Copies the parent directory's permission onto each path that save wrote.
      fileSystem.setPermission(new Path(uri), parentPerm)

    } catch {
      case e: Throwable => println("ERROR "+ e.toString())
    })
    this
  }
  def persist():frameWrapper = {
    // Permissions can be set only after save has created the files. The reload returns a wrapper
    // that reads from the written files.
    this.save().inheritPermissionFromParent().loadFromFile()
  }
}

/*
 * Edge definition made of source and destination id mappings, a type and attributes. In the
 * auxiliary constructors the type defaults to a literal equal to the edge name. Attribute lists
 * are built through graphHlp, with merge attributes appended after the plain ones. union delegates
 * to graphObject.
 */
package com.github.evmenia.kgapi.graphUtilities.util

class graphEdge(name:String,
                override val inID:graphEdgeIds=new graphEdgeIds("EdgeIDs", graphNoMapping(),graphNoMapping()),
                  inTyp:graphType=new graphType("Type", graphNoMapping()),
                  lstAttributes:List[graphAttribute]=List.empty[graphAttribute]
                ) extends graphObject(name, inID, inTyp, lstAttributes) {
  override def union(that:graphObject):setObj[graphObject] = {
    super.union(that)
  }
  def this(name:String, srcIDFieldName:String, dstIDFieldName:String) {
    // Here the type is the edge name as a literal, not a value read from the input.
    this(name, new graphEdgeIds(srcIDFieldName, dstIDFieldName), new graphType(name))
  }
  def this(name:String, srcIDFieldName:String, dstIDFieldName:String, lstAttributes:List[Any]) {
    this(name, new graphEdgeIds(srcIDFieldName, dstIDFieldName), new graphType(name),
      graphHlp.getAttributes(lstAttributes))
  }

  def this(name:String, srcIDFieldName:String, dstIDFieldName:String, lstAttributes:List[Any], lstMergeAttributes:List[Any]) {
    this(name, new graphEdgeIds(srcIDFieldName, dstIDFieldName), new graphType(name),
      graphHlp.getAttributes(lstAttributes) ++ graphHlp.getAttributes_merge(lstMergeAttributes))
  }
}

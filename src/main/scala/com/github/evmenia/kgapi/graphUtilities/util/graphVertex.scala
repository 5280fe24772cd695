/*
 * Vertex definition built from an id field, a type and attributes. The type is either a literal
 * equal to the vertex name or read from a given input field. Attribute lists go through graphHlp,
 * with merge attributes appended after the plain ones. union delegates to graphObject.
 */
package com.github.evmenia.kgapi.graphUtilities.util

class graphVertex(name:String,
                  override val inID:graphVertexID=new graphVertexID("VertexId", graphNoMapping()),
                  inTyp:graphType=new graphType("Type", graphNoMapping()),
                  lstAttributes:List[graphAttribute]=List.empty[graphAttribute]
                 ) extends graphObject(name, inID, inTyp, lstAttributes) {
  override def union(that:graphObject):setObj[graphObject] = {
    super.union(that)
  }
  def this(name:String, vertexIDFieldName:String) {
    // Example: new graphVertex("person","pid") reads the id from column pid and writes the literal
    // person as typ.
    this(name, new graphVertexID(vertexIDFieldName), new graphType(name))
  }
  def this(name:String, vertexIDFieldName:String, vertexTypFieldName:String, lstAttributes:List[Any]) {
    // The type part is named typ and reads its value from vertexTypFieldName, so each row can
    // carry its own type.
    this(name, new graphVertexID(vertexIDFieldName), new graphType("typ", vertexTypFieldName),
      graphHlp.getAttributes(lstAttributes))
  }
  def this(name:String, vertexIDFieldName:String, vertexTypFieldName:String, lstAttributes:List[Any], lstMergeAttributes:List[Any]) {
    this(name, new graphVertexID(vertexIDFieldName), new graphType("typ", vertexTypFieldName),
      graphHlp.getAttributes(lstAttributes) ++ graphHlp.getAttributes_merge(lstMergeAttributes))
  }
  def this(name:String, vertexIDFieldName:String, lstAttributes:List[Any]) {
    this(name, new graphVertexID(vertexIDFieldName), new graphType(name),
      graphHlp.getAttributes(lstAttributes))
  }
  def this(name:String, vertexIDFieldName:String, lstAttributes:List[Any], lstMergeAttributes:List[Any]) {
    this(name, new graphVertexID(vertexIDFieldName), new graphType(name),
      graphHlp.getAttributes(lstAttributes) ++ graphHlp.getAttributes_merge(lstMergeAttributes))
  }

}

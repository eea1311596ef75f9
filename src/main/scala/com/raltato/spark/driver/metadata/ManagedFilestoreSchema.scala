/*
 * Copies a VirtualFolderSchema's schema name and path at construction and keeps the original for
 * getFilestoreSchema. Equality checks both path and name, while the hash uses only the name, so
 * equal objects hash alike. The metadata delta uses this equality to decide whether an incoming
 * schema has changed.
 */
package com.raltato.spark.driver.metadata

import com.raltato.spark.driver.VirtualFolderSchema

/**
  * Contains file store schema
  *
  * @param folderSchema File schema obtained from the interface
  */
class ManagedFilestoreSchema(val folderSchema: VirtualFolderSchema) {

  private var schemaName: String = null
  private var fileSystemPath: String = null

  schemaName = folderSchema.getSchemaName
  fileSystemPath = folderSchema.path

  def getSchemaName: String = schemaName

  def getFileSystemPath: String = fileSystemPath

  def getFilestoreSchema: VirtualFolderSchema = folderSchema

  override def equals(o: Any): Boolean = {
    if (this eq o.asInstanceOf[AnyRef]) return true
    if (!o.isInstanceOf[ManagedFilestoreSchema]) return false
    val that = o.asInstanceOf[ManagedFilestoreSchema]
    if (fileSystemPath != that.fileSystemPath) return false
    schemaName == that.schemaName
  }

  override def hashCode(): Int = schemaName.hashCode
}

/*
 * Checks detectRequiredChanges between metadata built from an earlier request and metadata from a
 * new one. The delta holds tables that were unknown before or whose definition changed, and
 * folders that were unknown or now have another path. A table with only a higher version, or a
 * folder with the same path, is left out.
 */
package com.raltato.spark.driver.metadata

import com.raltato.spark.driver.TestTables._
import com.raltato.spark.driver.{SparkFieldSchema, SparkTableSchema, VirtualFolderSchema}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ManagedDatabaseMetadataTest {

  /**
   * Builds metadata the way a SQL request does, from TestTables' request metadata.
   */
  private def metadataOf(tables: Seq[SparkTableSchema], folders: VirtualFolderSchema*): ManagedDatabaseMetadata =
    new ManagedDatabaseMetadataFactory().createManagedDatabaseMetadataForSqlRequest(requestMetadata(tables, folders: _*))

  /**
   * Only the name and path are set; the folders below differ only by path.
   */
  private def folder(name: String, path: String): VirtualFolderSchema = {
    val folder = new VirtualFolderSchema()
    folder.setSchemaName(name)
    folder.setPath(path)
    folder
  }

  @Test
  def theDeltaHoldsUnknownAndChangedTablesAndFolders(): Unit = {
    val known = metadataOf(Seq(view(1, "same", "select 1 x", version = 5), view(2, "newer", "select 1 x", version = 5),
      view(3, "changed", "select 1 x", version = 5)), folder("kept", "/p"), folder("moved", "/p"))
    val changed = view(3, "changed", "select 1 y", version = 6)
    // Besides the version bump to 6, the SQL changed and a column y was added.
    changed.addToColumns(new SparkFieldSchema("y", "int", true, 0, 0, 0))
    val request = metadataOf(Seq(view(1, "same", "select 1 x", version = 5), view(2, "newer", "select 1 x", version = 6),
      changed, view(4, "new", "select 1 x")), folder("kept", "/p"), folder("moved", "/q"), folder("new", "/r"))

    val delta = known.detectRequiredChanges(request)

    // Table 2 has a higher version but identical content, so it stays out of the delta.
    assertEquals(Set(3, 4), delta.getTables.map(_.getTableId).toSet)
    // kept has the same path, moved went from /p to /q, and new was unknown before.
    assertEquals(Set("moved", "new"), delta.getFileSchemas.map(_.getSchemaName).toSet)
  }
}

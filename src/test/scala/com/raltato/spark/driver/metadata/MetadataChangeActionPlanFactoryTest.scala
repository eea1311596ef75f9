/*
 * Checks which commands createMetadataChangeActionsForUpdateRequest plans for one incoming table.
 * It compares against the known metadata and the names Spark still has registered, and looks only
 * at the commands' class names in order. A new table gets an add command chosen by its type, plus
 * a cache command when it is flagged cached. A known table is uncached, dropped and added again
 * when its columns or partitioning kind change with a newer version, while the cached flag alone
 * only caches or uncaches. An import error, or a table missing from Spark, leads to a fresh add.
 */
package com.raltato.spark.driver.metadata

import com.raltato.spark.driver.TestTables._
import com.raltato.spark.driver.configuration.FileStoreService
import com.raltato.spark.driver.{PartitioningConfiguration, RandomRepartitioning, SparkContextWrapper, SparkContextWrapperDef, SparkFieldSchema, SparkTableSchema}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

class MetadataChangeActionPlanFactoryTest {
  private val factory = new MetadataChangeActionPlanFactory(new FileStoreService)

  /** Spark as the plan sees it: which registered names it still has. */
  private def sparkWith(names: String*): SparkContextWrapperDef = new SparkContextWrapper(null) {
    override def tableExists(dbName: String, tableName: String): Boolean = names.contains(tableName)
  }

  /**
   * Every table gets the same MsSql connection properties, built from the H2 connection details.
   */
  private def managed(table: SparkTableSchema) = new ManagedTableSchema(table, new MsSqlJdbcConnectionProperties(connectionDetails))

  private def metadataOf(tables: ManagedTableSchema*): ManagedDatabaseMetadata = {
    val metadata = new ManagedDatabaseMetadata
    tables.foreach(metadata.addTable)
    metadata
  }

  /**
   * Only class names are returned, so a test sees which commands come and in what order, not their
   * arguments.
   */
  private def plan(known: ManagedDatabaseMetadata, incoming: SparkTableSchema, inSpark: String*): Seq[String] =
    factory.createMetadataChangeActionsForUpdateRequest(known, metadataOf(managed(incoming)), sparkWith(inSpark: _*))
      .asScala.map(_.getClass.getSimpleName)

  /**
   * setCached returns the schema, so this can wrap a builder expression.
   */
  private def cached(table: SparkTableSchema): SparkTableSchema = table.setCached(true)

  @Test
  def newTablesRegisterByTheirTypeAndCacheWhenAsked(): Unit = {
    val empty = new ManagedDatabaseMetadata
    // A cached new table gets its add command first and then a cache command.
    assertEquals(Seq("AddJdbcTableActionCommand", "CacheTableActionCommand"), plan(empty, cached(jdbc(1, "j", "J"))))
    assertEquals(Seq("AddSqlViewActionCommand"), plan(empty, view(1, "v", "select 1 x")))
    assertEquals(Seq("AddFilestoreTableCommand"), plan(empty, file(1, "f", csvFolder("f"), "f.csv")))
    // A sparkTable is registered by its name, not added from a source.
    assertEquals(Seq("RegisterTableActionCommand"), plan(empty, sparkTable(1, "default.s")))
  }

  @Test
  def aKnownTableChangesOnlyWithANewerVersion(): Unit = {
    val known = metadataOf(managed(view(1, "v", "select 1 x", version = 5)))
    // The same content at versions 5, 4 and 6 gives no action, so a version change by itself
    // triggers nothing.
    assertEquals(Seq(), plan(known, view(1, "v", "select 1 x", version = 5), "v"))
    assertEquals(Seq(), plan(known, view(1, "v", "select 1 x", version = 4), "v"))
    assertEquals(Seq(), plan(known, view(1, "v", "select 1 x", version = 6), "v"))

    // Changed columns with a newer version give uncache, drop of the temp table, then a fresh add.
    val otherColumns = view(1, "v", "select 1 y", version = 6)
    otherColumns.setColumns(Seq(new SparkFieldSchema("y", "int", true, 0, 0, 0)).asJava)
    assertEquals(Seq("UncacheTableActionCommand", "DropTempTableActionCommand", "AddSqlViewActionCommand"),
      plan(known, otherColumns, "v"))

    // A partitioning kind that the newer version drops counts as a change too.
    val repartitioned = view(1, "v", "select 1 x", version = 5)
    repartitioned.setPartitioningConfiguration(new PartitioningConfiguration().setRandomRepartitioning(new RandomRepartitioning(3)))
    assertEquals(Seq("UncacheTableActionCommand", "DropTempTableActionCommand", "AddSqlViewActionCommand"),
      plan(metadataOf(managed(repartitioned)), view(1, "v", "select 1 x", version = 6).setPartitioningConfiguration(new PartitioningConfiguration()), "v"))
  }

  @Test
  def theCachedFlagAloneCachesOrUncaches(): Unit = {
    // Incoming cached and known uncached gives only a cache command, with no re-add.
    assertEquals(Seq("CacheTableActionCommand"),
      plan(metadataOf(managed(view(1, "v", "select 1 x"))), cached(view(1, "v", "select 1 x", version = 2)), "v"))
    assertEquals(Seq("UncacheTableActionCommand"),
      plan(metadataOf(managed(cached(view(1, "v", "select 1 x")))), view(1, "v", "select 1 x", version = 2), "v"))
  }

  @Test
  def anImportErrorOrATableGoneFromSparkRegistersAgain(): Unit = {
    val failed = managed(jdbc(1, "j", "J"))
    // The known table failed its import, so unchanged content at version 2 is added again, with no
    // uncache or drop first.
    failed.setImportError(new RuntimeException("source missing"))
    assertEquals(Seq("AddJdbcTableActionCommand"), plan(metadataOf(failed), jdbc(1, "j", "J", version = 2), "j"))

    val gone = metadataOf(managed(cached(jdbc(1, "j", "J"))))
    // sparkWith gets no names, so Spark lacks j; the known cached table is uncached, added and
    // cached again.
    assertEquals(Seq("UncacheTableActionCommand", "AddJdbcTableActionCommand", "CacheTableActionCommand"),
      plan(gone, cached(jdbc(1, "j", "J", version = 2))))
  }
}

/*
 * Registers a JDBC-backed table. It builds a DataFrame from the table's connection properties and
 * partitioning configuration, optionally repartitions it, registers it as a Spark temp table,
 * clears the table's import error and records the table in the managed metadata. When the table
 * size is known, partitions are built by hand into a RaltatoJDBCRelation that carries that size;
 * otherwise the wrapper's readJdbc overloads are used. Linear partitioning is checked before
 * predicates, and with neither a single unpartitioned read is made. Failures are stored on the
 * table as its import error and rethrown.
 */
package com.raltato.spark.driver.actions

import com.raltato.spark.driver.metadata.{JdbcConnectionProperties, ManagedDatabaseMetadata, ManagedTableSchema}
import com.raltato.spark.driver.{PartitioningConfiguration, SparkContextWrapperDef}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.execution.datasources.jdbc.{JDBCPartitionWrapper, JDBCPartitioningInfoWrapper, JDBCRelationWrapper, RaltatoJDBCRelation}

import scala.collection.JavaConverters._

/**
  * Command to add a new table to the Raltato Catalog.
  */

class AddJdbcTableActionCommand(var newTable: ManagedTableSchema)
  extends MetadataChangeActionCommand {

  /**
   * Returns the same mutable schema that execute updates with its import error.
   */
  def getNewTable: ManagedTableSchema = newTable

  /**
    * Apply this MetadataChangeActionCommand onto the Raltato Spark State.
    */
  override def execute(sparkContext: SparkContextWrapperDef, managedDatabaseMetadata: ManagedDatabaseMetadata): Unit = {
    try {
      val jdbcConnectionProperties = newTable.getConnectionProperties
      logger.debug(s"Start adding temporary table ${newTable.introduceTableByString} as a JDBC source: ${jdbcConnectionProperties.getUrl}")

      val df = createAndPartitionDataFrame(sparkContext)

      // The SQL-visible name comes from getSparkRegisteredTableName, while the JDBC source is read
      // under getRaltatoVirtualTableName.
      df.registerTempTable(newTable.getSparkRegisteredTableName)

      // A previous import error is cleared only after the frame was built and registered, so a
      // failed attempt keeps the error set by the catch block.
      newTable.setImportError(null);

      managedDatabaseMetadata.addOrUpdateTable(newTable)

      logger.debug(s"Finished adding temporary table ${newTable.introduceTableByString} as JDBC source: ${jdbcConnectionProperties.getUrl}")
    } catch {
      // Only RuntimeExceptions are recorded on the table as its import error; checked exceptions
      // pass through without being stored.
      case ex: RuntimeException =>
        logger.error(s"Failed to add temporary table: ${newTable.introduceTableByString}", ex)
        newTable.setImportError(ex)
        throw ex
    }
  }

  def createAndPartitionDataFrame(sparkContext : SparkContextWrapperDef) : DataFrame = {

    val partitioningConf = newTable.thriftTableSchema.partitioningConfiguration
    val jdbcConnectionProperties = newTable.getConnectionProperties

    // Whether a size is present, not its value, picks the path: a defined size of zero still goes
    // through the hand-built relation.
    var df = if (newTable.getTableSizeBytes.isDefined) {
      createDataFrameForTableWithStatistics(partitioningConf, sparkContext, jdbcConnectionProperties)
    }
    else {
      createDataFrameForTableWithoutStatistics(partitioningConf, sparkContext, jdbcConnectionProperties)
    }

    // Random repartitioning is applied after either path, so it is stacked on top of any linear or
    // predicate partitioning.
    df = repartitionIfNecessary(partitioningConf, df)

    df
  }

  def repartitionIfNecessary(partitioningConf : PartitioningConfiguration, df : DataFrame) : DataFrame = {
    // A null configuration, or one without random repartitioning, returns the frame unchanged.
    if (partitioningConf != null && partitioningConf.isSetRandomRepartitioning) {
      val partitionCount = partitioningConf.getRandomRepartitioning.partitionCount
      logger.debug(s"Random partitioning count of partitions:${partitionCount}")
      // Counts of 1 or less are ignored; a partitionCount of 8 gives df.repartition(8), which
      // shuffles the rows into 8 partitions.
      if(partitionCount > 1) {
        return df.repartition(partitionCount)
      }
    }
    df
  }

  /**
   * Builds the relation itself instead of calling readJdbc, so the known size in bytes can be
   * passed to RaltatoJDBCRelation.
   */
  def createDataFrameForTableWithStatistics(partitioningConf : PartitioningConfiguration, 
                                                    sparkContext : SparkContextWrapperDef, 
                                                    jdbcConnectionProperties : JdbcConnectionProperties) : DataFrame = {
    logger.debug(s"Registering table that has size set: ${newTable.introduceTableByString}")

    val url = jdbcConnectionProperties.getUrl
    // The 0L default only unwraps the Option; createAndPartitionDataFrame calls this method only
    // when the size is defined.
    val tableSizeInBytes = newTable.getTableSizeBytes.getOrElse(0L)

    logger.debug(s"Table size in bytes: ${tableSizeInBytes}")

    // partitioning predicates and partitioned jdbc relations are mutually exclusive.
    partitioningConf match {
      case parConfig: PartitioningConfiguration if parConfig.isSetLinear => {
        val linear = parConfig.getLinear
        logger.debug("Linear partitioning")
        logger.debug(s"column: ${linear.column}")
        logger.debug(s"lowerBound: ${linear.minValue}")
        logger.debug(s"upperBound: ${linear.maxValue}")
        logger.debug(s"count: ${linear.partitionCount}")
        // The column, bounds and count go unchanged into the partitioning info, and
        // columnPartition turns it into the partition array given to the relation.
        val partitionsInfo = new JDBCPartitioningInfoWrapper(linear.column, linear.minValue, linear.maxValue, linear.partitionCount)
        val partitions = JDBCRelationWrapper.columnPartition(partitionsInfo)
        val jdbcRelation = new RaltatoJDBCRelation(
          url,
          newTable.getRaltatoVirtualTableName,
          partitions,
          jdbcConnectionProperties.getConnectionProperties,
          tableSizeInBytes,
          sparkContext.sqlContext)
          sparkContext.baseRelationToDataFrame(jdbcRelation)
      }
      case parConfig: PartitioningConfiguration if parConfig.isSetPredicates => {
        val stringPredicates = parConfig.getPredicates.getSparkSQLPredicates
        logger.debug("Partitioning predicates: ")
        stringPredicates.asScala.foreach { p =>
          logger.debug(s"predicate: ${p}")
        }
        // Each predicate becomes one partition paired with its list position; the predicates "id <
        // 100" and "id >= 100" give indexes 0 and 1.
        val partitions = stringPredicates.asScala.zipWithIndex.map { case (pred, idx) =>
          new JDBCPartitionWrapper(pred, idx) }
        val jdbcRelation = new RaltatoJDBCRelation(
          url,
          newTable.getRaltatoVirtualTableName,
          partitions.toArray,
          jdbcConnectionProperties.getConnectionProperties,
          tableSizeInBytes,
          sparkContext.sqlContext)
          sparkContext.baseRelationToDataFrame(jdbcRelation)
      }
      // A null configuration fails the typed patterns and lands here too, and columnPartition is
      // then given null instead of partitioning info.
      case _ => {
        val jdbcRelation = new RaltatoJDBCRelation(
          url,
          newTable.getRaltatoVirtualTableName,
          JDBCRelationWrapper.columnPartition(null),
          jdbcConnectionProperties.getConnectionProperties,
          tableSizeInBytes,
          sparkContext.sqlContext)
          sparkContext.baseRelationToDataFrame(jdbcRelation)
      }
    }
  }

  /**
   * Uses the same order of checks as the statistics path, but reads through the wrapper's readJdbc
   * overloads and attaches no table size.
   */
  def createDataFrameForTableWithoutStatistics(partitioningConf : PartitioningConfiguration,
                                                       sparkContext : SparkContextWrapperDef, 
                                                       jdbcConnectionProperties : JdbcConnectionProperties) : DataFrame = {

    val url = jdbcConnectionProperties.getUrl

    logger.debug(s"Registering table without size set: ${newTable.introduceTableByString}")
    partitioningConf match {
      case parConfig: PartitioningConfiguration if parConfig.isSetLinear => {
        val linear = parConfig.getLinear
        logger.debug("Linear partitioning")
        logger.debug(s"linear column:${linear.column}")
        logger.debug(s"lowerBound:${linear.minValue}")
        logger.debug(s"upperBound:${linear.maxValue}")
        logger.debug(s"count:${linear.partitionCount}")
        sparkContext.readJdbc(
          url,
          newTable.getRaltatoVirtualTableName,
          linear.column,
          linear.minValue,
          linear.maxValue,
          linear.partitionCount,
          jdbcConnectionProperties.getConnectionProperties)
      }
      case parConfig: PartitioningConfiguration  if parConfig.isSetPredicates => {
        val predicatesList = parConfig.getPredicates.getSparkSQLPredicates
        // The Java list is copied into an array, the form the predicate overload of readJdbc
        // takes.
        val stringPredicates = predicatesList.asScala.toArray

        logger.debug("Partitioning predicates")
        stringPredicates.foreach { p =>
          logger.debug(s"predicate: ${p}")
        }

        sparkContext.readJdbc(
          url,
          newTable.getRaltatoVirtualTableName,
          stringPredicates,
          jdbcConnectionProperties.getConnectionProperties)
      }
      // Reached for a null configuration or one with neither linear nor predicate settings, giving
      // a read with no column or predicate partitioning.
      case _ => {
        sparkContext.readJdbc(
          url,
          newTable.getRaltatoVirtualTableName,
          jdbcConnectionProperties.getConnectionProperties)
      }
    }
  }

}

/*
 * Keeps the driver's managed metadata in step with incoming requests and with the Spark context.
 * Each public entry point builds target metadata with the factory, then, holding this instance's
 * lock, reads the current metadata from the provider, asks the plan factory for change commands
 * and runs them through executeCommands, which turns each command's outcome into a success or
 * failure response. After applying changes, detectAndApplyMetadataChanges also runs a count query
 * on newly affected cached tables that lack statistics, and it does so outside the lock. Removal
 * detection drops tracked Spark tables that the context no longer has.
 */
package com.raltato.spark.driver.metadata

import com.raltato.spark.driver.infrastructure.StringExtensions.tableAwareString
import java.util

import com.raltato.spark.driver.actions.{DropTempTableActionCommand, MetadataChangeActionCommand}
import com.raltato.spark.driver.types.CompoundTableKey
import com.raltato.spark.driver.{MetadataChangeActionResponse, SparkContextWrapperDef, SparkDriverErrorHelper, SqlRequestMetadata, UpdateMetadataRequest}
import org.apache.log4j.LogManager

import scala.util.Try

object MetadataMaintenanceService {

  /**
   * One logger in the companion object, shared by every instance.
   */
  private val logger = LogManager.getLogger(classOf[MetadataMaintenanceService])

}

class MetadataMaintenanceService(
                                  var sparkContext: SparkContextWrapperDef,
                                  var metadataProvider: MetadataProvider,
                                  var managedDatabaseMetadataFactory: ManagedDatabaseMetadataFactory,
                                  var metadataChangeActionPlanFactory: MetadataChangeActionPlanFactory) {

  import MetadataMaintenanceService.logger

  /**
   * The target metadata is built before taking the lock. The lock then keeps reading the old
   * metadata and applying commands together, so concurrent updates cannot interleave.
   * executeCommands locks the same monitor again, which is allowed because JVM monitors are
   * reentrant.
   */
  def updateMetadata(updateMetadataRequest: UpdateMetadataRequest): util.List[MetadataChangeActionResponse] = {
    logger.debug(" -> updateMetadata")
    val managedDatabaseMetadata = managedDatabaseMetadataFactory.createManagedDatabaseMetadata(updateMetadataRequest)
    synchronized {
      val oldMetadata = metadataProvider.getMetadata
      val metadataChangeCommands = metadataChangeActionPlanFactory.createMetadataChangeActionsForUpdateRequest(oldMetadata, managedDatabaseMetadata, sparkContext)
      executeCommands(metadataChangeCommands)
    }
  }

  def resetMetadata(resetMetadataRequest: UpdateMetadataRequest): util.List[MetadataChangeActionResponse] = {
    logger.debug(" -> resetMetadata")
    val managedDatabaseMetadata = managedDatabaseMetadataFactory.createManagedDatabaseMetadata(resetMetadataRequest)
    synchronized {
      logger.debug("Clearing cache...")
      // The cache is cleared before planning. Unlike the update path, the reset plan factory is
      // not given the Spark context.
      sparkContext.clearCache()
      val oldMetadata = metadataProvider.getMetadata
      val metadataChangeCommands = metadataChangeActionPlanFactory.createMetadataChangeActionsForResetRequest(oldMetadata, managedDatabaseMetadata)
      executeCommands(metadataChangeCommands)
    }
  }
  /**
   * Returns the delta that was detected. It returns early when the delta is empty, when no table
   * changed, or when no table needs counting. A return inside synchronized releases the monitor.
   * Only the count queries run after the lock is released, so slow counts do not block other
   * metadata changes.
   */
  def detectAndApplyMetadataChanges(metadata: SqlRequestMetadata, jobGroupId: String): ManagedDatabaseMetadata = {
    logger.debug(" -> detectAndApplyMetadataChanges")
    val metadataSqlRequest = managedDatabaseMetadataFactory.createManagedDatabaseMetadataForSqlRequest(metadata)
    var tablesForSelectCount: util.List[ManagedTableSchema] = null
    var metadataDelta: ManagedDatabaseMetadata = null
    synchronized {
      val oldMetadata = metadataProvider.getMetadata
      metadataDelta = oldMetadata.detectRequiredChanges(metadataSqlRequest)
      if (metadataDelta.getFileSchemas.isEmpty && metadataDelta.getTables.isEmpty) {
        return metadataDelta
      }
      val metadataChangeCommands = metadataChangeActionPlanFactory.createMetadataChangeActionsForUpdateRequest(oldMetadata, metadataDelta, sparkContext)
      executeCommands(metadataChangeCommands)

      if (!metadataDelta.getTables.isEmpty) {
        // Metadata is read again after the commands so that the table lookup sees tables the
        // commands have just registered.
        val metadataAfterCommands = metadataProvider.getMetadata
        tablesForSelectCount = gatherTablesForSelectCount(metadataSqlRequest, metadataAfterCommands, jobGroupId)
        if (tablesForSelectCount.isEmpty) {
          return metadataDelta
        }
        logger.debug("detectAndApplyMetadataChanges gathered tables for select count(*) -> ")
      } else {
        return metadataDelta
      }
    }
    // the counts run outside the synchronized block
    import scala.collection.JavaConversions._
    for (tableForSelectCount <- tablesForSelectCount) {
      gatherStatsUsingSelectCount(tableForSelectCount, jobGroupId)
    }
    metadataDelta
  }

  /**
   * Selects tables from the request that exist in the current metadata, are cached and have no
   * statistics yet, and whose size is unknown or below the threshold. Every such table is flagged
   * as populated, even one skipped for size, so it is not looked at again. Example with threshold
   * 10485760: a table of 20971520 bytes is skipped but flagged, and a table of unknown size is
   * counted.
   */
  private def gatherTablesForSelectCount(metadataSqlRequest: ManagedDatabaseMetadata, currentMetadata: ManagedDatabaseMetadata, jobGroupId: String): util.List[ManagedTableSchema] = {
    val result = new util.ArrayList[ManagedTableSchema]
    val thresholdOfArtificialStatisticsFilling = getThresholdOfArtificialStatisticsFilling
    for (table <- metadataSqlRequest.getTables) {
      val tableInCurrentMetadata = currentMetadata.getTable(new CompoundTableKey(table.getTableId, table.getSparkRegisteredTableName))
      if (tableInCurrentMetadata != null) {
        if (table.isCached) {
          if (!table.hasStatisticsPopulated) {
            val tableSize = table.getTableSizeBytes
            if (tableSize.isDefined && tableSize.get >= thresholdOfArtificialStatisticsFilling) {
              // skip artificial statistics population
            }
            else result.add(table)
            table.hasStatisticsPopulated = true
          }
        }
      }
    }
    result
  }

  /**
   * An absent value or one that does not parse as an Int, such as "10m", falls back to 10485760
   * bytes (10 MiB). A value of "-1" parses, so any table whose size is known meets the threshold
   * and is skipped.
   */
  private def getThresholdOfArtificialStatisticsFilling = {
    // try to read threshold of too big tables to broadcast joins
    val autoBroadcastJoinThresholdStringOption = sparkContext.autoBroadcastJoinThreshold
    autoBroadcastJoinThresholdStringOption.flatMap(autoBroadcastJoinThresholdString =>
      Try(autoBroadcastJoinThresholdString.toInt).toOption).getOrElse(10485760)
  }

  /**
   * The count job is tagged with the caller's job group so that cancelling that group also stops
   * it, and interruptOnCancel is false. A failure is only logged. The group is cleared in finally
   * so that later jobs on this thread are not tagged.
   */
  private def gatherStatsUsingSelectCount(table: ManagedTableSchema, jobGroupId: String): Unit = {
    val tableName = table.getSparkRegisteredTableName
    if (tableName != null) {
      logger.debug("Table stats population requested for: " + tableName)
      val sql = "select count(*) from " + tableName
      sparkContext.sparkContext.setJobGroup(jobGroupId, sql, interruptOnCancel = false)
      try {
        val countDataFrame = sparkContext.sql(sql)
        // collect runs the count query
        countDataFrame.collect
      } catch {
        case e: Exception =>
          logger.debug("select count(*) for table " + tableName + " failed with exception " + e.getMessage)
      } finally sparkContext.sparkContext.clearJobGroup()
    }
  }

  /**
   * Only tables whose thrift type is a Spark table are checked. Each one missing from the context
   * gets a drop command, and all the drops run under the lock.
   */
  def detectAndApplyMetadataRemovalChanges(): Unit = {
    logger.debug(" -> detectAndApplyMetadataRemovalChanges")
    synchronized {
      val currentMetadata = metadataProvider.getMetadata
      val metadataChangeActions = new util.ArrayList[MetadataChangeActionCommand]()
      for (table <- currentMetadata.getTables) {
        if (table.thriftTableSchema.tableType.isSetSparkTable) {
          val tableName = table.getSparkRegisteredTableName
          logger.debug("Checking: " + tableName + ".")
          val isInContext = sparkContext.tableExists(tableName.getDbName, tableName.getTableName)
          if (!isInContext) {
            logger.debug(tableName + " (" + table.getTableId + ") is to be removed.")
            metadataChangeActions.add(new DropTempTableActionCommand(new CompoundTableKey(table.getTableId, tableName)))
          }
        }
      }
      executeCommands(metadataChangeActions)
    }
    logger.debug("detectAndApplyMetadataRemovalChanges -> ")
  }

  /**
   * Commands run in list order against one metadata snapshot that is fetched once. A command that
   * throws does not stop the rest, and each command yields exactly one response in the same order.
   * An empty list gives an empty response list.
   */
  def executeCommands(metadataChangeActionCommands: util.List[MetadataChangeActionCommand]): util.List[MetadataChangeActionResponse] = {
    logger.debug(" -> executeCommands")
    val actionResponses = new util.ArrayList[MetadataChangeActionResponse]
    synchronized {
      val managedDatabaseMetadata = metadataProvider.getMetadata
      import scala.collection.JavaConversions._
      for (metadataChangeActionCommand <- metadataChangeActionCommands) {
        try {
          metadataChangeActionCommand.execute(sparkContext, managedDatabaseMetadata)
          val actionResponse = new MetadataChangeActionResponse(true)
          actionResponse.setAction(metadataChangeActionCommand.getMetadataChangeAction)
          actionResponses.add(actionResponse)
        } catch {
          case e: Exception =>
            val actionResponseFail = new MetadataChangeActionResponse(false)
            actionResponseFail.setAction(metadataChangeActionCommand.getMetadataChangeAction)
            val error = SparkDriverErrorHelper.createError(e)
            actionResponseFail.setError(error)
            actionResponses.add(actionResponseFail)
        }
      }
    }
    logger.debug("executeCommands -> ")
    actionResponses
  }
}

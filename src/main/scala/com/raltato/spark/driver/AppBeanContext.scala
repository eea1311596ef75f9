/*
 * Builds and wires the driver's object graph by hand. Configuration, the Spark context holder,
 * stores, factories, server, reverse channel and the AppConductor are fields, each created once at
 * construction in declaration order. Per-request services are defs that build a new instance on
 * each call from those shared fields. destroy deinitializes the Spark context holder.
 */
package com.raltato.spark.driver

import com.raltato.spark.driver.actions._
import com.raltato.spark.driver.communication.{RaltatoReverseChannelService, RaltatoReverseServerTransport}
import com.raltato.spark.driver.configuration.{FileStoreService, HiveConfigurationManager}
import com.raltato.spark.driver.infrastructure.{FailoverService, ProtocolService}
import com.raltato.spark.driver.metadata._
import com.raltato.spark.driver.sqlexecutor.{ActiveQueryStore, BackgroundExecutor, CancelledJobsStore, QueryExecutionService}

class AppBeanContext() {
  /**
    * =============================
    * Spark/Raltato configuration & state
    * =============================
    **/

  val raltatoDriverConfiguration: RaltatoDriverConfiguration = new RaltatoDriverConfiguration
  private val sparkContextWrapperProvider: SparkContextWrapperProvider = new SparkContextWrapperProvider(raltatoDriverConfiguration)
  /**
   * This single holder is shared with AppConductor and with every QueryExecutionService, so all of
   * them see the same Spark context.
   */
  private val sparkContextHolder: SparkContextHolder = new SparkContextHolder(sparkContextWrapperProvider)

  /**
    * =============================
    * Metadata providers
    * =============================
    **/
  val metadataProvider = new MetadataProvider()

  /**
    * =============================
    * Stores
    * =============================
    **/
  private val backgroundExecutor = new BackgroundExecutor()
  /**
   * Both stores and every QueryExecutionService share this one BackgroundExecutor. It must be
   * declared above them, because vals initialize top to bottom and a later one would still be null
   * here.
   */
  val activeQueryStore = new ActiveQueryStore(backgroundExecutor)
  val cancelledJobsStore = new CancelledJobsStore(backgroundExecutor)

  /**
    * =============================
    * Factories
    * =============================
    **/
  private val metadataChangeActionCommandFactory: MetadataChangeActionCommandFactory = new MetadataChangeActionCommandFactory()
  private val managedDatabaseMetadataFactory: ManagedDatabaseMetadataFactory = new ManagedDatabaseMetadataFactory()
  private val fileStoreService = new FileStoreService()
  private val metadataChangeActionPlanFactory: MetadataChangeActionPlanFactory = new MetadataChangeActionPlanFactory(fileStoreService)
  /**
   * This receives this while construction is still running. Fields declared below, such as
   * processorFactory and appConductor, are still null at that moment, so the FailoverService
   * constructor must not read them.
   */
  private val failoverService: FailoverService = new FailoverService(
    raltatoDriverConfiguration,
    this)

  /**
   * Like FailoverService, this takes this; the one factory is handed to both the reverse channel
   * service and the RaltatoServer.
   */
  private val processorFactory = new ProcessorFactory(this)

  private val raltatoReverseServerTransport: RaltatoReverseServerTransport = new RaltatoReverseServerTransport
  val raltatoReverseChannelService: RaltatoReverseChannelService = new RaltatoReverseChannelService(
    raltatoReverseServerTransport,
    processorFactory)

  private val raltatoServer: RaltatoServer = new RaltatoServer(
    raltatoDriverConfiguration,
    processorFactory)

  private val schedulerXmlFileService: SchedulerXmlFileService = new SchedulerXmlFileService

  private val hiveConfigurationManager: HiveConfigurationManager = new HiveConfigurationManager(
    raltatoDriverConfiguration)

  /**
    * =============================
    * Composites
    * =============================
    **/
  val appConductor: AppConductor = new AppConductor(
    raltatoDriverConfiguration,
    failoverService,
    sparkContextHolder,
    metadataProvider,
    raltatoServer,
    schedulerXmlFileService,
    hiveConfigurationManager,
    cancelledJobsStore)

  /**
   * It is declared after appConductor because it takes it; moved above, it would receive null.
   */
  private val protocolService: ProtocolService = new ProtocolService(raltatoDriverConfiguration, appConductor)

  /**
    * =============================
    * Services
    * =============================
    **/

  def sparkContextWrapperDef: SparkContextWrapperDef = {
    // Goes through AppConductor.getSparkContext, which is synchronized, so a call waits while
    // Spark is being initialized or released.
    appConductor.getSparkContext
  }

  def queryExecutionService: QueryExecutionService = {
    new QueryExecutionService(
      sparkContextHolder,
      activeQueryStore,
      cancelledJobsStore,
      backgroundExecutor,
      metadataProvider,
      fileStoreService)
  }

  /**
   * Each call builds a new MetadataMaintenanceService, which reads the Spark context current at
   * that moment.
   */
  def metadataActionRunService: MetadataActionRunService = new MetadataActionRunService(
    metadataMaintenanceService,
    metadataChangeActionCommandFactory)

  def metadataMaintenanceService: MetadataMaintenanceService = new MetadataMaintenanceService(
    sparkContextWrapperDef,
    metadataProvider,
    managedDatabaseMetadataFactory,
    metadataChangeActionPlanFactory)

  /**
   * Receiving this gives it access to the service defs above, each of which returns a fresh
   * instance.
   */
  def runSqlServiceImpl: RunSqlServiceImpl = new RunSqlServiceImpl(this,
    raltatoReverseChannelService,
    raltatoDriverConfiguration,
    protocolService,
    appConductor)

  /**
    * =============================
    * Cleanup
    * =============================
    **/

  def destroy() {
    // Acts on the holder directly; AppConductor's SparkState is not changed here.
    if (sparkContextHolder != null) sparkContextHolder.deinitialize()
  }
}

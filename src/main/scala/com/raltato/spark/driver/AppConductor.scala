/*
 * Drives the driver's lifecycle through two state fields. sparkState tracks the Spark context
 * (NotInitialized, Initializing, Ready, Deinitiazing, then back to NotInitialized), and nodeState
 * tracks the HA role. start settles the node role through failover before starting the server, and
 * stop releases Spark before stopping the server. initializeSpark, releaseSpark and
 * getSparkContext all hold this object's monitor, so context creation, teardown and access do not
 * overlap, while node state changes are unsynchronized.
 */
package com.raltato.spark.driver

import com.raltato.spark.driver.configuration.HiveConfigurationManager
import com.raltato.spark.driver.infrastructure.{FailoverService, Utils}
import com.raltato.spark.driver.metadata.{MetadataProvider, SchedulerXmlFileService}
import com.raltato.spark.driver.sqlexecutor.CancelledJobsStore
import org.apache.commons.lang3.exception.ExceptionUtils
import com.raltato.spark.driver.SparkState.SparkState
import org.apache.log4j.LogManager

/**
  * Coordinates instantiation, access, state changes and actions of all other services.
  */
class AppConductor(val configuration: RaltatoDriverConfiguration,
                   val failoverService: FailoverService,
                   val contextHolder: SparkContextHolder,
                   val metadataProvider: MetadataProvider,
                   val raltatoServer: RaltatoServer,
                   val xmlFileService: SchedulerXmlFileService,
                   val hiveConfigManager: HiveConfigurationManager,
                   val cancelledJobsStore: CancelledJobsStore) {

  private val logger = LogManager.getLogger(classOf[AppConductor])

  /**
   * Written only through transitionToState, which is called only from the synchronized
   * initializeSpark and releaseSpark.
   */
  private var sparkState: SparkState = SparkState.NotInitialized
  private var nodeState: NodeState.NodeState = NodeState.Unknown

  /**
   * Holds the path of the scheduler allocation file written by initializeSpark; releaseSpark
   * deletes the file at this path.
   */
  private[this] var schedulerPoolsLastFilePath: String = null

  /**
   * Failover runs first, so nodeState is WaitingLeaderResult or Active before the server starts; a
   * server start failure is logged and rethrown.
   */
  def start(): Unit = {
    startFailover
    try {
      raltatoServer.start
    } catch {
      case e: Throwable =>
        logger.error("Exception while starting server, exiting...", e)
        throw e
    }
  }

  def stop(): Any = {
    logger.info("shutdown requested")
    releaseSpark
    logger.info("stopping server")
    raltatoServer.stop
    logger.info("server stopped")
  }

  /**
   * With HA on, the node waits as WaitingLeaderResult; if FailoverService.start throws, the node
   * falls back to Active and startup continues. With HA off it goes straight to Active.
   */
  private def startFailover() = {
    if (failoverService.HAEnabled) {
      logger.info("HA is enabled, attempting to start failover service and join leader election")
      transitionNodeToState(NodeState.WaitingLeaderResult)
      try
        failoverService.start
      catch {
        case e: Throwable =>
          logger.error("Exception while trying to start FailoverService, proceeding startup", e)
          transitionNodeToState(NodeState.Active)
      }
    }
    else {
      logger.info("HA disabled, proceeding with server startup")
      transitionNodeToState(NodeState.Active)
    }
  }

  private def transitionToState(newState: SparkState): Any = {
    logger.info("Changing SparkState state to: " + newState);
    sparkState = newState;
  }

  private def transitionNodeToState(newState: NodeState.Value): Any = {
    logger.info("Changing NodeState state to: " + newState);
    nodeState = newState;
  }

  def getCurrentLeaderNode = failoverService.getCurrentLeaderNode

  def isStandby = nodeState == NodeState.Standby

  def getSparkState: SparkState = synchronized {
    sparkState
  }

  /**
   * Acts only from NotInitialized; in any other state it logs and returns null. It returns null on
   * success, or the root-cause message when the try block fails, after resetting the state so a
   * retry can run. parameters is modified in place.
   */
  def initializeSpark(parameters: java.util.Map[String, String], poolConf: SparkSchedulerPoolList, hiveParameters: java.util.Map[String, String]): String = synchronized {
    logger.info("Initializing Spark");
    if (sparkState == SparkState.NotInitialized) {
      transitionToState(SparkState.Initializing)
      try {
        // A null poolConf, empty generated content or a missing conf dir all leave parameters
        // unchanged; otherwise the allocation file key is added before the context holder reads
        // parameters.
        if (poolConf != null) {
          val paramCandidate = createPoolsConfigXml(poolConf)
          if (paramCandidate != null) {
            parameters.put(paramCandidate._1, paramCandidate._2)
            schedulerPoolsLastFilePath = paramCandidate._2
          }
        }
        hiveConfigManager.initialize(hiveParameters)
        contextHolder.initialize(parameters, hiveParameters)
      }
      catch {
        case e: Throwable =>
          logger.error("Exception while trying to initialize Spark context", e)
          transitionToState(SparkState.NotInitialized)

          // The message names the deepest cause as its short class name plus message, e.g.
          // "IOException: disk full".
          return ExceptionUtils.getRootCauseMessage(e)
      }

      transitionToState(SparkState.Ready);

      // This runs outside the try, after Ready is set, with the newly created context; an
      // exception here reaches the caller with the state still Ready.
      cancelledJobsStore.initialize(contextHolder.getSparkContext)
    }
    else
      logger.debug(s"Spark state is ${sparkState}, skipping")
    return null
  }

  def releaseSpark() = synchronized {
    logger.info("Releasing Spark")
    // Only Ready releases; during Initializing, Deinitiazing or NotInitialized a call is logged
    // and does nothing, so stop and becomeStandby can both call it.
    if (sparkState == SparkState.Ready) {
      transitionToState(SparkState.Deinitiazing)
      // A failing step still ends in NotInitialized, so a later initialize or release can act.
      try {
        // The cancelled jobs store is released before the context it was initialized with is torn
        // down, and cached metadata is cleared last.
        cancelledJobsStore.release()
        contextHolder.deinitialize
        metadataProvider.clearMetadata
      } finally transitionToState(SparkState.NotInitialized)

      if (schedulerPoolsLastFilePath != null && Utils.removeFileSafe(schedulerPoolsLastFilePath))
        logger.debug(s"Configuration file @ '$schedulerPoolsLastFilePath' removed")
    }
    else logger.debug(s"Spark state is ${sparkState}, skipping")
  }

  def becomeActive(): Unit = {
    transitionNodeToState(NodeState.Active) // start serving requests
  }

  def becomeStandby(): Unit = {
    // Spark is released before the node is marked Standby, so isStandby stays false until the
    // release has finished.
    releaseSpark

    transitionNodeToState(NodeState.Standby) // stop serving requests
  }

  def getSparkContext: SparkContextWrapperDef = synchronized {
    contextHolder.getSparkContext
  }

  /**
   * Returns the scheduler allocation config key paired with the path of the written file. It
   * returns null when no content is generated or no driver conf dir is configured. The file is
   * written before the pair is returned.
   */
  private def createPoolsConfigXml(poolConf: SparkSchedulerPoolList): (String, String) = {
    logger.debug("Creating a scheduler pool allocation file...")

    val schedulerAllocationContent = xmlFileService.generateContent(poolConf)
    if (schedulerAllocationContent == null) return null

    val driverConfDir = configuration.getDriverConfDir
    if (driverConfDir == null)
    {
      logger.warn("Can't find Spark configuration directory. A scheduler allocation file won't be created.")
      return null
    }

    val schedConfPath = xmlFileService.generateFilePath(schedulerAllocationContent, driverConfDir)
    Utils.writeFile(schedConfPath, schedulerAllocationContent)
    return (RaltatoDriverConfiguration.SPARK_SCHEDULER_ALLOCATION_FILE_KEY, schedConfPath)
  }
}

/*
 * Serves the RunSqlService Thrift interface by checking each request's header and then handing the
 * work to a collaborator. Most calls build an empty response with a fresh ResponseHeader and pass
 * both headers to protocolService. They act only when that check returns true; otherwise the
 * response goes back with just the header protocolService filled in. Accepted calls go to
 * appConductor for Spark and node lifecycle, reverseChannelService for the reverse port, the
 * metadata services for catalog changes, and queryExecutionService for SQL. Inside the try blocks
 * any Throwable is logged and rethrown as RaltatoSparkException.
 */
package com.raltato.spark.driver

import java.util.UUID

import com.raltato.spark.driver.actions.MetadataActionRunService
import com.raltato.spark.driver.communication.RaltatoReverseChannelService
import com.raltato.spark.driver.infrastructure.ProtocolService
import com.raltato.spark.driver.metadata.MetadataMaintenanceService
import com.raltato.spark.driver.sqlexecutor.QueryExecutionService
import org.apache.log4j.LogManager

class RunSqlServiceImpl(val applicationContext: AppBeanContext,
                        val reverseChannelService: RaltatoReverseChannelService,
                        val raltatoDriverConfiguration: RaltatoDriverConfiguration,
                        val protocolService: ProtocolService,
                        val appConductor: AppConductor
                       ) extends RunSqlService.Iface {
  private val logger = LogManager.getLogger(classOf[RunSqlServiceImpl])

  /**
   * These three are defs, not vals, so each access reads the current bean from applicationContext
   * instead of one captured when this object was built.
   */
  def queryExecutionService: QueryExecutionService = applicationContext.queryExecutionService

  def metadataMaintenanceService: MetadataMaintenanceService = applicationContext.metadataMaintenanceService

  def metadataActionRunService: MetadataActionRunService = applicationContext.metadataActionRunService

  /**
   * No header processing and no try block: it returns a response with no header set, whatever the
   * caller's state.
   */
  def testConnection(testConnectionRequest: TestConnectionRequest): TestConnectionResponse = {
    logger.trace("testConnection called")

    new TestConnectionResponse
  }

  /**
   * Only the Spark state check is skipped here; the node state check keeps its default, unlike
   * becomeActive and becomeStandby.
   */
  def initializeSpark(request: InitializeSparkRequest): GenericResponse = {
    logger.debug("initialize called")
    try {
      val response = new GenericResponse
      response.setHeader(new ResponseHeader)

      if (protocolService.processHeaders(request.header, response.header, skipSparkStateCheck = true)) {
        // A null result means success. Any other value marks the header Failed; for example, an
        // error of "x" gives the reason "Spark Context initialization failed: x".
        val error = appConductor.initializeSpark(request.parameters, request.schedulerPools, request.hiveSiteOverrides)

        if (error != null) {
          val message = s"Spark Context initialization failed: $error"
          logger.debug(message)

          response.header.code = ResponseCode.Failed
          response.header.reason = message
        }
      }

      response
    }
    catch {
      // Throwable is caught, so fatal errors are also converted. RethrowRaltatoException always
      // throws, so this null is never returned.
      case exn: Throwable =>
        RethrowRaltatoException(exn, "initialize")
        null
    }
  }

  /**
   * Skips the Spark state check in the same way as initializeSpark and returns an empty
   * header-only response once Spark is released.
   */
  def releaseSpark(request: GenericRequest): GenericResponse = {
    logger.debug("releaseSpark called")
    try {
      val response = new GenericResponse
      response.setHeader(new ResponseHeader)

      if (protocolService.processHeaders(request.header, response.header, skipSparkStateCheck = true)) {
        appConductor.releaseSpark()
      }

      response
    }
    catch {
      case exn: Throwable =>
        RethrowRaltatoException(exn, "initialize")
        null
    }
  }

  override def becomeActive(request: GenericRequest): GenericResponse = {
    logger.debug("becomeActive called")
    try {
      val response = new GenericResponse
      response.setHeader(new ResponseHeader)

      // Skips the node and Spark state checks because this call is what sets the node state; a
      // node made Active brings Spark up again through initializeSpark.
      if (protocolService.processHeaders(request.header, response.header, skipSparkStateCheck = true, skipNodeStateCheck = true)) {
        appConductor.becomeActive()
      }

      response
    }
    catch {
      case exn: Throwable =>
        RethrowRaltatoException(exn, "becomeActive")
        null
    }
  }

  override def becomeStandby(request: GenericRequest): GenericResponse = {
    logger.debug("becomeStandby called")
    try {
      val response = new GenericResponse
      response.setHeader(new ResponseHeader)

      // Skips both checks for the same reason as becomeActive; it releases Spark itself.
      if (protocolService.processHeaders(request.header, response.header, skipSparkStateCheck = true, skipNodeStateCheck = true)) {
        appConductor.becomeStandby()
      }

      response
    }
    catch {
      case exn: Throwable =>
        RethrowRaltatoException(exn, "becomeStandby")
        null
    }
  }

  /**
   * The four configuration fields are filled only for an accepted header; a rejected call returns
   * them unset.
   */
  def checkVersion(request: GenericRequest): CheckVersionResponse = {
    logger.debug("checkVersion called")
    try {
      val response = new CheckVersionResponse
      response.setHeader(new ResponseHeader)

      if (protocolService.processHeaders(request.header, response.header)) {
        response.applicationName = raltatoDriverConfiguration.getApplicationName
        response.jarName = raltatoDriverConfiguration.getJarName
        response.version = raltatoDriverConfiguration.getJarVersion
        response.dialect = raltatoDriverConfiguration.getDialect
      }

      response
    }
    catch {
      case exn: Throwable =>
        RethrowRaltatoException(exn, "checkVersion")
        null
    }
  }

  /**
   * There is no try block, so an exception from protocolService or appConductor.stop leaves as
   * thrown, not wrapped in RaltatoSparkException.
   */
  def exit(request: GenericRequest): GenericResponse = {
    logger.debug("exit called")
    val response = new GenericResponse
    response.setHeader(new ResponseHeader)

    if (protocolService.processBasicHeaders(request.header, response.header)) {

      // The boolean result is ignored; only the code this call writes into response.header decides
      // what happens next.
      protocolService.processSparkHeaders(request.header, response.header)

      // If the Spark-state step left the code at Initializing or Deinitiazing, the driver is not
      // stopped and the caller gets that code back.
      if (response.header.code == ResponseCode.Initializing || response.header.code == ResponseCode.Deinitiazing) {
        return response;
      }

      appConductor.stop()
    }

    response
  }

  def openReversePort(request: OpenReverseConnectionRequest): OpenReverseConnectionResponse = {
    // The target host and port are logged before the header check, so rejected requests are logged
    // too.
    val message = s"openReversePort called: port to ${request.getRaltatoHost}:${request.getRaltatoReversePort}"
    logger.debug(message)
    try {
      val response = new OpenReverseConnectionResponse
      response.setHeader(new ResponseHeader)

      if (protocolService.processHeaders(request.header, response.header)) {
        // The reverse channel service builds its own response object. Its header is replaced with
        // the processed one, so the caller sees the outcome of the header check.
        val okResponse = reverseChannelService.openReversePort(request)
        okResponse.header = response.header

        return okResponse
      }

      response
    }
    catch {
      case exn: Throwable =>
        RethrowRaltatoException(exn, "openReversePort")
        null
    }
  }

  /**
   * Like exit, this has no try block, so a failure while stopping the reverse channel is not
   * converted into RaltatoSparkException.
   */
  def closeReversePort(request: GenericRequest): GenericResponse = {
    logger.debug("closeReversePort called")
    val response = new GenericResponse
    response.setHeader(new ResponseHeader)

    if (protocolService.processHeaders(request.header, response.header)) {
      reverseChannelService.stop
    }

    response
  }

  def updateMetadata(updateMetadataRequest: UpdateMetadataRequest): ExecuteMetadataActionsResponse = {
    logger.debug("updateMetadata called")
    try {
      val response = new ExecuteMetadataActionsResponse
      response.setHeader(new ResponseHeader)

      if (protocolService.processHeaders(updateMetadataRequest.header, response.header)) {
        // updateMetadata and resetMetadata have the same shape and differ only in which
        // maintenance method receives the request.
        val metadataChangeActionResponses = metadataMaintenanceService.updateMetadata(updateMetadataRequest)

        response.setActionResponses(metadataChangeActionResponses)
      }

      response
    }
    catch {
      case exn: Throwable =>
        RethrowRaltatoException(exn, "updateMetadata")
        null
    }
  }

  def resetMetadata(resetMetadataRequest: UpdateMetadataRequest): ExecuteMetadataActionsResponse = {
    logger.debug("resetMetadata called")
    try {
      val response = new ExecuteMetadataActionsResponse
      response.setHeader(new ResponseHeader)

      if (protocolService.processHeaders(resetMetadataRequest.header, response.header)) {
        val metadataChangeActionResponses = metadataMaintenanceService.resetMetadata(resetMetadataRequest)

        response.setActionResponses(metadataChangeActionResponses)
      }

      response
    }
    catch {
      case exn: Throwable =>
        RethrowRaltatoException(exn, "resetMetadata")
        null
    }
  }

  def executeMetadataChangeActions(request: ExecuteMetadataActionsRequest): ExecuteMetadataActionsResponse = {
    logger.debug("executeMetadataChangeActions called")
    try {
      val response = new ExecuteMetadataActionsResponse
      response.setHeader(new ResponseHeader)

      if (!protocolService.processHeaders(request.header, response.header)) {
        return response
      }

      // The action list from the request goes straight to metadataActionRunService, and its
      // per-action responses are returned unchanged under the processed header.
      val metadataChangeActionResponses = metadataActionRunService.executeMetadataActions(request.getActions)

      response.setActionResponses(metadataChangeActionResponses)

      response
    }
    catch {
      case exn: Throwable =>
        RethrowRaltatoException(exn, "executeMetadataChangeActions")
        null
    }
  }

  def cancelExecuteSql(request: RunSqlCancelRequest): RunSqlCancelResponse = {
    logger.debug(s"cancelExecuteSql called, job group:${request.getJobGroupId}")
    try {
      val response = new RunSqlCancelResponse
      response.setHeader(new ResponseHeader)

      if (protocolService.processHeaders(request.header, response.header)) {
        // The response built by the cancel service is returned with its header replaced by the
        // processed one.
        val result = queryExecutionService.cancelQueryExecution(request)
        result.header = response.header

        return result
      }

      response
    }
    catch {
      case exn: Throwable =>
        RethrowRaltatoException(exn, "cancelExecuteSql")
        null
    }
  }

  def continueExecuteSqlBinary(request: RunSqlContinueRequest): RunSqlPartialResponseBinary = {
    logger.debug(s"continueExecuteSqlBinary called, job group: ${request.getJobGroupId}")
    try {
      val response = new RunSqlPartialResponseBinary
      response.setHeader(new ResponseHeader)

      if (!protocolService.processHeaders(request.header, response.header)) {
        return response
      }

      // Fetches the next part of a job group's results; as elsewhere, the service's own header is
      // overwritten.
      val result = queryExecutionService.continueQueryExecutionBinary(request)
      result.header = response.header

      result
    }
    catch {
      case exn: Throwable =>
        RethrowRaltatoException(exn, "continueExecuteSqlBinary")
        null
    }
  }

  /**
   * Both exception paths use the SQL text as the command name, so a failure message names the
   * statement that was running.
   */
  def executeSqlBinary(request: RunSqlRequest): RunSqlResponseBinary = {
    logger.debug(s"executeSqlBinary called: ${request.getSql}")
    try {
      val response = new RunSqlResponseBinary
      response.setHeader(new ResponseHeader)

      if (!protocolService.processHeaders(request.header, response.header)) {
        return response
      }

      val metadata = request.getMetadata
      // Metadata sent with the query is applied before execution, tagged with the request's
      // jobGroupId, so the query runs against the updated catalog.
      if (metadata != null) {
        metadataMaintenanceService.detectAndApplyMetadataChanges(metadata, request.jobGroupId)
      }

      // If execution throws, control jumps to the catch block and the removal step below does not
      // run.
      val result = queryExecutionService.executeSqlBinary(request)

      if (metadata != null) {
        // Removal changes run only after a successful execution and only when the request carried
        // metadata.
        metadataMaintenanceService.detectAndApplyMetadataRemovalChanges()
      }

      result.header = response.header

      result
    }
    catch {
      case exn: Throwable =>
        RethrowRaltatoException(exn, request.getSql)
        null
    }
  }

  def executeSqlPartialBinary(request: RunSqlPartialRequest): RunSqlPartialResponseBinary = {
    logger.debug(s"executeSqlPartialBinary called: ${request.getSql}")
    try {
      val response = new RunSqlPartialResponseBinary
      response.setHeader(new ResponseHeader)

      if (!protocolService.processHeaders(request.header, response.header)) {
        return response
      }

      // Same metadata step as executeSqlBinary, but no removal step follows the partial execution.
      val metadata = request.getMetadata
      if (metadata != null) {
        metadataMaintenanceService.detectAndApplyMetadataChanges(metadata, request.jobGroupId)
      }

      val result = queryExecutionService.executeSqlPartialBinary(request)
      result.header = response.header

      result
    }
    catch {
      case exn: Throwable =>
        RethrowRaltatoException(exn, request.getSql)
        null
    }
  }

  def showTables(request: ShowTablesRequest): ShowTablesResponse = {
    logger.debug(s"showTables called")
    try {
      val response = new ShowTablesResponse
      response.setHeader(new ResponseHeader)

      if (!protocolService.processHeaders(request.header, response.header)) {
        return response
      }

      val metadata = request.getMetadata
      if (metadata != null) {
        // A new random UUID is passed as the job group id, so each call gets a different one.
        metadataMaintenanceService.detectAndApplyMetadataChanges(metadata, UUID.randomUUID().toString)
      }

      val result = queryExecutionService.showTables(request)

      result.header = response.header

      result
    }
    catch {
      case exn: Throwable =>
        RethrowRaltatoException(exn, "show tables")
        null
    }
  }

  /**
   * Unlike showTables and loadTableSchema, this has no metadata step and goes straight to the
   * query service.
   */
  def showDatabases(request: ShowDatabasesRequest): ShowDatabasesResponse = {
    logger.debug(s"showDatabases called")
    try {
      val response = new ShowDatabasesResponse
      response.setHeader(new ResponseHeader)

      if (!protocolService.processHeaders(request.header, response.header)) {
        return response
      }

      val result = queryExecutionService.showDatabases(request)

      result.header = response.header

      result
    }
    catch {
      case exn: Throwable =>
        RethrowRaltatoException(exn, "show databases")
        null
    }
  }

  override def loadTableSchema(request: LoadTableSchemaRequest): LoadTableSchemaResponse = {
    logger.debug(s"loadTableSchema called: ${request.getFullTableName}")
    try {
      val response = new LoadTableSchemaResponse
      response.setHeader(new ResponseHeader)

      if (!protocolService.processHeaders(request.header, response.header)) {
        return response
      }

      val metadata = request.getMetadata
      if (metadata != null) {
        // Also uses a fresh random UUID as the job group id; on failure, the full table name is
        // passed as the command name.
        metadataMaintenanceService.detectAndApplyMetadataChanges(metadata, UUID.randomUUID().toString)
      }

      val result = queryExecutionService.loadTableSchema(request)

      result.header = response.header

      result
    }
    catch {
      case exn: Throwable =>
        RethrowRaltatoException(exn, request.getFullTableName)
        null
    }
  }

  /**
   * Always throws, so the Any return type is never produced. Callers write null after the call
   * only to satisfy their own return type. The original exception is logged at error level, and
   * then a RaltatoSparkException is thrown with the original class name, the built message and the
   * original stack trace.
   */
  private def RethrowRaltatoException(ex: Throwable, commandName: String): Any = {
    // The string is built from the exception and the command name, then used for both the error
    // log entry and the thrown exception's message.
    val exceptionString = SparkDriverErrorHelper.createExceptionString(ex, commandName)
    logger.error(exceptionString, ex)

    val raltatoException = new RaltatoSparkException

    raltatoException.setExceptionClass(ex.getClass.getName)
    raltatoException.setExceptionMessage(exceptionString)
    raltatoException.setStackTrace(ex.getStackTrace)

    throw raltatoException
  }
}

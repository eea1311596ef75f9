/*
 * Checks request headers for the driver protocol and writes the outcome into a response header.
 * processHeaders runs the checks in a fixed order: presence, api-key and protocol version first,
 * then standby state, then Spark state. It stops at the first failure, which has already set the
 * response code and reason. Each method returns true only when every check it ran passed; flags
 * let callers skip the standby or Spark check.
 */
package com.raltato.spark.driver.infrastructure

import com.raltato.spark.driver._
import org.apache.log4j.{LogManager, Logger}

class ProtocolService(val configuration: RaltatoDriverConfiguration, val appConductor: AppConductor) {

  private val logger: Logger = LogManager.getLogger(classOf[ProtocolService])

  /**
   * The response is preset to OK, so a successful pass leaves it as OK, and each failure
   * overwrites code and reason before returning false.
   */
  def processBasicHeaders(requestHeader: RequestHeader, responseHeader: ResponseHeader): Boolean = {

    logger.trace("beginning processing basic headers")

    if (responseHeader == null)
      throw new IllegalArgumentException("responseHeader is null - create a new header before invoking this service")

    // assuming all will be good
    responseHeader.code = ResponseCode.OK
    responseHeader.reason = "OK"

    if (requestHeader == null) {
      logger.debug("empty request header")
      responseHeader.code = ResponseCode.BadRequest
      responseHeader.reason = "Missing request header"
      return false
    }

    // Scala != compares by value and handles nulls on either side.
    if (requestHeader.apiKey != configuration.getApiKey) {
      logger.debug("authorization failed, invalid request api-key")
      responseHeader.code = ResponseCode.Unauthorized
      responseHeader.reason = "Invalid api-key"
      return false
    }

    // Versions must match exactly; for example, server 2 and client 3 give ProtocolMismatch, with
    // both versions in the reason.
    if (requestHeader.protocolVersion != configuration.getDialect) {
      var message = "Protocol version mismatch, server version: " + configuration.getDialect + ", client version: " + requestHeader.protocolVersion
      logger.debug(message)
      responseHeader.code = ResponseCode.ProtocolMismatch
      responseHeader.reason = message
      return false
    }

    true
  }

  /**
   * Only Ready passes, and it leaves the response header untouched; every other listed state sets
   * a matching code and returns false.
   */
  def processSparkHeaders(requestHeader: RequestHeader, responseHeader: ResponseHeader): Boolean = {

    logger.trace("beginning processing Spark headers")
    appConductor.getSparkState match {
      case SparkState.NotInitialized =>
        var message = "Driver not initialized"
        logger.debug(message)
        responseHeader.code = ResponseCode.NotInitialized
        responseHeader.reason = message
        false
      case SparkState.Initializing =>
        var message = "Spark Context is being initialized"
        logger.debug(message)
        responseHeader.code = ResponseCode.Initializing
        responseHeader.reason = message
        false
      case SparkState.Deinitiazing =>
        var message = "Spark Context is being deinitialized"
        logger.debug(message)
        responseHeader.code = ResponseCode.Deinitiazing
        responseHeader.reason = message
        false
      case SparkState.Ready =>
        true
    }
  }

  def processHeaders(requestHeader: RequestHeader, responseHeader: ResponseHeader,
                     skipSparkStateCheck: Boolean = false, skipNodeStateCheck: Boolean = false): Boolean = {

    logger.debug("beginning processing headers")
    val basicHeaders = processBasicHeaders(requestHeader, responseHeader)
    if (!basicHeaders)
      return false

    // The standby check comes before the Spark state check, and it also places the leader's node
    // address in data, not only in reason.
    if(!skipNodeStateCheck && appConductor.isStandby) {
      val data = appConductor.getCurrentLeaderNode
      val message = "Node on standby, current leader node: " + data
      logger.debug(message)
      responseHeader.code = ResponseCode.Standby
      responseHeader.reason = message
      responseHeader.data = data
      return false
    }

    if (!skipSparkStateCheck) {
      val sparkHeaders = processSparkHeaders(requestHeader, responseHeader)
      if (!sparkHeaders)
        return false
    }
    logger.trace("header processing successful")
    true
  }

}

/*
 * Checks ProtocolService.processHeaders, the header checks run before a request is served. The
 * order tested is a missing header, then the API key, then the protocol version, then the node
 * state, then the Spark state, and the first failing check sets the response. Each call also
 * asserts that the returned Boolean is true exactly when the response code is OK.
 */
package com.raltato.spark.driver.infrastructure

import com.raltato.spark.driver.TestClients._
import com.raltato.spark.driver._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ProtocolServiceTest {

  private def check(protocolService: ProtocolService, request: RequestHeader,
                    skipSparkStateCheck: Boolean = false, skipNodeStateCheck: Boolean = false): ResponseHeader = {
    val response = new ResponseHeader
    val passed = protocolService.processHeaders(request, response, skipSparkStateCheck, skipNodeStateCheck)
    // Holds the Boolean result and the response code in step for every case below.
    assertEquals(passed, response.code == ResponseCode.OK)
    response
  }

  @Test
  def headerRulesAnswerTheFirstFailureInOrder(): Unit = {
    val ctx = appContext()
    val protocolService = ctx.runSqlServiceImpl.protocolService

    assertEquals(ResponseCode.BadRequest, check(protocolService, null).code)
    assertEquals(ResponseCode.Unauthorized, check(protocolService, new RequestHeader("wrong", "1.0")).code)
    val mismatch = check(protocolService, new RequestHeader(ApiKey, "1.0"))
    assertEquals(ResponseCode.ProtocolMismatch, mismatch.code)
    assertEquals("Protocol version mismatch, server version: 2.0, client version: 1.0", mismatch.reason)

    // A valid header still fails on a driver whose Spark was never started, unless the Spark check
    // is skipped.
    assertEquals(ResponseCode.NotInitialized, check(protocolService, header).code)
    assertEquals(ResponseCode.OK, check(protocolService, header, skipSparkStateCheck = true).code)
  }

  @Test
  def aStandbyNodeNamesTheLeaderBeforeAnySparkStateCheck(): Unit = {
    val ctx = appContext()
    val protocolService = ctx.runSqlServiceImpl.protocolService
    // Put into standby directly, with no ZooKeeper involved.
    ctx.appConductor.becomeStandby()

    // Skipping the Spark check shows that Standby comes from the node check alone; 4711 is
    // appContext's default port.
    val standby = check(protocolService, header, skipSparkStateCheck = true)
    assertEquals(ResponseCode.Standby, standby.code)
    // Without HA this node reports itself as the leader.
    assertEquals(ctx.raltatoDriverConfiguration.getHostIp + ":4711", standby.data)
    // Skipping the node check lets the request go on to the Spark check.
    assertEquals(ResponseCode.NotInitialized, check(protocolService, header, skipNodeStateCheck = true).code)
  }
}

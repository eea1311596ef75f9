/*
 * Runs driver nodes with HA enabled against an in-process ZooKeeper server. Of two nodes, one must
 * stand by and name the other as leader, and the standby must become active once the leader's
 * failover service stops. A node with HA enabled but no quorum must still serve requests.
 * becomeStandby and becomeActive must set the node state directly, and going standby must leave
 * Spark NotInitialized.
 */
package com.raltato.spark.driver.infrastructure

import java.nio.file.Files

import com.raltato.spark.driver.TestClients._
import com.raltato.spark.driver._
import org.apache.zookeeper.server.{ServerCnxnFactory, ZooKeeperServer}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class HighAvailabilityTest {

  /**
   * Polls every 100 ms for up to 30 seconds, then asserts once more, so a timeout fails the test.
   */
  private def eventually(condition: => Boolean): Unit = {
    val deadline = System.currentTimeMillis() + 30000
    while (!condition && System.currentTimeMillis() < deadline) Thread.sleep(100)
    assertTrue(condition)
  }

  /**
   * Runs the header checks that a request would get and returns the resulting answer.
   */
  private def standbyAnswer(ctx: AppBeanContext): ResponseHeader = {
    val response = new ResponseHeader
    ctx.runSqlServiceImpl.protocolService.processHeaders(header, response)
    response
  }

  @Test
  def twoNodesElectOneLeaderAndTheOtherTakesOverWhenItLeaves(): Unit = {
    val dataDir = Files.createTempDirectory("zookeeper").toFile
    // Port 0 lets the ZooKeeper server pick a free port, and 10 caps its client connections.
    val zookeeper = ServerCnxnFactory.createFactory(0, 10)
    zookeeper.startup(new ZooKeeperServer(dataDir, dataDir, 2000))
    val nodes = Seq(freePort(), freePort()).map { port =>
      val ctx = new AppBeanContext()
      ctx.raltatoDriverConfiguration.initialize(driverArgs(port, "raltato.ha.enable" -> "true",
        "ha.zookeeper.quorum" -> s"localhost:${zookeeper.getLocalPort}"))
      // start runs on its own thread, and the test then polls each context's conductor for its
      // state.
      new Thread(() => ctx.appConductor.start()).start()
      ctx
    }
    try {
      eventually(nodes.count(_.appConductor.isStandby) == 1)
      val (Seq(standby), Seq(active)) = nodes.partition(_.appConductor.isStandby)
      // The expected leader address is the active node's host IP and server port, joined by a
      // colon.
      val leader = active.raltatoDriverConfiguration.getHostIp + ":" + active.raltatoDriverConfiguration.getServerPort
      val answer = standbyAnswer(standby)
      assertEquals((ResponseCode.Standby, leader), (answer.code, answer.data))
      // The active node passes the node check and stops at the Spark check, because Spark was
      // never started.
      assertEquals(ResponseCode.NotInitialized, standbyAnswer(active).code)

      // Once the leader's failover service stops, the standby is expected to take over within the
      // polling window.
      active.appConductor.failoverService.stop()
      eventually(!standby.appConductor.isStandby)
    } finally {
      nodes.foreach(_.appConductor.stop())
      zookeeper.shutdown()
    }
  }

  @Test
  def withoutAQuorumTheNodeServesOnItsOwn(): Unit = {
    val port = freePort()
    // No ha.zookeeper.quorum is given, yet the driver starts and answers requests.
    val driver = startDriver(driverArgs(port, "raltato.ha.enable" -> "true"))
    val (client, transport) = connect(port)

    assertEquals(ResponseCode.NotInitialized, client.checkVersion(new GenericRequest(header)).header.code)
    // exit stops the driver; its answer is not checked here.
    client.exit(new GenericRequest(header))
    transport.close()
    driver.join(30000)
  }

  @Test
  def becomeStandbyAndBecomeActiveSetTheNodeStateWhateverSparksState(): Unit = {
    val ctx = appContext()
    val service = ctx.runSqlServiceImpl
    try {
      assertEquals(ResponseCode.OK, service.becomeStandby(new GenericRequest(header)).header.code)
      // While standby, checkVersion answers Standby even though Spark was never started.
      assertEquals(ResponseCode.Standby, service.checkVersion(new GenericRequest(header)).header.code)

      assertEquals(ResponseCode.OK, service.becomeActive(new GenericRequest(header)).header.code)
      assertEquals(ResponseCode.OK, service.initializeSpark(initializeRequest()).header.code)
      assertEquals(ResponseCode.OK, service.checkVersion(new GenericRequest(header)).header.code)

      assertEquals(ResponseCode.OK, service.becomeStandby(new GenericRequest(header)).header.code)
      // Going standby after initializeSpark drops Spark, so the release in finally finds it
      // already NotInitialized.
      assertEquals(SparkState.NotInitialized, ctx.appConductor.getSparkState)
    } finally ctx.appConductor.releaseSpark()
  }
}

/*
 * Runs the driver in job mode, where it connects out to a RaltatoHostStandIn on a local port,
 * sends its shared key and then serves Thrift calls from the host over that socket. The tests
 * check several paths: running SQL back over the socket, opening a second channel with
 * openReversePort, refusing the start when the key is not accepted, and reconnecting after a
 * dropped connection until the host side is closed.
 */
package com.raltato.spark.driver.communication

import java.io.IOException

import com.raltato.spark.driver.TestClients._
import com.raltato.spark.driver._
import com.raltato.stubs.RaltatoHostStandIn
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._
import scala.concurrent.{Await, Future}

class ReverseChannelTest {
  /**
   * The key the host side is built with in the tests where the connection is accepted.
   */
  private val sharedKey = "job-key".getBytes("UTF-8")

  /**
   * A zero pause keeps reconnect attempts immediate; with the default of 0 retries, a lost
   * connection ends the driver.
   */
  private def jobArgs(standIn: RaltatoHostStandIn, key: String = "am9iLWtleQ==", retries: Int = 0): Map[String, String] =
    driverArgs(freePort(), "raltato.external-job-id" -> "job-1", "raltato.hostname" -> "localhost",
      "raltato.port" -> standIn.localPort.toString, "raltato.shared-key" -> key, "raltato.cluster-id" -> "cluster",
      "raltato.instance-id" -> "instance", "raltato.reconnect-retry-count" -> retries.toString,
      "raltato.reconnect-pause-miliseconds" -> "0")

  @Test
  def aJobDriverConnectsBackAndServesTheHostOverThatSocket(): Unit = {
    val standIn = new RaltatoHostStandIn(sharedKey)
    val driver = startDriver(jobArgs(standIn))
    // accept blocks until the driver connects back and gives None if it refuses the key, as the
    // second test shows.
    val (client, socket) = standIn.accept().get

    assertNull(client.testConnection(new TestConnectionRequest()).header)
    assertEquals(ResponseCode.OK, client.initializeSpark(initializeRequest()).header.code)
    assertEquals(ResponseCode.OK, client.checkVersion(new GenericRequest(header)).header.code)
    // A one-row query whose value comes back through the binary row format.
    val rows = client.executeSqlBinary(new RunSqlRequest().setHeader(header).setSql("select 7 seven").setJobGroupId("reverse"))
    assertEquals(Seq(Some(7)), TestRows.columns(rows.rows).head.values)

    // accept runs on another thread while this thread makes the openReversePort call.
    val second = Future(standIn.accept().get)
    val hello = new OpenReversePortHelloMessage().setSharedKey(sharedKey).setJobId("job-1").setChannelId("2")
    assertTrue(client.openReversePort(new OpenReverseConnectionRequest(header, "localhost", standIn.localPort, hello)).success)
    val (secondClient, secondSocket) = Await.result(second, 30.seconds)
    assertEquals(ResponseCode.OK, secondClient.checkVersion(new GenericRequest(header)).header.code)

    // Closing the reverse port, both sockets and the host side lets the driver end within the join
    // timeout.
    assertEquals(ResponseCode.OK, client.closeReversePort(new GenericRequest(header)).header.code)
    socket.close()
    secondSocket.close()
    standIn.close()
    driver.join(60000)
    assertFalse(driver.isAlive)
  }

  @Test
  def aRefusedHelloFailsTheStart(): Unit = {
    val standIn = new RaltatoHostStandIn("another-key".getBytes("UTF-8"))
    val answer = Future(standIn.accept())

    // start runs on the test thread here, so its IOException reaches assertThrows directly.
    val refused = assertThrows(classOf[IOException], () => RaltatoDriver.start(jobArgs(standIn)))

    assertEquals("Cannot connect back to Raltato", refused.getMessage)
    // The host side refused the key and its accept gave None.
    assertEquals(None, Await.result(answer, 30.seconds))
    standIn.close()
  }

  @Test
  def aDroppedConnectionIsReopenedUntilTheHostIsGone(): Unit = {
    val standIn = new RaltatoHostStandIn(sharedKey)
    val driver = startDriver(jobArgs(standIn, retries = 2))

    // The first connection is dropped at once; the driver is allowed 2 retries, so it connects
    // again and the second accept receives it.
    standIn.accept().get._2.close()
    val (client, socket) = standIn.accept().get
    assertNull(client.testConnection(new TestConnectionRequest()).header)
    socket.close()
    // With the host side closed, further reconnects have nothing to reach and the driver thread
    // ends.
    standIn.close()

    driver.join(30000)
    assertFalse(driver.isAlive)
  }
}

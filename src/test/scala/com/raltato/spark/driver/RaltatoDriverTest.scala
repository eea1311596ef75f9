/*
 * Starts the driver in a background thread on a free port and calls it the way a client would,
 * over framed compact Thrift on a socket and over HTTP. Before Spark is initialized, requests come
 * back with header codes, and exit still ends the driver thread. The tests also check that start
 * throws RuntimeException for an unknown protocol or a missing settings file, and how command-line
 * arguments become a key-value map.
 */
package com.raltato.spark.driver

import com.raltato.spark.driver.TestClients._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class RaltatoDriverTest {

  @Test
  def startsFromItsArgumentsAndServesFramedCompactThrift(): Unit = {
    val port = freePort()
    val driver = startDriver(driverArgs(port))
    val (client, transport) = connect(port)

    // testConnection answers with no header at all, while checkVersion comes back with
    // NotInitialized and a reason.
    assertNull(client.testConnection(new TestConnectionRequest()).header)
    val version = client.checkVersion(new GenericRequest(header))
    assertEquals(ResponseCode.NotInitialized, version.header.code)
    assertEquals("Driver not initialized", version.header.reason)

    // exit reports the Spark state it found and stops the driver all the same.
    assertEquals(ResponseCode.NotInitialized, client.exit(new GenericRequest(header)).header.code)
    transport.close()
    driver.join(30000)
    assertFalse(driver.isAlive)
  }

  @Test
  def servesTheSameCallsOverHttp(): Unit = {
    val port = freePort()
    val driver = startDriver(driverArgs(port, "raltato.driver.protocol" -> "HTTP"))
    val (client, _) = connect(port, http = true)

    // The key "other" is not the test key, so the call is refused as Unauthorized.
    assertEquals(ResponseCode.Unauthorized, client.checkVersion(new GenericRequest(new RequestHeader("other", "2.0"))).header.code)

    // The server stops inside this request, so its own response is not delivered.
    assertThrows(classOf[Exception], () => client.exit(new GenericRequest(header)))
    driver.join(30000)
    assertFalse(driver.isAlive)
  }

  @Test
  def anUnknownProtocolOrAMissingSettingsFileStopsTheStart(): Unit = {
    val unknown = assertThrows(classOf[RuntimeException],
      () => RaltatoDriver.start(driverArgs(freePort(), "raltato.driver.protocol" -> "udp")))
    assertEquals("Unknown protocol udp", unknown.getMessage)

    val missing = assertThrows(classOf[RuntimeException],
      () => RaltatoDriver.start(driverArgs(freePort(), "raltato.config.path" -> "conf/missing.xml")))
    assertEquals("File conf/missing.xml doesn't exist", missing.getMessage)
  }

  @Test
  def anArgumentValueIsEverythingAfterTheFirstEquals(): Unit = {
    // The second argument has two equals signs, and only the first one splits key from value, so
    // the value stays "a=b".
    val args = RaltatoDriver.parseArgs(Array("raltato.shared-key=MDEyMzQ1Njc4OWFiY2RlZg==", "spark.opts=a=b"))
    assertEquals(Map("raltato.shared-key" -> "MDEyMzQ1Njc4OWFiY2RlZg==", "spark.opts" -> "a=b"), args)
  }
}

/*
 * Helpers shared by the driver tests. They build argument maps for RaltatoDriver.start, run the
 * driver on a daemon thread, and connect a client that keeps retrying until the server answers.
 * The request builders stamp every request with the test key and the dialect version. appContext
 * builds the same object graph but only configures it, so tests can call its services directly.
 */
package com.raltato.spark.driver

import java.net.ServerSocket
import java.util

import org.apache.thrift.protocol.TCompactProtocol
import org.apache.thrift.transport.{THttpClient, TSocket, TTransport}
import org.apache.thrift.transport.layered.TFramedTransport

/**
 * Starts the driver the way its main does, on a free port, and connects clients to it.
 */
object TestClients {
  val ApiKey = "test-key"

  /**
   * The API key and DialectInfo.DIALECT version pass the key and version header checks.
   */
  def header: RequestHeader = new RequestHeader(ApiKey, DialectInfo.DIALECT)

  /** The driver's object graph as RaltatoDriver.start builds it, without its server running. */
  def appContext(port: Int = 4711): AppBeanContext = {
    val context = new AppBeanContext()
    context.raltatoDriverConfiguration.initialize(driverArgs(port))
    context
  }

  def initializeRequest(parameters: (String, String)*): InitializeSparkRequest = {
    val sparkParameters = new util.HashMap[String, String]()
    // The Spark UI is off by default; a caller pair with the same key replaces this entry, because
    // it is put later.
    sparkParameters.put("spark.ui.enabled", "false")
    parameters.foreach { case (key, value) => sparkParameters.put(key, value) }
    // The null and the empty mutable map leave those request fields for a test to fill in after
    // building.
    new InitializeSparkRequest(header, sparkParameters, null, new util.HashMap[String, String]())
  }

  def sqlRequest(sql: String, jobGroupId: String = "job", metadata: SqlRequestMetadata = null): RunSqlRequest = {
    val request = new RunSqlRequest()
    request.setHeader(header)
    request.setSql(sql)
    request.setJobGroupId(jobGroupId)
    request.setSchedulerPoolName("default")
    request.setMetadata(metadata)
    request
  }

  def freePort(): Int = {
    val socket = new ServerSocket(0)
    // Port 0 asks the OS for a free port, and closing the socket frees that port for the driver to
    // bind.
    try socket.getLocalPort finally socket.close()
  }

  def driverArgs(port: Int, extra: (String, String)*): Map[String, String] =
    // The extra pairs are appended after the defaults, so a pair with the same key replaces the
    // default, as the protocol and settings-path tests rely on.
    Map("raltato.config.path" -> "conf/raltato-site.xml", "raltato.api.key" -> ApiKey,
      "raltato.driver.port" -> port.toString) ++ extra

  /** Runs RaltatoDriver.start on its own thread; the thread ends when the driver has shut down. */
  def startDriver(args: Map[String, String]): Thread = {
    val thread = new Thread(() => RaltatoDriver.start(args))
    // A daemon thread, so a driver that never shuts down cannot keep the JVM alive after the
    // tests.
    thread.setDaemon(true)
    thread.start()
    thread
  }

  def connect(port: Int, http: Boolean = false): (RunSqlService.Client, TTransport) = {
    // Retries every 200 ms for up to 30 seconds while the server starts up; after the deadline the
    // guard no longer matches and the last exception propagates.
    val deadline = System.currentTimeMillis() + 30000
    while (true) {
      val transport =
        if (http) new THttpClient(s"http://localhost:$port/raltato")
        else new TFramedTransport(new TSocket("localhost", port))
      try {
        val client = new RunSqlService.Client(new TCompactProtocol(transport))
        transport.open()
        // A full round trip proves that the server answers calls, not only that the socket opened.
        client.testConnection(new TestConnectionRequest())
        return (client, transport)
      } catch {
        case e: Exception if System.currentTimeMillis() < deadline =>
          // Each failed attempt closes its transport, and the next pass builds a fresh one.
          transport.close()
          Thread.sleep(200)
      }
    }
    // The loop only ends by return or throw; this line only gives the method a result type.
    throw new IllegalStateException("unreachable")
  }
}

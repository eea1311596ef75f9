/*
 * Keeps a Thrift server supplied with connections that the driver opens out to Raltato itself.
 * Each connect sends a hello struct over a new socket. When the reply status is "OK", it hands
 * that socket to serverTransport, whose accept returns it to the TThreadPoolServer as if a client
 * had connected. start must run first: it makes the first connection, builds the pool and then
 * blocks in serve. When the pool reports no workers left, the inner handler redials with retries
 * and calls stop if every try fails.
 */
package com.raltato.spark.driver.communication

import java.io.IOException
import java.net.Socket
import java.util.concurrent.{SynchronousQueue, TimeUnit}

import com.raltato.spark.driver.jobserver.RaltatoJobArguments
import com.raltato.spark.driver.{OpenReverseConnectionRequest, OpenReverseConnectionResponse, OpenReversePortHelloMessage, OpenReversePortHelloMessageResponse, ProcessorFactory, RaltatoSparkException}
import org.apache.log4j.{LogManager, Logger}
import org.apache.thrift.protocol.TBinaryProtocol
import org.apache.thrift.server.TThreadPoolServer
import org.apache.thrift.server.TThreadPoolServer.Args
import org.apache.thrift.transport.{TSocket, TTransportFactory}

/**
 * Runs a Thrift server whose accepted connections are sockets this driver opens itself towards
 * Raltato and hands over through serverTransport.
 */
class RaltatoReverseChannelService(var serverTransport: RaltatoReverseServerTransport, var processorFactory: ProcessorFactory) {
  @throws[Exception]
  def start(raltatoJobArguments: RaltatoJobArguments): Unit = {
    // Connecting before any server exists means a failed first hello throws out of start before a
    // server is built. A successful socket already waits in serverTransport for the first accept.
    connectToRaltato(raltatoJobArguments)
    this.raltatoJobArguments = raltatoJobArguments

    val serverArgs = new Args(serverTransport)
    // A SynchronousQueue has no capacity, so a task passes only to a thread ready to take it and
    // is never buffered.
    val executorQueue = new SynchronousQueue[Runnable]

    // Pool bounds come from the Thrift Args defaults, since serverArgs has not been configured yet
    // at this point.
    val threadPoolExecutor = RaltatoConnectionThreadPoolExecutor(
      serverArgs.minWorkerThreads,
      serverArgs.maxWorkerThreads,
      60L,
      TimeUnit.SECONDS,
      executorQueue
    )

    // Reconnects to Raltato once every served connection has been dropped
    val connectionToRaltatoLostHandler = new ConnectionToRaltatoLostHandler(this, raltatoJobArguments)
    threadPoolExecutor.setEmptyHandler(connectionToRaltatoLostHandler)

    serverArgs.processorFactory(processorFactory)
      .transportFactory(new TTransportFactory)
      .protocolFactory(new TBinaryProtocol.Factory)
      .executorService(threadPoolExecutor)

    threadPoolServer = new TThreadPoolServer(serverArgs)
    // serve blocks the calling thread until the server is stopped, so start returns only after
    // stop.
    threadPoolServer.serve
  }

  class ConnectionToRaltatoLostHandler(var channelService: RaltatoReverseChannelService, var raltatoJobArguments: RaltatoJobArguments) extends ThreadPoolEmptyHandler {
    override def threadPoolEmpty: Unit = {
      RaltatoReverseChannelService.logger.info("All connections to raltato lost, trying to reconnect.")
      val reconnectRetryCount: Int = raltatoJobArguments.getReconnectRetryCount
      var retry = 0
      // A negative retry count loops until a reconnect succeeds. For example, a count of 3 allows
      // three attempts, each failure followed by a pause, and then stop is called.
      while ( {
        retry < reconnectRetryCount || reconnectRetryCount < 0
      }) {
        try {
          channelService.connectToRaltato(raltatoJobArguments)
          // On success the new socket waits in serverTransport for the server to accept, so the
          // job carries on.
          return
        } catch {
          case e: Exception =>
            RaltatoReverseChannelService.logger.error("Cannot reconnect to raltato", e)
            try Thread.sleep(raltatoJobArguments.getReconnectPauseMiliseconds)
            catch {
              case e1: InterruptedException =>
                // An interrupt during the pause ends the handler without calling stop.
                return
            }
        }
        retry += 1
      }
      RaltatoReverseChannelService.logger.info("All connections to raltato lost, raltato not responding, closing job")
      channelService.stop
    }
  }

  private var threadPoolServer: TThreadPoolServer = null
  private var stopped = false
  private var raltatoJobArguments: RaltatoJobArguments = null

  /**
   * The flag makes repeated calls stop the server only once and makes openReversePort refuse any
   * later reconnect.
   */
  def stop: Unit = {
    if (!stopped) {
      threadPoolServer.stop
      stopped = true
    }
  }

  @throws[Exception]
  def connectToRaltato(raltatoJobArguments: RaltatoJobArguments): Unit = {
    val request = new OpenReverseConnectionRequest

    request.setRaltatoHost(raltatoJobArguments.getRaltatoHostname)
    request.setRaltatoReversePort(raltatoJobArguments.getRaltatoReversePort)

    val helloMessage = new OpenReversePortHelloMessage
    helloMessage.setSharedKey(raltatoJobArguments.getSharedKey)
    helloMessage.setClusterId(raltatoJobArguments.getRaltatoClusterId)
    helloMessage.setRaltatoInstanceId(raltatoJobArguments.getRaltatoInstanceId)
    helloMessage.setJobId(raltatoJobArguments.getExternalJobId)
    // Every reverse connection announces the same fixed channel id.
    helloMessage.setChannelId("1")
    request.setHelloMessage(helloMessage)

    val response = openReversePort(request)

    if (!response.isSuccess) {
      // The error message from the response is not carried into this exception.
      throw new IOException("Cannot connect back to Raltato")
    }
  }

  @throws[Exception]
  def openReversePort(request: OpenReverseConnectionRequest): OpenReverseConnectionResponse = {
    // The check runs before any socket is opened, so a stopped job makes no new connection.
    if (stopped) throw new RaltatoSparkException("", "Job has been stopped, cannot connect to Raltato")

    val clientSocket = new Socket(request.getRaltatoHost, request.getRaltatoReversePort)
    val helloMessage = request.getHelloMessage
    val transportSocket = new TSocket(clientSocket)
    val binaryProtocol = new TBinaryProtocol(transportSocket)

    // The hello goes out as a bare struct, but the reply is read inside a message envelope, so
    // Raltato must answer with readMessageBegin-compatible framing.
    helloMessage.write(binaryProtocol)
    transportSocket.flush()

    val helloMessageResponse = new OpenReversePortHelloMessageResponse
    binaryProtocol.readMessageBegin
    helloMessageResponse.read(binaryProtocol)
    binaryProtocol.readMessageEnd
    val response = new OpenReverseConnectionResponse
    // Scala == compares string contents, so any status other than exactly "OK", including null,
    // takes the failure branch.
    if (helloMessageResponse.getStatus == "OK") {
      // Only a socket whose hello got status "OK" is queued; the server then serves calls from
      // Raltato over it.
      serverTransport.putTransport(transportSocket)
      response.setSuccess(true)
    }
    else {
      response.setSuccess(false)
      response.setErrorMessage(helloMessageResponse.getErrorMessage)
    }
    response
  }
}

object RaltatoReverseChannelService {
  /**
   * One logger is shared by every instance and by the inner reconnect handler.
   */
  protected var logger: Logger = LogManager.getLogger(classOf[RaltatoReverseChannelService])
}

/*
 * Exposes the processors from a ProcessorFactory over either a raw Thrift socket or HTTP, chosen
 * by the configured protocol and port. start blocks the calling thread until the chosen server
 * exits, so stop has to be called from another thread. stop then halts whichever server field
 * start assigned.
 */
package com.raltato.spark.driver

import java.util.concurrent.{SynchronousQueue, ThreadPoolExecutor, TimeUnit}

import org.apache.hadoop.util.Shell
import org.apache.log4j.LogManager
import org.apache.thrift.protocol.TCompactProtocol
import org.apache.thrift.server.{TServlet, TThreadPoolServer}
import org.apache.thrift.transport.TServerSocket
import org.apache.thrift.transport.layered.TFramedTransport
import org.eclipse.jetty.server.{Server, ServerConnector}
import org.eclipse.jetty.servlet.{ServletContextHandler, ServletHolder}
import org.eclipse.jetty.util.thread.ExecutorThreadPool

class RaltatoServer(val configuration: RaltatoDriverConfiguration, val processorFactory: ProcessorFactory) {

  private val logger = LogManager.getLogger(classOf[RaltatoServer])
  private var threadPoolServer: TThreadPoolServer = null
  private var httpServer: Server = null
  /**
   * Both branches block; a protocol other than thrift or http throws before any socket is opened.
   */
  def start(): Unit = {
    val port = configuration.getServerPort
    val protocol = configuration.getServerProtocol
    if (protocol == "thrift")
      startThreadPoolThriftServer(port)
    else if (protocol == "http")
      startThreadPoolHttpServer(port)
    else
      throw new RuntimeException(s"Unknown protocol $protocol")
  }

  /**
   * Only the server that start created is non-null, so the other one is skipped.
   */
  def stop(): Unit = {
    if (threadPoolServer != null)
      threadPoolServer.stop()
    if (httpServer != null)
      httpServer.stop()
  }

  private def startThreadPoolThriftServer(port:Int): Unit = {
    logger.info(s"starting thrift server on port $port")
    // Clients must use framed transport and the compact protocol to talk to this server.
    val serverTransport = new TServerSocket(port)
    val serverArgs = new TThreadPoolServer.Args(serverTransport)
      .processorFactory(processorFactory)
      .transportFactory(new TFramedTransport.Factory())
      .protocolFactory(new TCompactProtocol.Factory())
    threadPoolServer = new TThreadPoolServer(serverArgs)
    // serve runs the accept loop on this thread until stop is called.
    threadPoolServer.serve()
  }

  private def startThreadPoolHttpServer(port:Int): Unit = {
    logger.info(s"starting http server on port $port")
    // One core thread, at most 32 threads, and extra threads dropped after 10 seconds idle; a
    // SynchronousQueue holds no tasks, so when all 32 threads are busy a new task is rejected
    // instead of queued.
    val executorService = new ThreadPoolExecutor(1, 32, 10, TimeUnit.SECONDS, new SynchronousQueue[Runnable]())
    val threadPool = new ExecutorThreadPool(executorService)
    httpServer = new Server(threadPool)

    val connector = new ServerConnector(httpServer)
    connector.setPort(port)
    // Address reuse is on everywhere except Windows.
    connector.setReuseAddress(!Shell.WINDOWS)
    // Connections idle for 10000 ms are closed.
    connector.setIdleTimeout(10000)
    httpServer.addConnector(connector)

    // One processor is fetched here and shared by every HTTP request.
    val processor = processorFactory.getProcessor(null)
    val servlet = new TServlet(processor, new TCompactProtocol.Factory())
    val httpPath = "/raltato"

    val context = new ServletContextHandler(ServletContextHandler.SESSIONS)
    context.setContextPath("/")
    httpServer.setHandler(context)
    val servletHolder = new ServletHolder(servlet)
    // The endpoint is /raltato, taking compact-protocol bodies.
    context.addServlet(servletHolder, httpPath)

    httpServer.start()

    // join keeps start blocked until the Jetty server stops.
    httpServer.join()
  }
}

package com.raltato.spark.driver.communication

import java.util.concurrent.LinkedBlockingQueue

import org.apache.thrift.transport.{TServerTransport, TTransport, TTransportException}

/**
 * Server transport that never listens on a port: accept returns the transports given to
 * putTransport, in the order they were put.
 */
class RaltatoReverseServerTransport extends TServerTransport {
  private val connectionsQueue = new LinkedBlockingQueue[TTransport]

  def putTransport(transport: TTransport): Unit = {
    try connectionsQueue.put(transport)
    catch {
      case e: InterruptedException =>
        // The queue is unbounded, so put only fails on interruption, which is rethrown unchecked.
        throw new RuntimeException(e)
    }
  }

  @throws[TTransportException]
  def listen(): Unit = { }

  def close(): Unit = {
    active = false
    // Interrupting the thread blocked in accept makes take throw, so the pending accept ends
    // with a TTransportException.
    if (listenThread != null) listenThread.interrupt()
  }

  // TThreadPoolServer.stop wakes the blocked accept through this.
  override def interrupt(): Unit = close()

  // Blocks until a transport opened towards Raltato is handed over via putTransport
  @throws[TTransportException]
  override def accept(): TTransport = {
    // Remembered so close knows which thread to interrupt.
    listenThread = Thread.currentThread
    try connectionsQueue.take
    catch {
      case e: InterruptedException =>
        throw new TTransportException("Queue listening interrupted")
    }
  }

  private var active = true
  private var listenThread: Thread = null
}

package com.raltato.stubs

import java.net.{ServerSocket, Socket}
import java.util
import java.util.Base64

import com.raltato.spark.driver._
import org.apache.thrift.protocol.{TBinaryProtocol, TMessage, TMessageType}
import org.apache.thrift.transport.TSocket

/**
 * Stand-in for the Raltato host's side of the reverse channel, since the host is not here. It
 * listens on a port for the driver's connections, reads each one's hello, answers "OK" when the
 * hello carries its own shared key and an error status otherwise, and then calls the driver as a
 * RunSqlService client over that same socket.
 */
class RaltatoHostStandIn(sharedKey: Array[Byte], port: Int = 0) {
  private val server = new ServerSocket(port)

  def localPort: Int = server.getLocalPort

  /**
   * Waits for the driver's next connection and answers its hello. Returns a client over that
   * socket, or None when the hello was refused (the socket is then closed).
   */
  def accept(): Option[(RunSqlService.Client, Socket)] = {
    val socket = server.accept()
    val protocol = new TBinaryProtocol(new TSocket(socket))
    val hello = new OpenReversePortHelloMessage()
    hello.read(protocol)
    val accepted = util.Arrays.equals(hello.getSharedKey, sharedKey)
    val response = if (accepted) new OpenReversePortHelloMessageResponse("OK", null)
      else new OpenReversePortHelloMessageResponse("Refused", s"Unknown shared key from job ${hello.getJobId}")
    // The driver reads the answer inside a message envelope.
    protocol.writeMessageBegin(new TMessage("openReversePort", TMessageType.REPLY, 0))
    response.write(protocol)
    protocol.writeMessageEnd()
    protocol.getTransport.flush()
    if (accepted) Some((new RunSqlService.Client(protocol), socket))
    else {
      socket.close()
      None
    }
  }

  def close(): Unit = server.close()
}

object RaltatoHostStandIn {

  /**
   * Arguments: port, shared key (Base64), the driver's api key, then SQL statements to run. Serves
   * one connection of the driver, prints what each call returns, then drops it and ends.
   */
  def main(args: Array[String]): Unit = {
    val standIn = new RaltatoHostStandIn(Base64.getDecoder.decode(args(1)), args(0).toInt)
    println(s"Listening on port ${standIn.localPort}")
    standIn.accept() match {
      case None => println("Hello refused: wrong shared key")
      case Some((client, socket)) =>
        val header = new RequestHeader(args(2), DialectInfo.DIALECT)
        println(client.testConnection(new TestConnectionRequest()))
        println(client.initializeSpark(new InitializeSparkRequest(header, new util.HashMap(), null, new util.HashMap())))
        println(client.checkVersion(new GenericRequest(header)))
        for (sql <- args.drop(3)) {
          val request = new RunSqlRequest()
          request.setHeader(header)
          request.setSql(sql)
          request.setJobGroupId("stand-in")
          println(client.executeSqlBinary(request))
        }
        socket.close()
    }
    standIn.close()
  }
}

/*
 * Hands Thrift a request processor that wraps the RunSqlServiceImpl bean held by the application
 * context.
 */
package com.raltato.spark.driver

import org.apache.thrift.{TProcessor, TProcessorFactory}
import org.apache.thrift.transport.TTransport

class ProcessorFactory(var applicationContext: AppBeanContext) extends TProcessorFactory(null) {

  /**
   * The transport is ignored. On each call it reads runSqlServiceImpl from the context as it
   * stands then, and because applicationContext is a var, a replaced context is picked up by later
   * calls.
   */
  override def getProcessor(trans: TTransport): TProcessor = {
    val serviceImpl = applicationContext.runSqlServiceImpl
    new RunSqlService.Processor[RunSqlServiceImpl](serviceImpl)
  }
}

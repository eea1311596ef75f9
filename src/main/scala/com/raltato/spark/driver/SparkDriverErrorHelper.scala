/*
 * Turns a Throwable into a SparkDriverError holding its message and full stack trace, and builds a
 * one-line description of a failed command; both use stackTraceToString, which renders the trace
 * into memory.
 */
package com.raltato.spark.driver

import java.io.StringWriter

object SparkDriverErrorHelper {
  def createError(ex : Throwable) : SparkDriverError = {
    // The message goes to stdout and the trace to stderr before the error object is built.
    System.out.println(ex.getMessage)
    ex.printStackTrace()

    val errorResult = new SparkDriverError()
    errorResult.setError(ex.getMessage)
    errorResult.setStackTrace(stackTraceToString(ex))
    errorResult
  }

  def stackTraceToString(ex : Throwable) : String ={
    val sw = new StringWriter
    val pw = new java.io.PrintWriter(sw)
    ex.printStackTrace(pw)
    sw.toString
  }

  def createExceptionString(ex : Throwable, commandName : String) : String = {
    val stackTraceString = SparkDriverErrorHelper.stackTraceToString(ex)
    s"Exception thrown during execution of command: ${commandName} Exception: ${ex.getMessage} StackTrace: ${stackTraceString}"
  }
}

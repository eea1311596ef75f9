package com.raltato.spark.driver.communication

/**
 * Callback for a thread pool that has no workers left; here it signals that every connection to
 * Raltato has dropped.
 */
trait ThreadPoolEmptyHandler {
  def threadPoolEmpty: Unit
}

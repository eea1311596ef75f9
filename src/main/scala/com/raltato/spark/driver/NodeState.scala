/*
 * Lists the states a driver node can be in, such as Standby and Active.
 */
package com.raltato.spark.driver

object NodeState extends Enumeration {
  type NodeState = Value
  val Unknown, WaitingLeaderResult, Standby, Active = Value
}

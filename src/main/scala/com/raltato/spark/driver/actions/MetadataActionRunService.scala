/*
 * Turns a batch of incoming change actions into command objects through the factory and passes the
 * whole list to the maintenance service, whose responses are returned unchanged.
 */
package com.raltato.spark.driver.actions

import java.util

import com.raltato.spark.driver.{MetadataChangeAction, MetadataChangeActionResponse}
import com.raltato.spark.driver.metadata.MetadataMaintenanceService

import scala.collection.JavaConversions._

class MetadataActionRunService(var maintenanceService : MetadataMaintenanceService, var metadataChangeActionCommandFactory : MetadataChangeActionCommandFactory ){

  def executeMetadataActions(metadataChangeActions : util.List[MetadataChangeAction]) : util.List[MetadataChangeActionResponse] = {
    val commands = createCommands(metadataChangeActions)
    maintenanceService.executeCommands(commands)
  }

  private def createCommands(metadataChangeActions : util.List[MetadataChangeAction]) : util.List[MetadataChangeActionCommand] = {
    val commands = new util.ArrayList[MetadataChangeActionCommand]()
    // Commands keep the input order, one per action; an action the factory can't map throws here,
    // so no command in the batch reaches the maintenance service.
    for (metadataChangeAction <- metadataChangeActions) {
      val command = metadataChangeActionCommandFactory.createCommand(metadataChangeAction)
      commands.add(command)
    }
    return commands
  }
}

/*
 * A serializable queue name, under the key queue_name, paired with a list of ActiveMQ credentials.
 */
package com.dordelia.uprox.consoleunified.domain.pojo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Credentials(@SerialName("queue_name") val queueName: String, val credentials: List<ActiveMQCredentials>)

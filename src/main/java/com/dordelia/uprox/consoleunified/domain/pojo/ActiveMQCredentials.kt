package com.dordelia.uprox.consoleunified.domain.pojo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The username is stored under the JSON key user_name. The password is serialized but left out of
 * toString.
 */
@Serializable
data class ActiveMQCredentials(val url: String, @SerialName("user_name") val username: String, val password: String) {
    // The password is kept out of the string form
    override fun toString(): String = "ActiveMQCredentials(url=$url, username=$username)"
}

// Stand-in for the Paper API: a sender keeps and prints each message that it receives.
package org.bukkit.command

open class CommandSender(val name: String, private val admin: Boolean) {
    val received = mutableListOf<String>()

    fun sendMessage(message: String) {
        received += message
        println("[$name] $message")
    }

    fun hasPermission(permission: String) = admin
}

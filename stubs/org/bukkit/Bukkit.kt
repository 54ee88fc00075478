// Stand-in for the Paper API: only the members that ServerInfo calls.
package org.bukkit

import org.bukkit.entity.Player

object Bukkit {
    internal lateinit var server: Server

    fun getOnlinePlayers(): Collection<Player> = server.onlinePlayers
}

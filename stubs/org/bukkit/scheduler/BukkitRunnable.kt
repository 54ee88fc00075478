// Stand-in for the Paper API: a task that the stand-in server runs on its ticks.
package org.bukkit.scheduler

import org.bukkit.plugin.java.JavaPlugin

abstract class BukkitRunnable : Runnable {
    internal var nextTick = 0L
    internal var period = 0L

    fun runTaskTimer(plugin: JavaPlugin, delay: Long, period: Long) {
        nextTick = plugin.server.currentTick + delay
        this.period = period
        plugin.server.tasks += this
    }
}

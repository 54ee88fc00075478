/*
 * Runs a Bukkit plugin that measures ticks per second, CPU load and JVM heap use, and shows them
 * under a configurable title in the tab list header and footer and in reply to the serverinfo
 * command. onEnable reads the title from config and registers the inner command handler. It then
 * starts three repeating tasks: a per-tick timer that turns gaps between ticks into TPS, a CPU
 * sampler every 20 ticks, and a tab list refresh every 20 ticks. The samplers write the tps and
 * cpuUsage fields, and the tab list and info text read them. A title set by command is saved to
 * config and redrawn at once.
 */
package org.beltania.server_info

import java.lang.management.ManagementFactory
import java.text.DecimalFormat
import java.util.ArrayList

import net.kyori.adventure.text.Component

import org.bukkit.Bukkit
import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender
import org.bukkit.command.TabCompleter
import org.bukkit.entity.Player
import org.bukkit.plugin.java.JavaPlugin
import org.bukkit.scheduler.BukkitRunnable

class Server_info : JavaPlugin() {

    /**
     * Set when the plugin object is built, so the first gap the TPS task measures is not a real
     * tick interval and is discarded.
     */
    private var lastTickTime = System.currentTimeMillis()
    private var tickCount = 0
    /**
     * Rolling window of tick gaps in milliseconds, capped at 600 entries, which is about 30
     * seconds at 20 TPS.
     */
    private val tickTimeList = ArrayList<Long>()
    /**
     * Starts at 20, so the displays read full speed until the first real sample arrives.
     */
    private var tps = 20.0
    /**
     * Prints up to two decimals and drops trailing zeros, so 19.5 shows as 19.5 and 20.0 as 20.
     */
    private val df = DecimalFormat("#.##")
    private var serverTitle = "Paper"

    private var cpuUsage = 0.0
    /**
     * Previous summed thread CPU time in nanoseconds and its wall-clock time in ms, used only by
     * the thread-time branch; zero means no earlier sample.
     */
    private var lastCpuTime = 0L
    private var lastSampleTime = 0L

    override fun onEnable() {
        // Copies the bundled config.yml into the data folder if it is absent, so loadConfiguration
        // has a file to read.
        saveDefaultConfig()
        loadConfiguration()

        // One object serves as both executor and tab completer; if plugin.yml does not declare the
        // command, getCommand returns null and nothing is registered.
        getCommand("serverinfo")?.let { command ->
            val executor = ServerInfoCommand(this)
            command.setExecutor(executor)
            command.setTabCompleter(executor)
        }

        startTPSCalculation()
        startCPUMonitor()

        startTabListUpdater()

        logger.info("ServerInfo plugin has been enabled!")
    }

    override fun onDisable() {
        logger.info("ServerInfo plugin has been disabled!")

        saveConfig()
    }

    private fun loadConfiguration() {
        serverTitle = config.getString("server-title") ?: "Paper"
        // If the key was missing, the default title is written back and saved so the file then
        // holds an editable entry.
        if (!config.contains("server-title")) {
            config.set("server-title", serverTitle)
            saveConfig()
        }
    }

    /**
     * Saves the title and pushes the new header to players right away instead of waiting up to 20
     * ticks for the next refresh.
     */
    fun setServerTitle(title: String) {
        serverTitle = title
        config.set("server-title", title)
        saveConfig()

        updateTabList()
    }

    private fun startTPSCalculation() {
        object : BukkitRunnable() {
            override fun run() {
                tickCount++
                val now = System.currentTimeMillis()
                val elapsed = now - lastTickTime
                lastTickTime = now

                // Skips the first run, whose gap is measured from construction rather than from a
                // previous tick.
                if (tickCount > 1) {
                    tickTimeList.add(elapsed)
                }

                while (tickTimeList.size > 600) {
                    tickTimeList.removeAt(0)
                }

                if (tickTimeList.isNotEmpty()) {
                    // An average gap of 50 ms gives 1000 / 50 = 20 TPS, and 60 ms gives about
                    // 16.67; values are capped at 20 because a short gap can exceed it.
                    val avgTickTime = tickTimeList.average()
                    tps = 1000.0 / avgTickTime
                    tps = tps.coerceIn(0.0, 20.0)
                }
            }
        }.runTaskTimer(this, 1L, 1L)
    }

    private fun startCPUMonitor() {
        object : BukkitRunnable() {
            override fun run() {
                updateCPUUsage()
            }
        }.runTaskTimer(this, 20L, 20L)
    }

    private fun updateCPUUsage() {
        try {
            val osBean = ManagementFactory.getOperatingSystemMXBean()
            if (osBean is com.sun.management.OperatingSystemMXBean) {
                // processCpuLoad is a 0 to 1 fraction of the whole machine, so 0.25 shows as 25%;
                // a negative value, given while the load is not available, shows as 0%.
                cpuUsage = osBean.processCpuLoad * 100
                cpuUsage = cpuUsage.coerceIn(0.0, 100.0)
            } else {
                val runtime = Runtime.getRuntime()
                val processors = runtime.availableProcessors()
                val bean = ManagementFactory.getThreadMXBean()

                if (bean.isThreadCpuTimeSupported && bean.isThreadCpuTimeEnabled) {
                    var totalCpuTime = 0L
                    for (threadId in bean.allThreadIds) {
                        val cpuTime = bean.getThreadCpuTime(threadId)
                        if (cpuTime >= 0) {
                            totalCpuTime += cpuTime
                        }
                    }

                    val now = System.currentTimeMillis()
                    if (lastCpuTime > 0 && lastSampleTime > 0) {
                        val elapsedCpu = totalCpuTime - lastCpuTime
                        // Converts the wall-clock gap from ms to ns so it matches the thread CPU
                        // times.
                        val elapsedTime = (now - lastSampleTime) * 1000000

                        if (elapsedTime > 0) {
                            // Summed CPU time over all cores: 2e9 ns of CPU in 1e9 ns of wall time
                            // on 4 processors gives 2e9 × 100 / 4e9 = 50%.
                            cpuUsage = (elapsedCpu * 100.0) / (elapsedTime * processors)
                            cpuUsage = cpuUsage.coerceIn(0.0, 100.0)
                        }
                    }
                    // The first run only stores this baseline, so cpuUsage keeps its old value
                    // until the second sample.
                    lastCpuTime = totalCpuTime
                    lastSampleTime = now
                } else {
                    val activeThreads = ManagementFactory.getThreadMXBean().threadCount
                    logger.warning("§4Accuarte CPU Monitoring isnt supported! Check Server for Issues!")
                    // Rough estimate from the live thread count: 40 threads on 4 processors gives
                    // 40 × 100 / 80 = 50%.
                    cpuUsage = (activeThreads * 100.0) / (processors * 20.0)
                    cpuUsage = cpuUsage.coerceIn(0.0, 100.0)
                }

            }
        } catch (e: Exception) {
            logger.warning("Failed to calculate CPU usage: ${e.message}")
            // On any failure the display falls back to 0% rather than keeping a stale value.
            cpuUsage = 0.0
        }
    }

    private fun startTabListUpdater() {
        object : BukkitRunnable() {
            override fun run() {
                updateTabList()
            }
        }.runTaskTimer(this, 20L, 20L)
    }

    /**
     * Builds the header and footer once and sends the same components to each online player.
     */
    private fun updateTabList() {
        val header = getTabListHeader()
        val footer = getTabListFooter()

        for (player in Bukkit.getOnlinePlayers()) {
            player.sendPlayerListHeaderAndFooter(header, footer)
        }
    }

    private fun getTabListHeader(): Component {
        return Component.text(
            "§6§l${serverTitle}" +
                    "\n§r§7Online players: §f${server.onlinePlayers.size} / §d${server.maxPlayers}"
        )
    }

    private fun getTabListFooter(): Component {
        val runtime = Runtime.getRuntime()
        // Integer division truncates to whole megabytes; used heap is allocated minus free, and
        // the footer shows it against maxMemory.
        val maxMemory = runtime.maxMemory() / (1024 * 1024)
        val allocatedMemory = runtime.totalMemory() / (1024 * 1024)
        val freeMemory = runtime.freeMemory() / (1024 * 1024)
        val usedMemory = allocatedMemory - freeMemory

        // Same thresholds as formatTPS: 18 and above, then 15 and above, then lower.
        val tpsColor = when {
            tps >= 18.0 -> "§2"
            tps >= 15.0 -> "§e"
            else -> "§c"
        }

        return Component.text(
            "\n§7RAM: §f${formatMemory(usedMemory)} / ${formatMemory(maxMemory)}" +
                    "\n§7CPU: ${formatCPU(cpuUsage)}%" +
                    "\n§7TPS: $tpsColor${df.format(tps)}"
        )
    }

    /**
     * Unlike the footer, this text shows used heap against allocated heap and lists the max heap
     * on its own line.
     */
    fun getServerInfo(): String {
        val runtime = Runtime.getRuntime()
        val maxMemory = runtime.maxMemory() / (1024 * 1024)
        val allocatedMemory = runtime.totalMemory() / (1024 * 1024)
        val freeMemory = runtime.freeMemory() / (1024 * 1024)
        val usedMemory = allocatedMemory - freeMemory

        return buildString {
            append("§6--- ServerInfo ---\n")
            append("§6Title: §f$serverTitle\n")
            append("§aRAM Usage: §f${formatMemory(usedMemory)} / ${formatMemory(allocatedMemory)}\n")
            append("§aMax RAM: §f${formatMemory(maxMemory)}\n")
            append("§aCPU Load: ${formatCPU(cpuUsage)}%\n")
            append("§aTPS: ${formatTPS(tps)}\n")
        }
    }

    private fun formatTPS(tps: Double): String {
        return when {
            tps >= 18.0 -> "§2${df.format(tps)}"
            tps >= 15.0 -> "§e${df.format(tps)}"
            else -> "§c${df.format(tps)}"
        }
    }

    /**
     * From 1000 MB up, the value is divided by 1024: 2048 shows as "2 GB" and 1000 as "0.98 GB",
     * while 999 stays "999 MB".
     */
    private fun formatMemory(valueInMB: Long): String {
        return if (valueInMB >= 1000) {
            val gb = valueInMB / 1024.0
            "${df.format(gb)} GB"
        } else {
            "$valueInMB MB"
        }
    }

    /**
     * Bands are inclusive at the top: 30.0 gets the first code and 70.0 the second.
     */
    private fun formatCPU(cpu: Double): String {
        return when {
            cpu <= 30.0 -> "§2${df.format(cpu)}"
            cpu <= 70.0 -> "§e${df.format(cpu)}"
            else -> "§c${df.format(cpu)}"
        }
    }

    fun getPingForPlayer(player: Player): Int {
        return try {
            // Reads the ping from the player API. Any failure returns -1, which is then shown as
            // "-1ms".
            player.ping
        } catch (e: Exception) {
            logger.warning("Failed to get ping for player: ${e.message}")
            -1
        }
    }

    private inner class ServerInfoCommand(private val plugin: Server_info) : CommandExecutor, TabCompleter {
        override fun onCommand(sender: CommandSender, cmd: Command, label: String, args: Array<String>): Boolean {
            // Only the serverinfo command is handled; returning false for anything else makes
            // Bukkit show the command's usage.
            if (cmd.name.equals("serverinfo", ignoreCase = true)) {
                if (args.isNotEmpty()) {
                    // Unknown subcommands fall through to the info display below, as a bare
                    // command does.
                    when (args[0].lowercase()) {
                        "reload" -> {
                            if (!sender.hasPermission("serverinfo.admin")) {
                                sender.sendMessage("§cYou don't have permission to reload the plugin.")
                                return true
                            }
                            plugin.reloadConfig()
                            plugin.loadConfiguration()
                            sender.sendMessage("§aServerInfo plugin configuration reloaded.")
                            return true
                        }
                        "settitle", "title" -> {
                            if (!sender.hasPermission("serverinfo.admin")) {
                                sender.sendMessage("§cYou don't have permission to change the server title.")
                                return true
                            }
                            if (args.size < 2) {
                                sender.sendMessage("§cUsage: /serverinfo settitle <title>")
                                return true
                            }
                            // Joins all remaining arguments, so "settitle My Server" sets the
                            // title to "My Server".
                            val newTitle = args.copyOfRange(1, args.size).joinToString(" ")
                            plugin.setServerTitle(newTitle)
                            sender.sendMessage("§aServer title changed to: §f$newTitle")
                            return true
                        }
                    }
                }

                // Every sender gets the info text, but only players also get a ping line, because
                // console senders have no ping.
                sender.sendMessage(plugin.getServerInfo())

                if (sender is Player) {
                    val ping = plugin.getPingForPlayer(sender)
                    sender.sendMessage("§aYour Ping: §f${ping}ms")
                    sender.sendMessage("§6-- Powered by Kotlin --")
                }
                return true
            }
            return false
        }

        override fun onTabComplete(sender: CommandSender, command: Command, alias: String, args: Array<String>): List<String>? {
            // Completes only the first argument; returning null for later ones leaves completion
            // to Bukkit's default.
            if (command.name.equals("serverinfo", ignoreCase = true) && args.size == 1) {
                val completions = mutableListOf<String>()
                // Senders without the admin permission get an empty list, so they are offered no
                // subcommands.
                if (sender.hasPermission("serverinfo.admin")) {
                    completions.add("settitle")
                    completions.add("reload")
                }
                // Matches by prefix after lowercasing the typed text, so "RE" offers "reload".
                return completions.filter { it.startsWith(args[0].lowercase()) }
            }
            return null
        }
    }
}

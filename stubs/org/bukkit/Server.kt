// Stand-in for the Paper server: loads the plug-in that plugin.yml names, enables it, ticks its
// tasks, runs console lines and lets players join, and disables it on stop.
package org.bukkit

import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import org.bukkit.command.CommandSender
import org.bukkit.command.PluginCommand
import org.bukkit.entity.Player
import org.bukkit.plugin.java.JavaPlugin
import org.bukkit.scheduler.BukkitRunnable
import org.yaml.snakeyaml.Yaml

class Server(private val folder: File) {
    val onlinePlayers = mutableListOf<Player>()
    val maxPlayers = 20
    val console = CommandSender("CONSOLE", true)
    var running = true
        private set
    private lateinit var plugin: JavaPlugin
    internal val commands = mutableMapOf<String, PluginCommand>()
    internal val tasks = mutableListOf<BukkitRunnable>()
    internal var currentTick = 0L

    init {
        Bukkit.server = this
    }

    fun load() {
        val description = javaClass.classLoader.getResourceAsStream("plugin.yml")!!.use { Yaml().load<Map<String, Any>>(it) }
        val name = description["name"] as String
        (description["commands"] as Map<*, *>).keys.forEach { commands[it as String] = PluginCommand(it) }
        plugin = Class.forName(description["main"] as String).getDeclaredConstructor().newInstance() as JavaPlugin
        plugin.init(this, name, File(folder, "plugins/$name"))
        plugin.onEnable()
    }

    fun tick() {
        currentTick++
        for (task in tasks.filter { it.nextTick <= currentTick }) {
            task.nextTick += task.period
            task.run()
        }
    }

    /** Runs one console line as [sender]: join, as, tab, stop, or a command with or without "/". */
    fun run(line: String, sender: CommandSender = console) {
        val words = line.split(" ")
        when (words[0]) {
            "join" -> onlinePlayers += Player(words[1], words[2].toInt(), words.getOrNull(3) == "op")
            "as" -> run(words.drop(2).joinToString(" "), onlinePlayers.first { it.name == words[1] })
            "tab" -> println("[${sender.name}] tab: ${complete(line.substringAfter(' '), sender)}")
            "stop" -> stop()
            else -> {
                val label = words[0].removePrefix("/")
                val command = commands[label] ?: return sender.sendMessage("Unknown command: $label")
                command.execute(sender, label, words.drop(1).toTypedArray())
            }
        }
    }

    /** What the command's completer offers for the line's last word, else the names of the online players. */
    fun complete(line: String, sender: CommandSender): List<String> {
        val words = line.removePrefix("/").split(" ")
        val command = commands[words[0]] ?: return emptyList()
        return command.tabComplete(sender, words[0], words.drop(1).toTypedArray())
            ?: onlinePlayers.map { it.name }.filter { it.startsWith(words.last(), ignoreCase = true) }
    }

    fun stop() {
        plugin.onDisable()
        running = false
    }
}

/** Starts the server in the current folder: 20 ticks a second, console lines run between ticks. */
fun main() {
    System.setProperty("java.util.logging.SimpleFormatter.format", "[%3\$s] %4\$s: %5\$s%6\$s%n")
    val server = Server(File("."))
    val lines = LinkedBlockingQueue<String>()
    thread(isDaemon = true) {
        generateSequence(::readLine).forEach(lines::put)
        lines.put("stop")
    }
    server.load()
    var nextTick = System.currentTimeMillis()
    while (server.running) {
        server.tick()
        while (server.running) {
            val line = lines.poll() ?: break
            runCatching { server.run(line) }.onFailure { println("Could not run \"$line\": $it") }
        }
        nextTick += 50
        Thread.sleep(maxOf(0, nextTick - System.currentTimeMillis()))
    }
}

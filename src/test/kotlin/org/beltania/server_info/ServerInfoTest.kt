/*
 * Tests the ServerInfo plug-in end to end: start() builds a Server on a temporary folder and loads
 * it, which reads plugin.yml, creates the plug-in and enables it. Each test then drives it with
 * console lines, joins and ticks. Replies to a sender collect in its received list, which answer
 * clears before a line and copies after, so each call sees only that line's replies. Log records
 * from the "ServerInfo" logger are gathered by a handler that each test instance adds and
 * removeLogHandler takes off again.
 */
package org.beltania.server_info

import java.io.File
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import org.bukkit.Server
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Drives the plug-in through the stand-in server, as the start command does. */
class ServerInfoTest {
    /**
     * JUnit makes a fresh folder per test, so every test begins without a config file.
     */
    @TempDir
    lateinit var folder: File

    private val logged = mutableListOf<String>()
    /**
     * Keeps each record's raw message, unformatted, so tests compare the exact logged strings.
     */
    private val logHandler = object : Handler() {
        override fun publish(record: LogRecord) {
            logged += record.message
        }

        override fun flush() {}

        override fun close() {}
    }
    /**
     * JUL keeps one logger per name for the whole JVM, so without removeLogHandler every earlier
     * test's handler would stay attached.
     */
    private val pluginLogger = Logger.getLogger("ServerInfo").apply { addHandler(logHandler) }

    @AfterEach
    fun removeLogHandler() = pluginLogger.removeHandler(logHandler)

    private val configFile get() = File(folder, "plugins/ServerInfo/config.yml")

    /**
     * The constructor only sets Bukkit.server; load is what enables the plug-in, so both are
     * needed.
     */
    private fun start() = Server(folder).also { it.load() }

    /**
     * "join <name> <ping> [op]" appends a Player, so last() is the one just added.
     */
    private fun Server.join(line: String) = run("join $line").let { onlinePlayers.last() }

    /** Runs [line] as [sender] and returns what it received. */
    private fun Server.answer(line: String, sender: CommandSender = console): List<String> {
        // The console sender is shared by all calls on one Server, hence the clear first.
        sender.received.clear()
        run(line, sender)
        return sender.received.toList()
    }

    /**
     * For "§6Title: §fPaper\n§aRAM…", (.*) stops at the line break, giving "Paper".
     */
    private fun title(server: Server) = Regex("Title: §f(.*)").find(server.answer("serverinfo")[0])!!.groupValues[1]

    @Test
    fun enableWritesTheDefaultConfigAndKeepsAnExistingOne() {
        val server = start()
        assertEquals("server-title: Paper\n", configFile.readText())
        assertEquals(listOf("ServerInfo plugin has been enabled!"), logged)
        assertEquals("Paper", title(server))

        // saveDefaultConfig skips an existing file, so the new start reads "Mine" and leaves it.
        configFile.writeText("server-title: Mine\n")
        assertEquals("Mine", title(start()))
        assertEquals("server-title: Mine\n", configFile.readText())
    }

    @Test
    fun tabListIsSentEverySecond() {
        val server = start()
        val player = server.join("Alex 42")
        // runTaskTimer sets nextTick to currentTick + delay and tick runs tasks whose nextTick ≤
        // currentTick; nothing before tick 20 shows the first run is due then.
        repeat(19) { server.tick() }
        assertEquals("", player.header)
        server.tick()
        assertEquals("§6§lPaper\n§r§7Online players: §f1 / §d20", player.header)
        assertTrue(Regex("\n§7RAM: §f.+ / .+\n§7CPU: §[2ec].+%\n§7TPS: §220").matches(player.footer), player.footer)
    }

    @Test
    fun tpsIsCappedAt20AndRedBelow15() {
        val fast = start()
        // Ticks with no pause come far faster than 50 ms apart, yet TPS reads 20, so it is capped.
        repeat(3) { fast.tick() }
        assertTrue("§aTPS: §220\n" in fast.answer("serverinfo")[0])

        val slow = start()
        // 110 ms per tick is about 1000 / 110 ≈ 9.1 ticks a second, below 15.
        repeat(3) {
            Thread.sleep(110)
            slow.tick()
        }
        assertTrue("§aTPS: §c" in slow.answer("serverinfo")[0])
    }

    @Test
    fun cpuLoadIsColouredByItsValue() {
        val server = start()
        repeat(20) { server.tick() }
        val (colour, load) = Regex("CPU Load: §(.)(-?[\\d.]+)%").find(server.answer("serverinfo")[0])!!.destructured
        // Bands: 25.0 gives "2", 50 gives "e", 90 gives "c"; 30 and 70 fall in the lower band.
        assertEquals(if (load.toDouble() <= 30) "2" else if (load.toDouble() <= 70) "e" else "c", colour)
    }

    @Test
    fun infoBlockForConsoleAndPlayers() {
        val server = start()
        // matches needs the whole string, so the block is one message ending in a line break.
        val block = Regex("§6--- ServerInfo ---\n§6Title: §fPaper\n§aRAM Usage: §f.+\n§aMax RAM: §f.+\n§aCPU Load: §.+%\n§aTPS: §.+\n")
        assertTrue(block.matches(server.answer("serverinfo").single()))
        // run strips the leading "/" and the extra word still yields the block.
        assertTrue(block.matches(server.answer("/serverinfo whatever").single()))

        val answer = server.answer("serverinfo", server.join("Sam 80"))
        assertTrue(block.matches(answer[0]))
        assertEquals(listOf("§aYour Ping: §f80ms", "§6-- Powered by Kotlin --"), answer.drop(1))
    }

    @Test
    fun setTitleStoresItAndUpdatesTheTabListAtOnce() {
        val server = start()
        // The "op" word sets the sender's admin flag, which hasPermission returns.
        val admin = server.join("Alex 42 op")
        assertEquals(listOf("§aServer title changed to: §fMy Server"), server.answer("serverinfo settitle My Server", admin))
        assertEquals("server-title: My Server\n", configFile.readText())
        // No tick ran, so settitle itself resends the header.
        assertTrue(admin.header.startsWith("§6§lMy Server\n"))

        server.answer("serverinfo title Other", admin)
        assertEquals("Other", title(server))
        assertEquals(listOf("§cUsage: /serverinfo settitle <title>"), server.answer("serverinfo settitle", admin))
    }

    @Test
    fun reloadReadsTheConfigFromDisk() {
        val server = start()
        configFile.writeText("server-title: Edited\n")
        assertEquals(listOf("§aServerInfo plugin configuration reloaded."), server.answer("serverinfo reload"))
        assertEquals("Edited", title(server))
    }

    @Test
    fun adminSubcommandsAreRefusedWithoutPermission() {
        val server = start()
        val player = server.join("Sam 80")
        assertEquals(listOf("§cYou don't have permission to change the server title."), server.answer("serverinfo settitle Nope", player))
        // The edited file must not be picked up: title still reads "Paper" after the refused
        // reload.
        configFile.writeText("server-title: Edited\n")
        assertEquals(listOf("§cYou don't have permission to reload the plugin."), server.answer("serverinfo reload", player))
        assertEquals("Paper", title(server))
    }

    @Test
    fun tabCompletion() {
        val server = start()
        val admin = server.join("Alex 42 op")
        val player = server.join("Sam 80")
        assertEquals(listOf("settitle", "reload"), server.complete("serverinfo ", admin))
        assertEquals(listOf("settitle"), server.complete("serverinfo S", admin))
        // An empty list, not null, since null would make Server.complete offer player names.
        assertEquals(emptyList<String>(), server.complete("serverinfo ", player))
        // Only "Sam" starts with "s" ignoring case; "Alex" does not.
        assertEquals(listOf("Sam"), server.complete("serverinfo settitle s", admin))
    }

    @Test
    fun disableSavesTheConfig() {
        val server = start()
        server.answer("serverinfo settitle Kept")
        // Deleting the file proves stop's onDisable writes it again from memory.
        configFile.delete()
        server.run("stop")
        assertEquals("ServerInfo plugin has been disabled!", logged.last())
        assertEquals("server-title: Kept\n", configFile.readText())
    }
}

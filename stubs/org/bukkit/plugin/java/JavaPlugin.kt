// Stand-in for the Paper API: the stand-in server creates the plug-in, then hands it its name,
// data folder (plugins/<name>/) and logger before onEnable.
package org.bukkit.plugin.java

import java.io.File
import java.nio.file.Files
import java.util.logging.Logger
import org.bukkit.Server
import org.bukkit.configuration.file.FileConfiguration

/**
 * Unlike Bukkit's JavaPlugin, config and reloadConfig read only the file on disk, without defaults
 * from the jar's config.yml.
 */
abstract class JavaPlugin {
    lateinit var server: Server
        private set
    lateinit var logger: Logger
        private set
    private lateinit var configFile: File
    private var loadedConfig: FileConfiguration? = null

    val config: FileConfiguration
        get() = loadedConfig ?: FileConfiguration(configFile).also { loadedConfig = it }

    internal fun init(server: Server, name: String, dataFolder: File) {
        this.server = server
        logger = Logger.getLogger(name)
        configFile = File(dataFolder, "config.yml")
    }

    open fun onEnable() {}

    open fun onDisable() {}

    fun saveDefaultConfig() {
        if (configFile.exists()) return
        configFile.parentFile.mkdirs()
        javaClass.classLoader.getResourceAsStream("config.yml")!!.use { Files.copy(it, configFile.toPath()) }
    }

    fun saveConfig() = config.save(configFile)

    fun reloadConfig() {
        loadedConfig = FileConfiguration(configFile)
    }

    fun getCommand(name: String) = server.commands[name]
}

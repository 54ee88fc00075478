// Stand-in for the Paper API: only the members that ServerInfo calls.
package org.bukkit.command

/**
 * Unlike Bukkit's PluginCommand, a false result from onCommand sends no usage message here.
 */
open class Command(val name: String)

interface CommandExecutor {
    fun onCommand(sender: CommandSender, cmd: Command, label: String, args: Array<String>): Boolean
}

interface TabCompleter {
    fun onTabComplete(sender: CommandSender, command: Command, alias: String, args: Array<String>): List<String>?
}

class PluginCommand(name: String) : Command(name) {
    private var executor: CommandExecutor? = null
    private var completer: TabCompleter? = null

    fun setExecutor(executor: CommandExecutor) {
        this.executor = executor
    }

    fun setTabCompleter(completer: TabCompleter) {
        this.completer = completer
    }

    fun execute(sender: CommandSender, label: String, args: Array<String>) = executor?.onCommand(sender, this, label, args)

    fun tabComplete(sender: CommandSender, alias: String, args: Array<String>) = completer?.onTabComplete(sender, this, alias, args)
}

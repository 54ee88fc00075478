// Stand-in for the Paper API: a player that joined from the stand-in server's console. Only an
// operator has serverinfo.admin; the tab list header and footer it receives are kept and printed.
package org.bukkit.entity

import net.kyori.adventure.audience.Audience
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.TextComponent
import org.bukkit.command.CommandSender

class Player(name: String, val ping: Int, op: Boolean) : CommandSender(name, op), Audience {
    var header = ""
        private set
    var footer = ""
        private set

    override fun sendPlayerListHeaderAndFooter(header: Component, footer: Component) {
        this.header = (header as TextComponent).content()
        this.footer = (footer as TextComponent).content()
        println("[$name] tab list header: ${this.header}\n[$name] tab list footer: ${this.footer}")
    }
}

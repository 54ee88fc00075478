// Stand-in for the Paper API: a YAML file's top-level keys, read and written with SnakeYAML.
package org.bukkit.configuration.file

import java.io.File
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml

class FileConfiguration(file: File) {
    private val values: MutableMap<String, Any?> =
        (if (file.exists()) file.reader().use { Yaml().load<MutableMap<String, Any?>>(it) } else null) ?: mutableMapOf()

    fun getString(path: String) = values[path]?.toString()

    fun contains(path: String) = path in values

    fun set(path: String, value: Any?) {
        values[path] = value
    }

    fun save(file: File) = file.writeText(Yaml(DumperOptions().apply { defaultFlowStyle = DumperOptions.FlowStyle.BLOCK }).dump(values))
}

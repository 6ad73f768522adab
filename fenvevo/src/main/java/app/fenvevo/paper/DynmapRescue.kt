package app.fenvevo.paper

import org.bukkit.plugin.Plugin
import org.bukkit.plugin.PluginManager
import org.bukkit.plugin.java.JavaPlugin
import java.io.File
import java.lang.reflect.Modifier

/**
 * Stands Fenvevo in for dynmap on a server that has none, from onLoad: plug-ins that depend on
 * dynmap find Fenvevo under that name, and those the server refused for want of dynmap are loaded.
 *
 * Paper does the first part itself, from plugin.yml's `provides`. Elsewhere the name goes into the
 * map the plug-in manager answers `getPlugin` from, found by holding Fenvevo under its own name.
 */
internal object DynmapRescue {
  private const val DYNMAP = "dynmap"

  /** What was done, one log line each. Never throws. */
  fun install(plugin: JavaPlugin): Iterable<String> {
    val lines = ArrayList<String>()
    try {
      val real = realDynmap(plugin)
      if (real != null) {
        lines += "fenvevo: dynmap is installed (${real.name}); it keeps its plug-ins and dynmap compatibility stays off"
        return lines
      }
      val manager = plugin.server.pluginManager
      if (manager.getPlugin(DYNMAP) == null && !alias(manager, plugin)) {
        lines += "fenvevo: could not register as dynmap on this server; plug-ins written for dynmap will not find Fenvevo"
        return lines
      }
      for (jar in refused(plugin, manager)) {
        lines +=
          try {
            val loaded = manager.loadPlugin(jar)
            loaded.onLoad()
            "fenvevo: loaded ${loaded.name}, which needs dynmap; Fenvevo stands in for it"
          } catch (e: Throwable) {
            "fenvevo: could not load ${jar.name}, which needs dynmap ($e)"
          }
      }
    } catch (e: Throwable) {
      lines += "fenvevo: could not stand in for dynmap ($e)"
    }
    return lines
  }

  /** The dynmap plug-in when one other than Fenvevo is loaded, else null. */
  fun realDynmap(plugin: Plugin): Plugin? =
    runCatching { plugin.server.pluginManager.getPlugin(DYNMAP) }.getOrNull()?.takeIf { it !== plugin }

  /** Puts Fenvevo under dynmap's name; true when getPlugin then finds it there. */
  private fun alias(manager: PluginManager, plugin: Plugin): Boolean {
    var type: Class<*>? = manager.javaClass
    while (type != null) {
      for (field in type.declaredFields) {
        if (Modifier.isStatic(field.modifiers) || !Map::class.java.isAssignableFrom(field.type)) continue
        @Suppress("UNCHECKED_CAST")
        val names = runCatching { field.isAccessible = true; field.get(manager) as? MutableMap<Any?, Any?> }.getOrNull()
          ?: continue
        // The map by name holds Fenvevo itself; other maps of the manager do not.
        if (runCatching { names.values.none { it === plugin } }.getOrDefault(true)) continue
        runCatching { names[DYNMAP] = plugin }
        if (manager.getPlugin(DYNMAP) === plugin) return true
        runCatching { names.remove(DYNMAP) }
      }
      type = type.superclass
    }
    return false
  }

  /** The jars beside Fenvevo's whose plug-in depends on dynmap and is not loaded. */
  private fun refused(plugin: JavaPlugin, manager: PluginManager): List<File> {
    val folder = plugin.dataFolder.absoluteFile.parentFile ?: return emptyList()
    val jars = folder.listFiles { file -> file.isFile && file.name.endsWith(".jar") }?.sortedBy { it.name } ?: return emptyList()
    return jars.filter { jar ->
      val description = runCatching { plugin.pluginLoader.getPluginDescription(jar) }.getOrNull() ?: return@filter false
      DYNMAP in description.depend && manager.getPlugin(description.name) == null
    }
  }
}

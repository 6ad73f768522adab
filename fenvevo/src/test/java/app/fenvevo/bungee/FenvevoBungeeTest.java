/*
 * Runs the Bungee plug-in inside a BungeeHost proxy with its real PluginManager, driving /fenvevo
 * with senders built as dynamic proxies. The first test enables the plug-in twice: once while the
 * claim property names another platform, when the command is registered but only says Fenvevo is
 * still starting, and once with the claim free, when Install takes the claim as bungee and the
 * runtime's handler answers; each disable unregisters the command, and the second also frees the
 * claim. The second test installs a runner and completer directly and checks that a sender whose
 * permission check throws gets neither. System properties are set with set() and restored from its
 * result in finally.
 */
package app.fenvevo.bungee;

import app.fenvevo.bootstrap.Install;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginDescription;
import net.md_5.bungee.api.plugin.PluginManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;
import proxyhost.BungeeHost;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The plug-in on a BungeeCord proxy: its real PluginManager, the host's proxy. */
class FenvevoBungeeTest {
    /**
     * The reply given before any handler is installed; asserts match on this part only.
     */
    private static final String STARTING = "Fenvevo is still starting up on this proxy";

    @TempDir
    Path dir;

    @Test
    void enableRegistersFenvevoAndStartsTheRuntimeDisableClosesAndUnregisters() throws Exception {
        // user.dir points the plug-in's data into the temp folder, releases off stops polling,
        // uploads point at a loopback address, and the claim starts out held by paper.
        Map<String, String> saved = set(Map.of("user.dir", dir.toString(), "fenvevo.releases", "off",
                "fenvevo.uploads", "http://127.0.0.1:1", Install.CLAIM, "paper"));
        try {
            BungeeHost proxy = new BungeeHost();
            // Another entry point holds this server, so nothing wires /fenvevo: it is there and says so.
            FenvevoBungee standingDown = plugin(proxy);
            standingDown.onEnable();
            assertTrue(run(proxy.getPluginManager(), "fenvevo", true).contains(STARTING));
            standingDown.onDisable();
            assertFalse(registered(proxy));

            System.clearProperty(Install.CLAIM);
            FenvevoBungee plugin = plugin(proxy);
            plugin.onEnable();
            // Install holds the claim only while its runtime runs; the runtime wired /fenvevo to its overview.
            assertEquals("bungee", System.getProperty(Install.CLAIM));
            assertTrue(run(proxy.getPluginManager(), "fenvevo", true).contains("/fenvevo auth"));

            plugin.onDisable();
            assertNull(System.getProperty(Install.CLAIM));
            assertFalse(registered(proxy));
            List<String> said = new ArrayList<>();
            // A fresh command object after disable answers with the starting message again, so
            // disabling cleared the handler shared by the command class.
            new FenvevoBungeeCommand().execute(sender(said, true), new String[0]);
            assertTrue(said.get(0).contains(STARTING));
        } finally {
            set(saved);
        }
    }

    @Test
    void aPermissionCheckThatThrowsIsDeniedBothRunningAndCompleting() {
        List<String> ran = new ArrayList<>();
        // A runner that records its arguments and a completer offering two words; the finally
        // resets both to null so other tests see the starting reply.
        FenvevoBungeeCommand.install((reply, args) -> ran.add(String.join(" ", args)), args -> List.of("auth", "setup"));
        try {
            PluginManager manager = new BungeeHost().getPluginManager();
            manager.registerCommand(null, new FenvevoBungeeCommand());
            List<String> completions = new ArrayList<>();
            run(manager, "fenvevo auth", false);
            // Given a list, dispatch fills it with completions for the partial line instead of
            // running the command.
            manager.dispatchCommand(sender(new ArrayList<>(), false), "fenvevo a", completions);
            // A permission check that throws counts as a denial on both paths: nothing ran and
            // nothing was offered.
            assertEquals(List.of(), ran);
            assertEquals(List.of(), completions);

            run(manager, "fenvevo auth", true);
            manager.dispatchCommand(sender(new ArrayList<>(), true), "fenvevo a", completions);
            assertEquals(List.of("auth"), ran);
            // Both words come back for the prefix a, so this path applies no prefix filtering.
            assertEquals(List.of("auth", "setup"), completions);
        } finally {
            FenvevoBungeeCommand.install(null, null);
        }
    }

    /**
     * The plug-in as the proxy makes it from bungee.yml: BungeeCord builds it inside a PluginClassloader of its
     * own, which this test's class path cannot give, so it is allocated and handed the proxy and its description.
     */
    private static FenvevoBungee plugin(ProxyServer proxy) throws Exception {
        // bungee.yml from the plug-in's class path gives the main class and the description, as
        // the proxy would read them.
        PluginDescription description;
        try (InputStream in = FenvevoBungee.class.getClassLoader().getResourceAsStream("bungee.yml")) {
            description = new Yaml().loadAs(in, PluginDescription.class);
        }
        // allocateInstance makes the plug-in object without running a constructor; Plugin's
        // private init then hands it the proxy and the description.
        Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        field.setAccessible(true);
        Object unsafe = field.get(null);
        Object plugin = unsafe.getClass().getMethod("allocateInstance", Class.class)
                .invoke(unsafe, Class.forName(description.getMain()));
        Method init = Plugin.class.getDeclaredMethod("init", ProxyServer.class, PluginDescription.class);
        init.setAccessible(true);
        init.invoke(plugin, proxy, description);
        return (FenvevoBungee) plugin;
    }

    private static boolean registered(BungeeHost proxy) {
        // Looks the command up by name among the manager's registrations.
        return proxy.getPluginManager().getCommands().stream().anyMatch(entry -> entry.getKey().equals("fenvevo"));
    }

    /** What a sender (an operator, or one whose permission check throws) is told running [line]. */
    private static String run(PluginManager manager, String line, boolean permitted) {
        List<String> said = new ArrayList<>();
        // The sender's messages are joined with newlines so asserts can search the whole reply.
        manager.dispatchCommand(sender(said, permitted), line);
        return String.join("\n", said);
    }

    private static CommandSender sender(List<String> said, boolean permitted) {
        // hasPermission throws for a sender that is not permitted rather than returning false;
        // sendMessage records the text, flattening component arrays; getName answers CONSOLE and
        // other methods return null.
        return (CommandSender) Proxy.newProxyInstance(FenvevoBungeeTest.class.getClassLoader(), new Class<?>[]{CommandSender.class},
                (self, method, args) -> switch (method.getName()) {
                    case "hasPermission" -> {
                        if (!permitted) throw new IllegalStateException("no permission plug-in answering");
                        yield true;
                    }
                    case "sendMessage" -> said.add(args[0] instanceof BaseComponent[] parts ? BaseComponent.toPlainText(parts) : String.valueOf(args[0]));
                    default -> method.getName().equals("getName") ? "CONSOLE" : null;
                });
    }

    /** Sets (or, for null, clears) each property; gives back what was there. */
    private static Map<String, String> set(Map<String, String> values) {
        // Keys that were unset map to null, and passing this map back to set() clears them, so
        // restoring needs no special case.
        Map<String, String> before = new HashMap<>();
        values.forEach((key, value) -> {
            before.put(key, System.getProperty(key));
            if (value == null) System.clearProperty(key);
            else System.setProperty(key, value);
        });
        return before;
    }
}

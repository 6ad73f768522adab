// The host program for the stand-in mod loaders: for the loader named on its command line it puts
// that loader's stand-in beside the stand-in Minecraft server, finds the mod's entry points in the
// mod's own descriptor and constructs them as that loader does, starts the server in the current
// folder (the game folder) and hands it console lines from standard input, as the server takes
// them. When the server stops, the JVM exits, and with it whatever the mod left to shutdown.
// On Sponge 7 and 8 and on the older Forge (whose Minecraft has ICommands) the players are the
// loader's and its commands its own, so there the host takes the console lines itself (Console).
// Forge for 1.7 (forge17) is the older Forge on a 1.7 server: the server as one (its netty under
// net.minecraft.util.io.netty, no io.netty), and Forge's cpw.mods.fml in place of net.minecraftforge.
//
//   java -jar modhost.jar <fabric|forge|forge-legacy|forge17|neoforge|sponge|sponge7> <mod.jar>
package app.fenvevo.stubs.modhost;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ModHost {
    static final List<String> LOADERS = List.of("fabric", "forge", "forge-legacy", "forge17", "neoforge", "sponge", "sponge7");

    private final String loader;
    private final List<File> mod;
    private final File game;
    private final ClassLoader gameLoader;
    private final URLClassLoader modLoader;

    private ModHost(String loader, List<File> mod, File game, ClassLoader gameLoader, URLClassLoader modLoader) {
        this.loader = loader;
        this.mod = mod;
        this.game = game;
        this.gameLoader = gameLoader;
        this.modLoader = modLoader;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2 || !LOADERS.contains(args[0])) {
            System.err.println("usage: java -jar modhost.jar <" + String.join("|", LOADERS) + "> <mod.jar>");
            System.err.println("  runs the stand-in Minecraft server in the current folder with that loader's stand-in and the mod");
            System.exit(2);
        }
        List<File> mod = new ArrayList<>();
        for (String part : args[1].split(File.pathSeparator)) mod.add(new File(part).getAbsoluteFile());
        File game = new File(System.getProperty("user.dir", ".")).getAbsoluteFile();

        // The game's class path: the server jar (with its libraries) and the loader, as on a modded
        // server; the mod goes in a loader of its own above it.
        Path jars = Files.createTempDirectory("modhost");
        jars.toFile().deleteOnExit();
        String server = args[0].equals("forge17") ? "server-mc17.jar" : "server.jar";
        URL[] gamePath = {unpack(server, jars), unpack("loaders/" + args[0] + ".jar", jars)};
        ClassLoader gameLoader = new URLClassLoader(gamePath, ClassLoader.getPlatformClassLoader());
        URLClassLoader modLoader = new URLClassLoader(urls(mod), gameLoader);
        Thread.currentThread().setContextClassLoader(modLoader);

        new ModHost(args[0], mod, game, gameLoader, modLoader).run();
        System.exit(0);
    }

    private void run() throws Exception {
        switch (loader) {
            case "fabric" -> fabric();
            case "forge" -> forge("META-INF/mods.toml", "net.minecraftforge.fml.common.Mod");
            case "neoforge" -> forge("META-INF/neoforge.mods.toml", "net.neoforged.fml.common.Mod");
            case "forge-legacy" -> forgeLegacy("net.minecraftforge.fml.common.Mod");
            case "forge17" -> forgeLegacy("cpw.mods.fml.common.Mod");
            case "sponge" -> sponge();
            case "sponge7" -> sponge7();
            default -> throw new IllegalArgumentException(loader);
        }

        // The older Forge (also for 1.7) runs on a Minecraft of its era, whose dedicated server has ICommands.
        String serverClass = loader.equals("forge-legacy") || loader.equals("forge17") ? "net.minecraft.server.dedicated.DedicatedServer" : "net.minecraft.server.MinecraftServer";
        Object server = Class.forName(serverClass, true, gameLoader).getConstructor(File.class).newInstance(game);
        if (Console.PLAYERS.containsKey(loader)) new Console(loader, server, gameLoader).start();
        lifecycle(server);
        try {
            server.getClass().getMethod("run").invoke(server);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception cause ? cause : e;
        }
        lifecycle(null);
    }

    /** fabric.mod.json's "server" entrypoints, each a DedicatedServerModInitializer, built and initialised. */
    private void fabric() throws Exception {
        call(Class.forName("net.fabricmc.loader.api.FabricLoader", true, gameLoader).getMethod("getInstance").invoke(null),
                "setGameDir", game.toPath());
        Map<?, ?> descriptor = (Map<?, ?>) Json.parse(descriptor("fabric.mod.json"));
        Class<?> initializer = Class.forName("net.fabricmc.api.DedicatedServerModInitializer", true, gameLoader);
        Object entrypoints = descriptor.get("entrypoints") instanceof Map<?, ?> all ? all.get("server") : null;
        for (Object entry : entrypoints instanceof List<?> list ? list : List.of()) {
            String name = (String) (entry instanceof Map<?, ?> object ? object.get("value") : entry);
            Class<?> type = Class.forName(name, true, modLoader);
            if (!initializer.isAssignableFrom(type)) throw new IllegalStateException(name + " is no DedicatedServerModInitializer");
            Object instance = construct(type, descriptor.get("id"));
            initializer.getMethod("onInitializeServer").invoke(instance);
        }
    }

    /** The @Mod classes whose value is a modId the mods.toml declares, constructed. */
    private void forge(String toml, String annotation) throws Exception {
        List<String> ids = new ArrayList<>();
        Matcher modId = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]*)\"").matcher(descriptor(toml));
        while (modId.find()) ids.add(modId.group(1));
        for (Class<?> type : annotated(annotation)) {
            String id = (String) member(type, annotation, "value");
            if (ids.remove(id)) construct(type, id);
        }
        for (String id : ids) System.out.println("modhost: " + toml + " declares mod " + id + ", but no @Mod class carries it");
    }

    /** The @Mod classes by modid, with their mcmod.info entry where they use the metadata, constructed. */
    private void forgeLegacy(String annotation) throws Exception {
        Object info = Json.parse(descriptor("mcmod.info"));
        for (Class<?> type : annotated(annotation)) {
            String id = (String) member(type, annotation, "modid");
            if ((Boolean) member(type, annotation, "useMetadata")
                    && ((List<?>) info).stream().noneMatch(entry -> id.equals(((Map<?, ?>) entry).get("modid")))) {
                throw new IllegalStateException("mod " + id + " uses its metadata, but mcmod.info has no entry for it");
            }
            construct(type, id);
        }
    }

    /** sponge_plugins.json's plug-ins, each entrypoint carrying @Plugin of its id, constructed into its container. */
    private void sponge() throws Exception {
        Map<?, ?> descriptor = (Map<?, ?>) Json.parse(descriptor("META-INF/sponge_plugins.json"));
        Object manager = Class.forName("org.spongepowered.api.Sponge", true, gameLoader).getMethod("pluginManager").invoke(null);
        Class<?> containerType = Class.forName("org.spongepowered.plugin.PluginContainer", true, gameLoader);
        for (Object entry : (List<?>) descriptor.get("plugins")) {
            String id = (String) ((Map<?, ?>) entry).get("id");
            Class<?> type = Class.forName((String) ((Map<?, ?>) entry).get("entrypoint"), true, modLoader);
            if (!id.equals(member(type, "org.spongepowered.plugin.builtin.jvm.Plugin", "value"))) {
                throw new IllegalStateException("plug-in " + id + ": its entrypoint " + type.getName() + " carries no @Plugin(\"" + id + "\")");
            }
            Object container = containerType.getConstructor(String.class).newInstance(id);
            call(manager, "add", container);
            call(container, "instance", construct(type, id));
        }
    }

    /** The @Plugin classes, each constructed into a container by its id. */
    private void sponge7() throws Exception {
        String annotation = "org.spongepowered.api.plugin.Plugin";
        Object manager = Class.forName("org.spongepowered.api.Sponge", true, gameLoader).getMethod("getPluginManager").invoke(null);
        Class<?> containerType = Class.forName("org.spongepowered.api.plugin.PluginContainer", true, gameLoader);
        for (Class<?> type : annotated(annotation)) {
            String id = (String) member(type, annotation, "id");
            Object container = containerType.getConstructor(String.class).newInstance(id);
            call(manager, "add", container);
            call(container, "setInstance", construct(type, id));
        }
    }

    /** Tells the loader the server is starting (with it) or has stopped (null), as it hears from the game. */
    private void lifecycle(Object server) throws Exception {
        String[] hooks = switch (loader) {
            case "fabric" -> new String[] {"net.fabricmc.loader.api.FabricLoader", "getInstance", "setGameInstance"};
            case "forge" -> new String[] {"net.minecraftforge.server.ServerLifecycleHooks", null, null};
            case "neoforge" -> new String[] {"net.neoforged.neoforge.server.ServerLifecycleHooks", null, null};
            case "forge-legacy" -> new String[] {"net.minecraftforge.fml.common.FMLCommonHandler", "instance", null};
            case "forge17" -> new String[] {"cpw.mods.fml.common.FMLCommonHandler", "instance", "serverStarted"};
            default -> new String[] {"org.spongepowered.api.Sponge", null, null};
        };
        Class<?> type = Class.forName(hooks[0], true, gameLoader);
        Object target = hooks[1] == null ? null : type.getMethod(hooks[1]).invoke(null);
        if (hooks[2] != null) type.getMethod(hooks[2], Object.class).invoke(target, server);
        else if (server != null) type.getMethod("serverStarting", Object.class).invoke(target, server);
        else type.getMethod("serverStopped").invoke(target);
    }

    private Object construct(Class<?> type, Object id) throws Exception {
        System.out.println("modhost: " + loader + " constructs " + type.getName() + " (" + id + ")");
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception cause ? cause : e;
        }
    }

    /** The descriptor [name] from the mod's own files; the loader refuses a mod without it. */
    private String descriptor(String name) throws IOException {
        URL found = modLoader.findResource(name);
        if (found == null) throw new IllegalStateException("the mod has no " + name + "; " + loader + " does not load it");
        try (InputStream in = found.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The mod's classes that carry [annotation], found as a loader scans: by the name in their bytes, then loaded. */
    private List<Class<?>> annotated(String annotation) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Annotation> type = (Class<? extends Annotation>) Class.forName(annotation, true, gameLoader);
        byte[] mark = ("L" + annotation.replace('.', '/') + ";").getBytes(StandardCharsets.UTF_8);
        List<Class<?>> found = new ArrayList<>();
        for (String name : Scan.classes(mod, mark)) {
            try {
                Class<?> candidate = Class.forName(name, false, modLoader);
                if (candidate.isAnnotationPresent(type)) found.add(candidate);
            } catch (ClassNotFoundException | LinkageError e) {
                // A class the game cannot link is none of this loader's.
            }
        }
        return found;
    }

    private Object member(Class<?> type, String annotation, String name) throws Exception {
        @SuppressWarnings("unchecked")
        Annotation present = type.getAnnotation((Class<? extends Annotation>) Class.forName(annotation, true, gameLoader));
        return present == null ? null : present.annotationType().getMethod(name).invoke(present);
    }

    /** Calls the public [method] of [target] (a class for a static one) that takes [arguments]. */
    static Object call(Object target, String method, Object... arguments) throws Exception {
        Class<?> type = target instanceof Class<?> named ? named : target.getClass();
        search:
        for (var candidate : type.getMethods()) {
            if (!candidate.getName().equals(method) || candidate.getParameterCount() != arguments.length) continue;
            for (int i = 0; i < arguments.length; i++) {
                if (!candidate.getParameterTypes()[i].isInstance(arguments[i])) continue search;
            }
            try {
                return candidate.invoke(target instanceof Class<?> ? null : target, arguments);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof Exception cause ? cause : e;
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + method);
    }

    private static URL unpack(String resource, Path folder) throws IOException {
        try (InputStream in = ModHost.class.getResourceAsStream("/" + resource)) {
            if (in == null) throw new IllegalStateException("this host was built without " + resource);
            Path file = folder.resolve(resource.replace('/', '-'));
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            file.toFile().deleteOnExit();
            return file.toUri().toURL();
        }
    }

    private static URL[] urls(List<File> files) throws IOException {
        URL[] urls = new URL[files.size()];
        for (int i = 0; i < urls.length; i++) urls[i] = files.get(i).toURI().toURL();
        return urls;
    }
}

/*
 * Packs this module's compiled classes into a plug-in jar and starts VelocityHost in a child JVM
 * with the rest of the test class path. It then drives that JVM's console: wait for the plug-in to
 * load, run fenvevo and expect the subcommand overview, then run stop and expect the runtime to
 * detach and the JVM to exit with 0. A daemon thread copies the host's merged output into a queue,
 * and await() reads that queue against a twenty-second deadline per expected line.
 */
package app.fenvevo.velocity;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import proxyhost.VelocityHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The plug-in on the Velocity host, in a JVM of its own: Velocity ends a plug-in only by ending the JVM.
 */
class FenvevoVelocityTest {
    @TempDir
    Path dir;

    @Test
    void theInjectedProxyStartsTheRuntimeAndFenvevoIsInItsCommandManager() throws Exception {
        // The plug-in jar: this module's classes and descriptors, which the host loads in a class loader of its own.
        Path classes = location(FenvevoVelocity.class);
        Path jar = dir.resolve("fenvevo.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)); Stream<Path> files = Files.walk(classes)) {
            // The cast turns the stream's iterator into an Iterable for the for-each. Entry names
            // always use '/', whatever the platform's separator.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                out.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, out);
            }
        }
        Path tests = location(FenvevoVelocityTest.class);
        // Drops empty entries and the module's own class and test folders, so the plug-in's
        // classes reach the host only through the jar and its own class loader.
        String classPath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .filter(entry -> !entry.isEmpty() && !Path.of(entry).toAbsolutePath().equals(classes) && !Path.of(entry).toAbsolutePath().equals(tests))
                .collect(Collectors.joining(File.pathSeparator));
        Process host = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dfenvevo.releases=off", "-Dfenvevo.uploads=http://127.0.0.1:1", "-Dfenvevo.debug=on",
                "-cp", classPath, VelocityHost.class.getName(), jar.toString(), "0")
                .directory(dir.toFile()).redirectErrorStream(true).start();
        try (Writer console = new OutputStreamWriter(host.getOutputStream(), UTF_8)) {
            BlockingQueue<String> lines = new LinkedBlockingQueue<>();
            // A daemon thread, so a host whose output never closes does not keep the test JVM
            // running.
            Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(host.getInputStream(), UTF_8)).lines().forEach(lines::add));
            reader.setDaemon(true);
            reader.start();
            await(lines, "Loaded " + FenvevoVelocity.class.getName());
            // Only the runtime registers /fenvevo on Velocity, and its overview names the subcommands.
            console.write("fenvevo\n");
            console.flush();
            await(lines, "/fenvevo auth");
            console.write("stop\n");
            console.flush();
            await(lines, "fenvevo: detached");
            // waitFor returns false if the host has not exited within 20 seconds.
            assertTrue(host.waitFor(20, TimeUnit.SECONDS));
            assertEquals(0, host.exitValue());
        } finally {
            // Kills the host if any step above failed; after a normal exit there is nothing left
            // to kill.
            host.destroyForcibly();
        }
    }

    private static Path location(Class<?> type) throws Exception {
        // The folder or jar the class was loaded from, made absolute so it compares equal to
        // absolute class path entries.
        return Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI()).toAbsolutePath();
    }

    private static void await(BlockingQueue<String> lines, String wanted) throws InterruptedException {
        List<String> seen = new ArrayList<>();
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        // Each poll waits only for the time left. Once the deadline has passed, the timeout is not
        // positive and poll returns null unless a line is already queued.
        for (String line; (line = lines.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS)) != null; ) {
            if (line.contains(wanted)) return;
            // Lines that did not match are kept for the failure message.
            seen.add(line);
        }
        fail("the host printed no '" + wanted + "': " + seen);
    }
}

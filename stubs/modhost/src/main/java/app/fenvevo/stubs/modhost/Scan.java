// Part of the stand-in mod loaders' host program: lists the classes of a mod (jars or folders)
// whose bytes name a given annotation, as a loader's scan does before it looks at them loaded.
package app.fenvevo.stubs.modhost;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

final class Scan {
    private Scan() {
    }

    /** Binary names of the classes under [roots] whose bytes hold [mark], in name order. */
    static List<String> classes(List<File> roots, byte[] mark) throws IOException {
        TreeSet<String> names = new TreeSet<>();
        for (File root : roots) {
            if (root.isDirectory()) {
                Path base = root.toPath();
                try (Stream<Path> files = Files.walk(base)) {
                    for (Path file : (Iterable<Path>) files::iterator) {
                        String path = base.relativize(file).toString().replace(File.separatorChar, '/');
                        if (isClass(path) && holds(Files.readAllBytes(file), mark)) names.add(name(path));
                    }
                }
            } else if (root.isFile()) {
                try (JarFile jar = new JarFile(root)) {
                    for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                        JarEntry entry = entries.nextElement();
                        if (!isClass(entry.getName())) continue;
                        try (InputStream in = jar.getInputStream(entry)) {
                            if (holds(in.readAllBytes(), mark)) names.add(name(entry.getName()));
                        }
                    }
                }
            }
        }
        return new ArrayList<>(names);
    }

    private static boolean isClass(String path) {
        return path.endsWith(".class") && !path.startsWith("META-INF/") && !path.endsWith("module-info.class");
    }

    private static String name(String path) {
        return path.substring(0, path.length() - ".class".length()).replace('/', '.');
    }

    private static boolean holds(byte[] bytes, byte[] mark) {
        outer:
        for (int i = 0; i + mark.length <= bytes.length; i++) {
            for (int j = 0; j < mark.length; j++) if (bytes[i + j] != mark[j]) continue outer;
            return true;
        }
        return false;
    }
}

package app.fenvevo.bootstrap;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.Enumeration;

/// Child-first loader for the downloaded runtime JAR. Classes under
/// the `PARENT_FIRST` prefixes are delegated to the parent so shared
/// types keep one identity; everything else is looked up in the JAR
/// first.
public final class RuntimeClassLoader extends URLClassLoader {
    static {
        // This makes getClassLoadingLock return a lock per class name instead of the loader
        // itself, so unrelated loads do not serialize.
        registerAsParallelCapable();
    }

    /**
     * Prefixes are matched with startsWith, so each one needs its trailing dot to avoid catching a
     * longer package name.
     */
    private static final String[] PARENT_FIRST = {
        "java.", "javax.", "jdk.", "sun.", "com.sun.", "org.w3c.dom.", "org.xml.sax.",
        "app.fenvevo.api.", "io.netty."
    };

    private final String name;

    public RuntimeClassLoader(File jar, ClassLoader parent) throws MalformedURLException {
        super(new URL[] { jar.toURI().toURL() }, parent);
        this.name = "fenvevo-runtime:" + jar.getParentFile().getName();
    }

    static boolean parentFirst(String binaryName) {
        for (String prefix : PARENT_FIRST) if (binaryName.startsWith(prefix)) return true;
        return false;
    }

    @Override
    protected Class<?> loadClass(String binaryName, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(binaryName)) {
            Class<?> loaded = findLoadedClass(binaryName);
            if (loaded != null) {
                if (resolve) resolveClass(loaded);
                return loaded;
            }
            // API and cross-boundary base classes must have one identity;
            // java.* is already owned by the bootstrap loader.
            if (parentFirst(binaryName)) return super.loadClass(binaryName, resolve);
            try {
                Class<?> own = findClass(binaryName);
                if (resolve) resolveClass(own);
                return own;
            } catch (ClassNotFoundException notOurs) {
                // Names absent from the JAR still resolve through the parent.
                return super.loadClass(binaryName, resolve);
            }
        }
    }

    @Override
    public URL getResource(String path) {
        // Resources are looked up in the JAR first, matching class loading.
        URL own = findResource(path);
        if (own != null) return own;
        return super.getResource(path);
    }

    @Override
    public Enumeration<URL> getResources(String path) throws IOException {
        Enumeration<URL> own = findResources(path);
        // Parent results are used only when the JAR has none. The two are never merged.
        if (own.hasMoreElements()) return own;
        ClassLoader parent = getParent();
        return parent == null ? Collections.emptyEnumeration() : parent.getResources(path);
    }

    @Override
    public String toString() {
        return name;
    }
}

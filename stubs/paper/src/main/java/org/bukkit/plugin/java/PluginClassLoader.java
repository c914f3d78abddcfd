// Stand-in for Paper's API (see README.md): only the members that Minemories calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

/**
 * Loads a plugin's own classes from its jar (or folder) before asking anyone else, then lets it see
 * the classes of the other plugins, as a server does for soft dependencies, then the server's.
 */
public final class PluginClassLoader extends URLClassLoader {
    private final List<PluginClassLoader> plugins;

    PluginClassLoader(File source, ClassLoader server, List<PluginClassLoader> plugins) throws MalformedURLException {
        super(new URL[]{source.toURI().toURL()}, server);
        this.plugins = plugins;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = ownClass(name);
            if (type == null) {
                for (PluginClassLoader other : plugins) {
                    if (other != this && (type = other.ownClass(name)) != null) break;
                }
            }
            if (type == null) type = getParent().loadClass(name);
            if (resolve) resolveClass(type);
            return type;
        }
    }

    private Class<?> ownClass(String name) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded != null) return loaded;
            return findResource(name.replace('.', '/') + ".class") == null ? null : findClass(name);
        }
    }
}

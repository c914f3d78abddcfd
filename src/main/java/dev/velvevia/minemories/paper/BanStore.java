/*
 * Keeps a set of banned player UUIDs in memory, mirrored to bans.yml in the given data folder. The
 * constructor loads the file once. add and remove rewrite the whole file only when the set
 * actually changed. Every public method is synchronized on the store, so reads, changes and the
 * file writes they trigger never interleave between threads.
 */
package dev.velvevia.minemories.paper;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;

final class BanStore {
    private final File file;
    private final Logger logger;
    private final Set<UUID> banned = new HashSet<>();

    BanStore(File dataFolder, Logger logger) {
        this.file = new File(dataFolder, "bans.yml");
        this.logger = logger;
        load();
    }

    synchronized boolean contains(UUID uuid) {
        return banned.contains(uuid);
    }

    synchronized boolean add(UUID uuid) {
        boolean added = banned.add(uuid);
        // A duplicate add returns false and leaves the file untouched; remove follows the same
        // rule for absent UUIDs.
        if (added) save();
        return added;
    }

    synchronized boolean remove(UUID uuid) {
        boolean removed = banned.remove(uuid);
        if (removed) save();
        return removed;
    }

    synchronized int size() { return banned.size(); }

    private void load() {
        // A missing file just means an empty ban list.
        if (!file.isFile()) return;
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        for (String value : yaml.getStringList("banned-uuids")) {
            // Malformed entries are logged and skipped, so one bad line does not drop the rest of
            // the list.
            try { banned.add(UUID.fromString(value)); }
            catch (IllegalArgumentException ignored) { logger.warning("UUID inválido ignorado en bans.yml: " + value); }
        }
    }

    private void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        // Sorting keeps the file order stable between saves. A failed write is only logged, and
        // the in-memory set keeps the change.
        yaml.set("banned-uuids", banned.stream().map(UUID::toString).sorted().toList());
        try { yaml.save(file); }
        catch (IOException error) { logger.severe("No se pudo guardar bans.yml: " + error.getMessage()); }
    }
}

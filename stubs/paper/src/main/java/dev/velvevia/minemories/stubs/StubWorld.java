// Stand-in for the Paper server (the host; see README.md): does the host's part for Minemories' calls.
package dev.velvevia.minemories.stubs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.event.entity.EntityRemoveEvent;
import org.bukkit.event.entity.ItemDespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;

/** Blocks by coordinates with their light, the loaded chunks, and the entities standing in the world. */
public final class StubWorld implements World {
    private final StubServer server;
    private final String name;
    private final UUID id;
    private final Map<Position, Block> blocks = new ConcurrentHashMap<>();
    private final Set<Long> loadedChunks = ConcurrentHashMap.newKeySet();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private Environment environment = Environment.NORMAL;
    private long time = 6000L;
    private boolean storm;

    StubWorld(StubServer server, String name) {
        this.server = server;
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("world:" + name).getBytes(StandardCharsets.UTF_8));
    }

    // ----- The host's own side -----

    public void setEnvironment(Environment value) { environment = value; }

    /** Places a block lit fully by the sky; its chunk is loaded. */
    public void setBlock(int x, int y, int z, Material type) { setBlock(x, y, z, type, 15, 0); }

    public void setBlock(int x, int y, int z, Material type, int skyLight, int emittedLight) {
        loadChunk(Math.floorDiv(x, 16), Math.floorDiv(z, 16));
        if (type.isAir()) blocks.remove(new Position(x, y, z));
        else blocks.put(new Position(x, y, z), new Block(type, skyLight, emittedLight));
    }

    public void unloadChunk(int x, int z) { loadedChunks.remove(chunkKey(x, z)); }

    /** The entities other than players. */
    public List<Entity> getEntities() { return List.copyOf(entities); }

    /** The entity leaves the world; EntityRemoveEvent tells why. */
    public void remove(Entity entity, EntityRemoveEvent.Cause cause) {
        if (entities.remove(entity)) server.getPluginManager().callEvent(new EntityRemoveEvent(entity, cause));
    }

    /** An item's despawn timer runs out: ItemDespawnEvent, then, unless cancelled, its removal. */
    public boolean despawn(Item item) {
        ItemDespawnEvent event = new ItemDespawnEvent(item);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        remove(item, EntityRemoveEvent.Cause.DESPAWN);
        return true;
    }

    // ----- World -----

    @Override public String getName() { return name; }
    @Override public UUID getUID() { return id; }
    @Override public Environment getEnvironment() { return environment; }
    /**
     * The time stays where it was set, because nothing here advances it with the ticks as a real
     * world does.
     */
    @Override public long getTime() { return time; }
    @Override public void setTime(long value) { time = value; }
    @Override public boolean hasStorm() { return storm; }
    @Override public void setStorm(boolean value) { storm = value; }
    /**
     * These bounds are fixed for every environment, while Paper gives a vanilla nether or end
     * world 0 to 256.
     */
    @Override public int getMinHeight() { return -64; }
    @Override public int getMaxHeight() { return 320; }
    @Override public boolean isChunkLoaded(int x, int z) { return loadedChunks.contains(chunkKey(x, z)); }
    @Override public void loadChunk(int x, int z) { loadedChunks.add(chunkKey(x, z)); }

    /** Loads the chunk if needed; its snapshot copies the chunk's blocks as they are now. */
    @Override
    public Chunk getChunkAt(int chunkX, int chunkZ) {
        loadChunk(chunkX, chunkZ);
        return new Chunk() {
            @Override
            public ChunkSnapshot getChunkSnapshot(boolean includeMaxBlockY, boolean includeBiome, boolean includeBiomeTempRain) {
                Map<Position, Block> copy = new HashMap<>();
                blocks.forEach((position, block) -> {
                    if (Math.floorDiv(position.x(), 16) == chunkX && Math.floorDiv(position.z(), 16) == chunkZ) {
                        copy.put(new Position(Math.floorMod(position.x(), 16), position.y(), Math.floorMod(position.z(), 16)), block);
                    }
                });
                return new Snapshot(copy);
            }
        };
    }

    @Override
    public Collection<Entity> getNearbyEntities(BoundingBox box) {
        List<Entity> nearby = new ArrayList<>();
        server.getOnlinePlayers().stream().filter(player -> player.getWorld() == this).forEach(nearby::add);
        nearby.addAll(entities);
        nearby.removeIf(entity -> !entity.getBoundingBox().overlaps(box));
        return nearby;
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        // The item lands exactly at the location, with no random offset and no ItemSpawnEvent,
        // unlike Paper's dropItemNaturally.
        Item dropped = new StubEntity.ItemEntity(location, item.clone());
        entities.add(dropped);
        return dropped;
    }

    /**
     * This does nothing, while Paper plays the sound to the players nearby.
     */
    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    /**
     * This does nothing, while Paper sends the particles to the players nearby.
     */
    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count, T data) {
    }

    private static long chunkKey(int x, int z) { return ((long) x << 32) ^ (z & 0xffffffffL); }

    private record Position(int x, int y, int z) {
    }

    private record Block(Material type, int skyLight, int emittedLight) {
    }

    /** Air reads as lit by the sky. */
    private record Snapshot(Map<Position, Block> blocks) implements ChunkSnapshot {
        @Override
        public Material getBlockType(int x, int y, int z) {
            Block block = blocks.get(new Position(x, y, z));
            return block == null ? Material.AIR : block.type();
        }

        @Override
        public int getBlockSkyLight(int x, int y, int z) {
            Block block = blocks.get(new Position(x, y, z));
            return block == null ? 15 : block.skyLight();
        }

        @Override
        public int getBlockEmittedLight(int x, int y, int z) {
            Block block = blocks.get(new Position(x, y, z));
            return block == null ? 0 : block.emittedLight();
        }
    }
}

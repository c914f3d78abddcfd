// Stand-in for the Paper server (the host; see README.md): does the host's part for Minemories' calls.
package dev.velvevia.minemories.stubs;

import io.papermc.paper.event.player.PlayerStopUsingItemEvent;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemMendEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.BoundingBox;

/** A connected (or once connected) player; the methods under "The client's side" are what its client does. */
public final class StubPlayer implements Player {
    private final StubServer server;
    private final String name;
    private final UUID id;
    private final StubInventory.Players inventory = new StubInventory.Players();
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final List<Map.Entry<String, byte[]>> received = new CopyOnWriteArrayList<>();
    private final Set<NamespacedKey> recipes = ConcurrentHashMap.newKeySet();
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private Set<String> channels = Set.of();
    private volatile boolean online;
    private boolean playedBefore;
    private boolean op;
    private boolean sneaking;
    private int level;
    private Location location;
    private ItemStack activeItem;

    StubPlayer(StubServer server, String name, UUID id) {
        this.server = server;
        this.name = name;
        this.id = id;
    }

    void connect(Location spawn, Set<String> listening) {
        if (location == null) location = spawn;
        channels = Set.copyOf(listening);
        online = true;
    }

    void disconnect() {
        online = false;
        playedBefore = true;
        activeItem = null;
    }

    // ----- The client's side -----

    /** Chat lines the player was sent. */
    public List<String> getMessages() { return List.copyOf(messages); }

    /** Plugin messages the client received on the channel. */
    public List<byte[]> getReceived(String channel) {
        return received.stream().filter(entry -> entry.getKey().equals(channel)).map(Map.Entry::getValue).toList();
    }

    /** The client sends a plugin message to the server. */
    public void sendToServer(String channel, byte[] payload) { server.dispatchIncomingMessage(this, channel, payload); }

    public void setPermission(String permission, boolean value) { permissions.put(permission, value); }

    /**
     * A click with the main hand. A right click that leaves the item allowed starts using a
     * spyglass, as holding it up does.
     */
    public PlayerInteractEvent interact(Action action) {
        ItemStack held = inventory.getItemInMainHand();
        PlayerInteractEvent event = new PlayerInteractEvent(this, action, held.getType().isAir() ? null : held, EquipmentSlot.HAND);
        server.getPluginManager().callEvent(event);
        boolean rightClick = action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK;
        if (rightClick && event.useItemInHand() != Event.Result.DENY && held.getType() == Material.SPYGLASS) activeItem = held;
        return event;
    }

    /** Lets go of the item in use: PlayerStopUsingItemEvent, then nothing is in use. */
    public void releaseItem() {
        if (activeItem == null) return;
        // Always reports 20 ticks held, however long the item was in use, where the server passes
        // the real count.
        PlayerStopUsingItemEvent event = new PlayerStopUsingItemEvent(this, activeItem, 20);
        activeItem = null;
        server.getPluginManager().callEvent(event);
    }

    /** Takes a crafting result; unless a handler cancels, the player receives the event's current item. */
    public ItemStack craft(Recipe recipe, boolean shiftClick) {
        // The crafting grid is empty and no ingredients are used up, and a shift click still
        // yields one result, while the server crafts as many as the grid allows.
        CraftItemEvent event = new CraftItemEvent(recipe, new StubView(new StubInventory(10), this), recipe.getResult(), shiftClick);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || event.getCurrentItem() == null) return null;
        inventory.addItem(event.getCurrentItem()).values().forEach(left -> getWorld().dropItemNaturally(getLocation(), left));
        return event.getCurrentItem();
    }

    /** Experience mends the item in the slot; unless a handler cancels, the repair amount comes off its damage. */
    public boolean mend(EquipmentSlot slot, int repairAmount) {
        ItemStack item = inventory.getItem(slot);
        PlayerItemMendEvent event = new PlayerItemMendEvent(this, item, slot, repairAmount);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        Damageable meta = (Damageable) item.getItemMeta();
        meta.setDamage(Math.max(0, meta.getDamage() - event.getRepairAmount()));
        item.setItemMeta(meta);
        return true;
    }

    public void setLevel(int level) { this.level = level; }

    public StubInventory.Anvil openAnvil() { return new StubInventory.Anvil(this); }

    public StubInventory.Cartography openCartography() { return new StubInventory.Cartography(this); }

    // ----- Player -----

    @Override public UUID getUniqueId() { return id; }
    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public EntityType getType() { return EntityType.PLAYER; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    /**
     * The eye stays 1.62 above the feet even while sneaking, where the server lowers it.
     */
    @Override public Location getEyeLocation() { return location.clone().add(0, 1.62, 0); }
    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public int getLevel() { return level; }
    /** Players of the stand-in host play in survival. */
    @Override public GameMode getGameMode() { return GameMode.SURVIVAL; }
    @Override public boolean isSneaking() { return sneaking; }
    @Override public void setSneaking(boolean value) { sneaking = value; }
    @Override public boolean hasActiveItem() { return activeItem != null; }
    /**
     * Reports the main hand even when nothing is in use.
     */
    @Override public EquipmentSlot getActiveItemHand() { return EquipmentSlot.HAND; }
    @Override public void clearActiveItem() { activeItem = null; }
    @Override public boolean isOp() { return op; }
    @Override public void setOp(boolean value) { op = value; }
    @Override public Set<String> getListeningPluginChannels() { return channels; }
    @Override public boolean hasDiscoveredRecipe(NamespacedKey recipe) { return recipes.contains(recipe); }

    @Override
    public boolean teleport(Location target) {
        location = target.clone();
        return true;
    }

    @Override
    public BoundingBox getBoundingBox() {
        return new BoundingBox(location.getX() - 0.3, location.getY(), location.getZ() - 0.3,
                location.getX() + 0.3, location.getY() + 1.8, location.getZ() + 0.3);
    }

    @Override
    public int discoverRecipes(Collection<NamespacedKey> keys) {
        int before = recipes.size();
        recipes.addAll(new HashSet<>(keys));
        return recipes.size() - before;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        // Also logs the line to the console, which the server does not do for messages sent to
        // players.
        server.log(Level.INFO, "<" + name + "> " + message);
    }

    @Override
    public boolean hasPermission(String permission) {
        Boolean set = permissions.get(permission);
        return set != null ? set : server.permissionDefault(permission, op);
    }

    /**
     * Does nothing, whereas the server sends the sound to the client.
     */
    @Override
    public void playSound(Location at, Sound sound, float volume, float pitch) {
    }

    /** The channel must be registered as outgoing; a client that does not listen on it receives nothing. */
    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!server.isOutgoingChannelRegistered(source, channel)) {
            throw new IllegalArgumentException("Channel " + channel + " is not registered for " + source.getName());
        }
        if (channels.contains(channel)) received.add(Map.entry(channel, message.clone()));
    }
}

// Stand-in for the Paper server (the host; see README.md): does the host's part for Minemories' calls.
package dev.velvevia.minemories.stubs;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;

/** An entity standing at a location, with a box of its width and height. */
class StubEntity implements Entity {
    private final UUID id = UUID.randomUUID();
    private final EntityType type;
    private final Location location;
    private final double width;
    private final double height;

    StubEntity(EntityType type, Location location, double width, double height) {
        this.type = type;
        // The position is fixed at construction: unlike an entity on a Paper server, this one
        // never moves or falls, so getLocation and getBoundingBox never change.
        this.location = location.clone();
        this.width = width;
        this.height = height;
    }

    @Override public UUID getUniqueId() { return id; }
    @Override public EntityType getType() { return type; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }

    @Override
    public BoundingBox getBoundingBox() {
        return new BoundingBox(location.getX() - width / 2, location.getY(), location.getZ() - width / 2,
                location.getX() + width / 2, location.getY() + height, location.getZ() + width / 2);
    }

    static final class ItemEntity extends StubEntity implements Item {
        private final ItemStack item;

        ItemEntity(Location location, ItemStack item) {
            super(EntityType.ITEM, location, 0.25, 0.25);
            this.item = item;
        }

        @Override public ItemStack getItemStack() { return item; }
    }
}

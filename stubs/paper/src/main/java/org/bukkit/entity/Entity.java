// Stand-in for Paper's API (see README.md): only the members that Minemories calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.BoundingBox;

public interface Entity {
    UUID getUniqueId();
    EntityType getType();
    Location getLocation();
    World getWorld();
    BoundingBox getBoundingBox();
}

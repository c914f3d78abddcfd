// Stand-in for Paper's API (see README.md): only the members that Minemories calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public class EntityRemoveEvent extends Event {
    private final Entity entity;
    private final Cause cause;

    public EntityRemoveEvent(Entity entity, Cause cause) {
        this.entity = entity;
        this.cause = cause;
    }

    public Entity getEntity() { return entity; }
    public Cause getCause() { return cause; }

    public enum Cause { DEATH, DESPAWN, DISCARD, EXPLODE, HIT, MERGE, OUT_OF_WORLD, PICKUP, PLAYER_QUIT, PLUGIN, UNLOAD }
}

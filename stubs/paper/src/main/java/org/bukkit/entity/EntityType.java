// Stand-in for Paper's API (see README.md): only the members that Minemories calls.
package org.bukkit.entity;

public enum EntityType {
    PLAYER, ITEM, EXPERIENCE_ORB, SHEEP
}

// Stand-in for Paper's API (see README.md): only the members that Minemories calls.
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD }

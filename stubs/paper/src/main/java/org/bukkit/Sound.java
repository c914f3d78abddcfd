// Stand-in for Paper's API (see README.md): only the members that Minemories calls.
package org.bukkit;

public enum Sound {
    BLOCK_BARREL_CLOSE, BLOCK_BARREL_OPEN, BLOCK_DISPENSER_LAUNCH, ENTITY_ITEM_BREAK, UI_CARTOGRAPHY_TABLE_TAKE_RESULT
}

// Stand-in for Paper's API (see README.md): only the members that Minemories calls.
package org.bukkit;

/** A copy of one chunk's blocks, read with coordinates local to the chunk (0 to 15). */
public interface ChunkSnapshot {
    Material getBlockType(int x, int y, int z);
    int getBlockSkyLight(int x, int y, int z);
    int getBlockEmittedLight(int x, int y, int z);
}

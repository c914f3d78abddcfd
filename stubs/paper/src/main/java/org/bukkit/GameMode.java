// Stand-in for Paper's API (see README.md): only the members that Minemories calls.
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE }

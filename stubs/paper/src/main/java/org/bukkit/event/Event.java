// Stand-in for Paper's API (see README.md): only the members that Minemories calls.
package org.bukkit.event;

public abstract class Event {
    public enum Result { DENY, DEFAULT, ALLOW }
}

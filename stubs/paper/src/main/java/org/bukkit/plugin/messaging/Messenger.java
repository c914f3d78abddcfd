// Stand-in for Paper's API (see README.md): only the members that Minemories calls.
package org.bukkit.plugin.messaging;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public interface Messenger {
    PluginMessageListenerRegistration registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener);
    void registerOutgoingPluginChannel(Plugin plugin, String channel);
    void unregisterIncomingPluginChannel(Plugin plugin);
    void unregisterOutgoingPluginChannel(Plugin plugin);
    boolean isOutgoingChannelRegistered(Plugin plugin, String channel);
    /** Hands what a client sent on a channel to the listeners registered for it. */
    void dispatchIncomingMessage(Player source, String channel, byte[] message);
}

// Stand-in for Paper's API (see README.md): only the members that Minemories calls.
package org.bukkit.plugin.messaging;

import org.bukkit.plugin.Plugin;

public record PluginMessageListenerRegistration(Plugin getPlugin, String getChannel, PluginMessageListener getListener) {
}

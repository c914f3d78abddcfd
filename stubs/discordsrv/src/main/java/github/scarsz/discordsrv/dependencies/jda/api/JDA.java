// Stand-in for the DiscordSRV plugin and its bundled JDA (see README.md): only what Minemories' bridge looks up.
package github.scarsz.discordsrv.dependencies.jda.api;

import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;

public interface JDA {
    /** The channel with that id, or null. */
    TextChannel getTextChannelById(String id);
}

// Stand-in for the DiscordSRV plugin and its bundled JDA (see README.md): only what Minemories' bridge looks up.
package github.scarsz.discordsrv;

import java.util.Map;
import java.util.UUID;

/** Minecraft players linked to Discord accounts. */
public final class AccountLinkManager {
    private final Map<UUID, String> linked;

    AccountLinkManager(Map<UUID, String> linked) {
        this.linked = Map.copyOf(linked);
    }

    /** The Discord id of a linked player, or null. */
    public String getDiscordId(UUID player) { return linked.get(player); }
}

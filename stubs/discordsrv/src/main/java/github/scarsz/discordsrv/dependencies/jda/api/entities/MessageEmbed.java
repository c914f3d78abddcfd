// Stand-in for the DiscordSRV plugin and its bundled JDA (see README.md): only what Minemories' bridge looks up.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

import java.util.List;

/** A built embed; toString lists its parts one per line. */
public final class MessageEmbed {
    private final String text;

    public MessageEmbed(List<String> parts) {
        this.text = String.join("\n", parts);
    }

    @Override
    public String toString() { return text; }
}

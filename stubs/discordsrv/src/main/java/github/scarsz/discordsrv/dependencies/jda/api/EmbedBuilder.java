// Stand-in for the DiscordSRV plugin and its bundled JDA (see README.md): only what Minemories' bridge looks up.
package github.scarsz.discordsrv.dependencies.jda.api;

import github.scarsz.discordsrv.dependencies.jda.api.entities.MessageEmbed;

import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.List;

public final class EmbedBuilder {
    private final List<String> parts = new ArrayList<>();

    public EmbedBuilder setColor(int color) { return add("color: " + color); }
    public EmbedBuilder setAuthor(String name) { return add("author: " + name); }
    public EmbedBuilder setDescription(CharSequence text) { return add("description: " + text); }
    public EmbedBuilder setImage(String url) { return add("image: " + url); }
    public EmbedBuilder setFooter(String text) { return add("footer: " + text); }
    public EmbedBuilder setTimestamp(TemporalAccessor time) { return add("timestamp: " + time); }

    public EmbedBuilder addField(String name, String value, boolean inline) {
        return add("field: " + name + " = " + value + (inline ? " (inline)" : ""));
    }

    /**
     * This build checks nothing, and a setter called twice adds two lines. JDA's build throws
     * IllegalStateException for an empty embed, and its setters replace the earlier value.
     */
    public MessageEmbed build() { return new MessageEmbed(parts); }

    private EmbedBuilder add(String part) {
        parts.add(part);
        return this;
    }
}

// Stand-in for the DiscordSRV plugin and its bundled JDA (see README.md): only what Minemories' bridge looks up.
package github.scarsz.discordsrv.dependencies.jda.api.requests.restaction;

import github.scarsz.discordsrv.dependencies.jda.api.entities.MessageEmbed;
import github.scarsz.discordsrv.dependencies.jda.api.requests.RestAction;

import java.util.Collection;

public interface MessageAction extends RestAction<Void> {
    MessageAction setEmbeds(MessageEmbed... embeds);

    MessageAction allowedMentions(Collection<?> mentions);
}

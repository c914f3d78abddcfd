// Stand-in for the DiscordSRV plugin and its bundled JDA (see README.md): only what Minemories' bridge looks up.
package github.scarsz.discordsrv;

import github.scarsz.discordsrv.dependencies.jda.api.entities.MessageEmbed;
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;
import github.scarsz.discordsrv.dependencies.jda.api.requests.restaction.MessageAction;
import github.scarsz.discordsrv.dependencies.jda.api.utils.AttachmentOption;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A channel whose sent messages are kept as files: the attachment, and beside it a .txt with the channel and embeds. */
final class StubTextChannel implements TextChannel {
    private final String id;
    private final boolean canTalk;
    private final File folder;

    StubTextChannel(String id, boolean canTalk, File folder) {
        this.id = id;
        this.canTalk = canTalk;
        this.folder = folder;
    }

    @Override
    public boolean canTalk() { return canTalk; }

    @Override
    public MessageAction sendFile(byte[] data, String fileName, AttachmentOption... options) {
        List<MessageEmbed> embeds = new ArrayList<>();
        byte[] file = data.clone();
        return new MessageAction() {
            @Override
            public MessageAction setEmbeds(MessageEmbed... values) {
                embeds.clear();
                embeds.addAll(List.of(values));
                return this;
            }

            @Override
            public MessageAction allowedMentions(Collection<?> mentions) { return this; }

            /** Refused when the bot may not talk in the channel, as Discord refuses it. */
            @Override
            public Void complete() {
                if (!canTalk) throw new IllegalStateException("Missing permission to talk in channel " + id);
                try {
                    Files.createDirectories(folder.toPath());
                    Files.write(new File(folder, fileName).toPath(), file);
                    StringBuilder text = new StringBuilder("channel: " + id + "\n");
                    embeds.forEach(embed -> text.append(embed).append('\n'));
                    Files.writeString(new File(folder, fileName + ".txt").toPath(), text, StandardCharsets.UTF_8);
                } catch (IOException error) {
                    throw new UncheckedIOException(error);
                }
                return null;
            }
        };
    }
}

// Stand-in for the DiscordSRV plugin and its bundled JDA (see README.md): only what Minemories' bridge looks up.
package github.scarsz.discordsrv;

import github.scarsz.discordsrv.dependencies.jda.api.JDA;
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Reads from its config.yml which channels exist (and whether the bot may talk in them), the main
 * channel and which players are linked. Discord itself is not reached: a message sent to a channel
 * is written under the data folder, in messages/.
 */
public final class DiscordSRV extends JavaPlugin {
    private final Map<String, TextChannel> channels = new HashMap<>();
    private AccountLinkManager accountLinkManager;
    private String mainChannelId;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        reloadConfig();
        channels.clear();
        File messages = new File(getDataFolder(), "messages");
        ConfigurationSection configured = getConfig().getConfigurationSection("channels");
        if (configured != null) {
            for (String id : configured.getKeys(false)) {
                channels.put(id, new StubTextChannel(id, configured.getBoolean(id + ".can-talk", true), messages));
            }
        }
        mainChannelId = getConfig().getString("main-channel", "");
        Map<UUID, String> linked = new HashMap<>();
        ConfigurationSection accounts = getConfig().getConfigurationSection("linked-accounts");
        if (accounts != null) {
            for (String player : accounts.getKeys(false)) linked.put(UUID.fromString(player), accounts.getString(player, null));
        }
        accountLinkManager = new AccountLinkManager(linked);
    }

    public AccountLinkManager getAccountLinkManager() { return accountLinkManager; }

    public JDA getJda() { return channels::get; }

    public TextChannel getMainTextChannel() { return channels.get(mainChannelId); }
}

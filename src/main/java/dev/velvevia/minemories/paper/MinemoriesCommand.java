/*
 * Dispatches the /minemories subcommands. Reload and status read plugin-wide state, ban and unban
 * edit the plugin's ban set by player UUID, and give hands out camera or roll items through the
 * camera service. Every path replies to the sender with a coloured message and returns true. Tab
 * completion suggests subcommands, online player names or item kinds depending on the argument
 * position, filtered by what has been typed so far. The camera service is null when cameras are
 * off, so status and give both check it before using it.
 */
package dev.velvevia.minemories.paper;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /minemories: reload, status, ban, unban and give. The permission check is the command's own in
 * plugin.yml; a mistake gets a usage line and changes nothing.
 */
final class MinemoriesCommand implements CommandExecutor, TabCompleter {
    /**
     * Used only by tab completion, in this order; the switch in onCommand lists the same names on
     * its own.
     */
    private static final List<String> SUBCOMMANDS = List.of("reload", "status", "ban", "unban", "give");
    private final MinemoriesPlugin plugin;

    MinemoriesCommand(MinemoriesPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Lowercasing with Locale.ROOT lets "RELOAD" match regardless of the server's locale. With
        // no arguments the empty string falls through to the default usage line.
        String subcommand = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (subcommand) {
            case "reload" -> {
                // The reload runs before uploadReady is read, so the reply reflects the freshly
                // loaded configuration.
                plugin.reloadAll();
                sender.sendMessage(plugin.uploadReady()
                        ? "§aMinemories recargado; las subidas están listas."
                        : "§cMinemories recargado, pero config.yml tiene un error; revisa la advertencia en la consola.");
            }
            case "status" -> status(sender);
            // Ban and unban share one method, and the boolean chooses between adding and removing.
            case "ban", "unban" -> ban(sender, label, args, "ban".equals(subcommand));
            case "give" -> give(sender, label, args);
            default -> sender.sendMessage("§eUso: /" + label + " <reload|status|ban|unban|give>");
        }
        // True is returned even after a usage error, because every branch has already replied to
        // the sender.
        return true;
    }

    private void status(CommandSender sender) {
        // Read once here; null means the camera system is disabled.
        CameraService cameras = plugin.cameras();
        sender.sendMessage("§6Minemories §7· subidas: " + (plugin.uploadReady() ? "§alistas" : "§csin configurar")
                + "§7 · en transferencia: §f" + plugin.activeTransfers());
        sender.sendMessage("§7Discord: §f" + plugin.discordDeliveryDescription()
                + "§7 · vinculación DiscordSRV: §f" + (plugin.discordSrvAvailable() ? "disponible" : "no disponible"));
        sender.sendMessage("§7Captura: §f" + plugin.settings().cameraCaptureMode());
        if (cameras == null) {
            sender.sendMessage("§7Cámaras: §cdesactivadas");
        } else {
            CameraStore.Stats stats = cameras.stats();
            sender.sendMessage("§7Cámaras: §f" + stats.cameras() + "§7 · rollos: §f" + stats.rolls()
                    + "§7 · impresiones: §f" + stats.photos());
        }
        sender.sendMessage("§7Jugadores bloqueados: §f" + plugin.bans().size());
    }

    private void ban(CommandSender sender, String label, String[] args, boolean ban) {
        // Exactly two arguments are required. The lookup only consults players the server already
        // knows, and when it finds none the target is null and the usage line is shown.
        OfflinePlayer target = args.length == 2 ? Bukkit.getOfflinePlayerIfCached(args[1]) : null;
        if (target == null) {
            sender.sendMessage("§eUso: /" + label + " " + (ban ? "ban" : "unban") + " <jugador conocido por el servidor>");
            return;
        }
        UUID id = target.getUniqueId();
        String name = target.getName();
        if (ban) {
            // The boolean from add picks the reply, so banning a player twice reports "ya estaba
            // bloqueado" instead of confirming again.
            sender.sendMessage(plugin.bans().add(id)
                    ? "§a" + name + " ya no puede publicar fotografías."
                    : "§e" + name + " ya estaba bloqueado.");
        } else {
            sender.sendMessage(plugin.bans().remove(id)
                    ? "§a" + name + " puede volver a publicar fotografías."
                    : "§e" + name + " no estaba bloqueado.");
        }
    }

    private void give(CommandSender sender, String label, String[] args) {
        // The player is looked up only when there are 3 or 4 arguments, by exact name among online
        // players. For example, "give Alex camera 3" has 4 arguments.
        Player target = args.length == 3 || args.length == 4 ? Bukkit.getPlayerExact(args[1]) : null;
        // The kind is read whenever a third argument exists, so a wrong argument count still falls
        // to the usage line below.
        String kind = args.length > 2 ? args[2].toLowerCase(Locale.ROOT) : "";
        // A missing amount means 1. "x" parses to 0 and "-2" to -2, and both fail the amount < 1
        // check.
        int amount = args.length == 4 ? parseAmount(args[3]) : 1;
        // One combined check, so any bad part yields the same usage line and nothing is given.
        if (target == null || !List.of("camera", "roll").contains(kind) || amount < 1) {
            sender.sendMessage("§eUso: /" + label + " give <jugador en línea> <camera|roll> [cantidad]");
            return;
        }
        // Checked only after the arguments are valid, so a typo gets the usage line even while
        // cameras are off.
        if (plugin.cameras() == null) {
            sender.sendMessage("§cEl sistema de cámaras está desactivado.");
            return;
        }
        boolean camera = "camera".equals(kind);
        plugin.cameras().give(target, camera, amount);
        sender.sendMessage("§aSe entregó a " + target.getName() + ": " + amount + " × "
                + (camera ? "cámara" : "rollo") + ".");
    }

    /** Anything that is not a whole number counts as 0, which the caller refuses. */
    private static int parseAmount(String value) {
        try {
            // For example, "3" gives 3, while "2147483648" overflows int, throws, and so becomes
            // 0.
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // The argument being typed, lowercased so it can be matched against the lowercased options
        // below.
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> options;
        // One argument or none means the subcommand itself is still being typed.
        if (args.length <= 1) {
            options = SUBCOMMANDS;
        } else if (args.length == 2 && List.of("ban", "unban", "give").contains(args[0].toLowerCase(Locale.ROOT))) {
            options = Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
        } else if (args.length == 3 && "give".equalsIgnoreCase(args[0])) {
            options = List.of("camera", "roll");
        } else {
            options = List.of();
        }
        // Case-insensitive prefix filter. For example, "Al" keeps "Alex", and an empty last
        // argument keeps every option.
        return options.stream().filter(option -> option.toLowerCase(Locale.ROOT).startsWith(last)).toList();
    }
}

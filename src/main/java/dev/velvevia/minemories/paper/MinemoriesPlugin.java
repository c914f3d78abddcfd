/*
 * Runs the Minemories server side: on enable it loads the config and the ban store, opens the
 * plugin-message channel, and builds the upload, Discord and camera services from the settings. On
 * disable or reload it tears those services down again. Incoming channel packets are routed by
 * opcode. Ticket requests pass a chain of permission, ban, login, Discord-link and camera checks
 * before a ticket is issued, shutter packets go to the camera service, and everything else goes to
 * the upload service. The settings, the chosen Discord destination and the service references are
 * all replaced on each reload. The camera service must start after reloadServices because it takes
 * the Discord destination that reloadServices chose.
 */
package dev.velvevia.minemories.paper;

import dev.velvevia.minemories.common.Protocol;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.jetbrains.annotations.NotNull;

public final class MinemoriesPlugin extends JavaPlugin implements PluginMessageListener, Listener {
    /**
     * Concurrent key set holding the IDs of connected players: seeded on enable, updated by join
     * and quit events, and emptied on disable.
     */
    private final Set<UUID> onlinePlayers = ConcurrentHashMap.newKeySet();
    /**
     * Created once per plugin instance and kept across reloadAll, which only clears it.
     */
    private final TicketService tickets = new TicketService();
    /**
     * Kept across reloads and shared by the upload service and the server renderer, so cooldowns
     * and the global per-minute cap count both capture paths together.
     */
    private final UploadRateLimiter rateLimiter = new UploadRateLimiter();
    private final DiscordWebhook webhook = new DiscordWebhook();
    /**
     * Replaced on every reload.
     */
    private Settings settings;
    /**
     * Stays null when the settings fail validation; issueTicket, uploadReady and the packet router
     * all treat null as "not configured".
     */
    private MinecraftUploadService uploadService;
    private DiscordSrvBridge discordSrv;
    /**
     * Either the DiscordSRV bridge or the webhook, or null when neither can deliver;
     * stopUploadService resets it before each reload picks again.
     */
    private DiscordDelivery discordDelivery;
    private AuthMeBridge authMe;
    private BanStore bans;
    /**
     * Null when cameras are disabled, when startup failed, or after stopCameraService.
     */
    private CameraService cameras;
    private ServerCaptureService serverCapture;

    @Override
    public void onEnable() {
        // Must run before reloadServices, which reads getConfig().
        saveDefaultConfig();
        // Created before the channel is registered, because issueTicket checks bans as soon as
        // packets can arrive.
        bans = new BanStore(getDataFolder(), getLogger());
        getServer().getMessenger().registerIncomingPluginChannel(this, Protocol.CHANNEL, this);
        getServer().getMessenger().registerOutgoingPluginChannel(this, Protocol.CHANNEL);
        getServer().getPluginManager().registerEvents(this, this);
        // Covers players who are already connected when the plugin enables, since they produce no
        // join event.
        onlinePlayers.addAll(Bukkit.getOnlinePlayers().stream().map(OfflinePlayer::getUniqueId).toList());

        PluginCommand command = getCommand("minemories");
        // getCommand returns null when the command is not declared in the plugin descriptor; the
        // plugin then runs without its command.
        if (command != null) {
            MinemoriesCommand handler = new MinemoriesCommand(this);
            command.setExecutor(handler);
            command.setTabCompleter(handler);
        }
        reloadServices();
        startCameraService();
    }

    @Override
    public void onDisable() {
        // Upload service and camera service are closed before the tickets they may hold
        // reservations or tokens for are cleared.
        stopUploadService();
        stopCameraService();
        tickets.clear();
        onlinePlayers.clear();
        getServer().getMessenger().unregisterIncomingPluginChannel(this);
        getServer().getMessenger().unregisterOutgoingPluginChannel(this);
    }

    /**
     * Same teardown as onDisable, but the channel and listener registrations stay in place and the
     * config is reread before the services are rebuilt.
     */
    void reloadAll() {
        stopUploadService();
        stopCameraService();
        tickets.clear();
        reloadConfig();
        reloadServices();
        startCameraService();
    }

    /**
     * Bridges are rebuilt even when validation fails, so discordId, isAuthenticated and
     * discordSrvAvailable still work. Returning early leaves uploadService and discordDelivery
     * null, so every ticket request is then denied.
     */
    private void reloadServices() {
        settings = Settings.load(getConfig());
        discordSrv = new DiscordSrvBridge(getServer().getPluginManager(), getLogger(), settings.discordSrvChannelId());
        authMe = new AuthMeBridge(getServer().getPluginManager(), getLogger());
        String error = settings.validationError();
        if (error != null) {
            getLogger().warning("Minemories no está listo: " + error + ". Revisa config.yml.");
            return;
        }
        // Priority: a detected DiscordSRV wins even if it cannot deliver, in which case there is
        // no fallback to the webhook. The webhook is used only when DiscordSRV is absent.
        if (discordSrv.detected()) {
            if (!discordSrv.deliveryAvailable()) {
                getLogger().warning("Minemories no está listo: " + discordSrv.deliveryError()
                        + ". Revisa discordsrv.channel-id y los permisos del bot.");
                getLogger().warning("Las Instax aún podrán imprimirse, pero no publicarse en Discord.");
            } else {
                discordDelivery = discordSrv;
            }
        } else if (settings.webhookAvailable()) {
            discordDelivery = webhook;
        } else {
            getLogger().warning("No hay destino Discord; las cámaras sólo imprimirán las Instax.");
        }

        if (settings.requireDiscordLink() && !discordSrv.available()) {
            getLogger().warning("Se exige vinculación con DiscordSRV, pero DiscordSRV no está disponible; no se emitirán tickets.");
        }

        // May receive a null delivery; issueTicket then denies publish requests before a ticket
        // reaches this service.
        uploadService = new MinecraftUploadService(this, settings, tickets, rateLimiter, discordDelivery);
        getLogger().info("Transporte de fotografías activo mediante la conexión de Minecraft; destino: "
                + (discordDelivery == null ? "solo impresiones Instax" : discordDelivery.description()) + ".");
    }

    private void startCameraService() {
        // Runs after reloadServices even when validation failed, so cameras can still print
        // without an upload service.
        if (!settings.cameraEnabled()) return;
        try {
            cameras = new CameraService(this);
            getServer().getPluginManager().registerEvents(cameras, this);
            if (settings.serverRendererEnabled()) {
                // Gets the current discordDelivery, which is why startCameraService always follows
                // reloadServices.
                serverCapture = new ServerCaptureService(this, settings, cameras, rateLimiter, discordDelivery);
            }
            getLogger().info("Cámaras físicas activas: " + settings.cameraDurability() + " disparos base, rollos y protección contra duplicados; captura="
                    + settings.cameraCaptureMode() + ".");
        } catch (RuntimeException exception) {
            // A failed start is undone, unregistering and closing what started, and leaves cameras
            // null so later camera requests are denied instead of reaching a broken service.
            stopCameraService();
            getLogger().severe("No se pudo iniciar el sistema de cámaras: " + exception.getMessage());
        }
    }

    private void stopCameraService() {
        // The renderer is closed before the camera service it depends on.
        if (serverCapture != null) {
            serverCapture.close();
            serverCapture = null;
        }
        if (cameras != null) {
            // Unregistered before close, so no further events reach a closed service.
            HandlerList.unregisterAll(cameras);
            cameras.close();
            cameras = null;
        }
    }

    private void stopUploadService() {
        if (uploadService != null) {
            uploadService.close();
            uploadService = null;
        }
        // Cleared here so a later reload that finds no destination does not keep the previous one.
        discordDelivery = null;
    }

    @Override
    public void onPluginMessageReceived(@NotNull String channel, @NotNull Player player, byte @NotNull [] payload) {
        // The size cap is checked before any decoding; malformed packets are dropped without a
        // reply.
        if (!Protocol.CHANNEL.equals(channel) || payload.length > Protocol.MAX_PACKET_BYTES) return;
        final int opcode;
        try {
            opcode = Protocol.opcode(payload);
        } catch (Protocol.ProtocolException ignored) {
            return;
        }
        // 1 = ticket request, 9 = camera shutter; anything else belongs to the upload transport
        if (opcode == Protocol.REQUEST_TICKET) {
            final Protocol.TicketRequest request;
            try {
                request = Protocol.decodeRequest(payload);
            } catch (Protocol.ProtocolException ignored) {
                return;
            }
            Protocol.TicketResponse response = issueTicket(player, request);
            player.sendPluginMessage(this, Protocol.CHANNEL, Protocol.encodeResponse(response));
        } else if (opcode == Protocol.CAMERA_SHUTTER) {
            try {
                // Decoded only to reject malformed shutter packets; the decoded value is not used.
                Protocol.decodeCameraShutter(payload);
            } catch (Protocol.ProtocolException ignored) {
                return;
            }
            if (cameras != null) cameras.fireShutter(player);
        } else if (uploadService != null) {
            uploadService.handle(player, payload);
        }
    }

    /**
     * Checks run in a fixed order and the first failure supplies the denial reason. For example,
     * an unauthenticated player who is also unlinked is told to log in. Every response echoes the
     * request ID.
     */
    private Protocol.TicketResponse issueTicket(Player player, Protocol.TicketRequest request) {
        long requestId = request.requestId();
        if (uploadService == null) return Protocol.TicketResponse.denied(requestId, "Minemories todavía no está configurado en este servidor.");
        if (!player.hasPermission("minemories.use")) return Protocol.TicketResponse.denied(requestId, "No tienes permiso para publicar fotografías.");
        if (bans.contains(player.getUniqueId())) return Protocol.TicketResponse.denied(requestId, "No tienes permitido publicar fotografías.");
        if (settings.requireAuthMe() && !authMe.isAuthenticated(player)) {
            return Protocol.TicketResponse.denied(requestId, "Inicia sesión en el servidor antes de publicar.");
        }
        // Looked up even for non-publishing requests, and stored in the ticket either way.
        String discordId = discordSrv.discordId(player.getUniqueId());
        if (request.publishToDiscord() && settings.requireDiscordLink() && discordId == null) {
            // Distinguishes an unlinked player from DiscordSRV being unavailable, so the player
            // sees which one blocks publishing.
            String reason = discordSrv.available()
                    ? "Debes vincular tu cuenta mediante DiscordSRV antes de publicar."
                    : "La vinculación con Discord no está disponible en este momento.";
            return Protocol.TicketResponse.denied(requestId, reason);
        }
        if (request.publishToDiscord() && discordDelivery == null) {
            return Protocol.TicketResponse.denied(requestId, "No hay un destino de Discord disponible.");
        }

        CameraService.CaptureReservation reservation = null;
        if (request.cameraCapture()) {
            if (cameras == null) return Protocol.TicketResponse.denied(requestId, "El sistema de cámaras no está disponible.");
            Optional<CameraService.CaptureReservation> reserved =
                    cameras.reserve(player, request.captureToken());
            if (reserved.isEmpty()) {
                return Protocol.TicketResponse.denied(requestId, "La activación de la cámara venció o el objeto ya no es válido.");
            }
            reservation = reserved.get();
        } else if (settings.requireCameraForServer()) {
            return Protocol.TicketResponse.denied(requestId, "Usa una cámara Minemories con un rollo cargado para fotografiar.");
        }

        TicketService.IssuedTicket issued = tickets.issue(player, settings.ticketLifetimeSeconds(), discordId,
                request.publishToDiscord(), reservation);
        // A granted response carries the upload limits and options from the current settings, so
        // the client encodes within them.
        return new Protocol.TicketResponse(requestId, true, "Autorizado", issued.token(),
                issued.ticket().expiresAtEpochMillis(), settings.maxFileBytes(), settings.targetFileBytes(),
                settings.maxWidth(), settings.maxHeight(), settings.jpegQuality(), settings.cooldownSeconds(),
                settings.maxCaptionCharacters(), settings.allowCoordinates(), settings.serverName());
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) { onlinePlayers.add(event.getPlayer().getUniqueId()); }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        onlinePlayers.remove(playerId);
        // A player's outstanding tickets and transfers end when they disconnect.
        tickets.invalidate(playerId);
        if (uploadService != null) uploadService.invalidate(playerId);
    }

    /**
     * Reads the concurrent set, so it does not touch the Bukkit player list.
     */
    boolean isPlayerOnline(UUID playerId) { return onlinePlayers.contains(playerId); }
    boolean isBanned(UUID playerId) { return bans.contains(playerId); }

    void messagePlayer(UUID playerId, String message) {
        Player player = Bukkit.getPlayer(playerId);
        // Messages to offline or unknown players are dropped silently.
        if (player != null && player.isOnline()) player.sendMessage(message);
    }

    Settings settings() { return settings; }
    BanStore bans() { return bans; }
    boolean uploadReady() { return uploadService != null; }
    int activeTransfers() { return uploadService == null ? 0 : uploadService.activeTransfers(); }
    boolean discordSrvAvailable() { return discordSrv != null && discordSrv.available(); }
    String discordDeliveryDescription() {
        return discordDelivery == null ? "no disponible" : discordDelivery.description();
    }

    CameraService cameras() { return cameras; }

    void requestServerCapture(Player player, CameraStore.CameraRecord camera) {
        if (serverCapture == null) {
            player.sendMessage("§eEl renderizador fotográfico del servidor no está disponible.");
            return;
        }
        serverCapture.request(player, camera);
    }
    /**
     * Treated as authenticated before the first reload has built the AuthMe bridge.
     */
    boolean isAuthenticated(Player player) { return authMe == null || authMe.isAuthenticated(player); }
    /**
     * Returns null before the first reload, which callers read as "not linked".
     */
    String discordId(Player player) { return discordSrv == null ? null : discordSrv.discordId(player.getUniqueId()); }
}

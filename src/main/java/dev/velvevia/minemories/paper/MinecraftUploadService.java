/*
 * Takes photo uploads that players send over the plugin message channel. A begin message checks a
 * one-time ticket, the declared sizes, the caption length, a free concurrency slot and the rate
 * limiter, then registers one IncomingUpload per player. Chunk messages must fill it strictly in
 * order. When the last chunk arrives, the upload leaves the map and process sanitizes the image
 * and, if asked, posts it to Discord on an async task. It then returns to the server thread to
 * hand out an Instax print and report the result. A semaphore permit taken in begin is given back
 * by process, timeout, abort, invalidate or close, whichever removes the upload.
 */
package dev.velvevia.minemories.paper;

import dev.velvevia.minemories.common.MapPaletteCodec;
import dev.velvevia.minemories.common.Protocol;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

final class MinecraftUploadService implements AutoCloseable {
    private final MinemoriesPlugin plugin;
    private final Settings settings;
    private final TicketService tickets;
    private final UploadRateLimiter rateLimiter;
    private final DiscordDelivery discord;
    /**
     * One permit is held per upload that is either transferring or being processed;
     * activeTransfers derives its count from the permits still free.
     */
    private final Semaphore activeSlots;
    /**
     * Holds at most one upload per player; begin refuses a second one while the first is
     * registered.
     */
    private final Map<UUID, IncomingUpload> incoming = new HashMap<>();
    /**
     * Volatile because the async processing task reads it.
     */
    private volatile boolean closed;

    MinecraftUploadService(MinemoriesPlugin plugin, Settings settings, TicketService tickets,
                           UploadRateLimiter rateLimiter, DiscordDelivery discord) {
        this.plugin = plugin;
        this.settings = settings;
        this.tickets = tickets;
        this.rateLimiter = rateLimiter;
        this.discord = discord;
        this.activeSlots = new Semaphore(settings.maxConcurrentUploads());
    }

    /**
     * Malformed payloads and unknown opcodes are dropped without any reply.
     */
    void handle(Player player, byte[] payload) {
        if (closed) {
            return;
        }
        int opcode;
        try {
            opcode = Protocol.opcode(payload);
        } catch (Protocol.ProtocolException ignored) {
            return;
        }
        switch (opcode) {
            case Protocol.UPLOAD_BEGIN -> begin(player, payload);
            case Protocol.UPLOAD_CHUNK -> chunk(player, payload);
            default -> {
            }
        }
    }

    private void begin(Player player, byte[] payload) {
        Protocol.UploadBegin begin;
        try {
            begin = Protocol.decodeUploadBegin(payload);
        } catch (Protocol.ProtocolException exception) {
            return;
        }
        // This check comes before the ticket is consumed, so a refused duplicate begin leaves the
        // ticket usable.
        if (incoming.containsKey(player.getUniqueId())) {
            sendResult(player, begin.requestId(), false, "Ya tienes una fotografía en transferencia.");
            return;
        }
        // The ticket is consumed here, so any later refusal in this method uses it up.
        Optional<TicketService.PhotoTicket> consumed = tickets.consume(begin.token());
        if (consumed.isEmpty() || !consumed.get().playerId().equals(player.getUniqueId())) {
            sendResult(player, begin.requestId(), false, "La autorización venció o no es válida.");
            return;
        }
        TicketService.PhotoTicket ticket = consumed.get();
        if (!plugin.isPlayerOnline(ticket.playerId()) || plugin.isBanned(ticket.playerId())) {
            sendResult(player, begin.requestId(), false, "Ya no tienes autorización para publicar.");
            return;
        }
        byte[] instaxPixels = begin.instaxPixels();
        int muralBytes = begin.muralBytes();
        // A ticket without a reservation must carry no Instax pixels and zero mural bytes. A
        // camera ticket is checked further only when serverRendererGiveMap is on: it then needs
        // valid palette pixels and exactly MURAL_PIXEL_COUNT mural bytes.
        boolean cameraCapture = ticket.reservation() != null;
        if ((!cameraCapture && instaxPixels.length != 0)
                || (!cameraCapture && muralBytes != 0)
                || (cameraCapture && settings.serverRendererGiveMap()
                && (!MapPaletteCodec.valid(instaxPixels)
                || muralBytes != MapPaletteCodec.MURAL_PIXEL_COUNT))) {
            sendResult(player, begin.requestId(), false, "Los datos de la Instax no son válidos.");
            return;
        }
        // Mural bytes travel in the same chunk stream right after the image bytes, so the expected
        // chunk count is the ceiling of their sum over CHUNK_BYTES. A total of 2 x CHUNK_BYTES + 1
        // needs 3 chunks.
        long transferBytes = (long) begin.totalBytes() + muralBytes;
        int expectedChunks = (int) ((transferBytes + Protocol.CHUNK_BYTES - 1L)
                / Protocol.CHUNK_BYTES);
        if (begin.totalBytes() < 1 || begin.totalBytes() > settings.maxFileBytes()
                || transferBytes > settings.maxFileBytes() + MapPaletteCodec.MURAL_PIXEL_COUNT
                || begin.chunkCount() < 1 || begin.chunkCount() != expectedChunks) {
            sendResult(player, begin.requestId(), false, "El tamaño declarado de la fotografía no es válido.");
            return;
        }
        String caption = begin.caption() == null ? "" : begin.caption().strip();
        if (caption.codePointCount(0, caption.length()) > settings.maxCaptionCharacters()) {
            sendResult(player, begin.requestId(), false, "El pie de foto es demasiado largo.");
            return;
        }
        // The slot is taken before the rate limiter is asked, and it is released again if the
        // limiter refuses.
        if (!activeSlots.tryAcquire()) {
            sendResult(player, begin.requestId(), false, "El servidor está procesando demasiadas fotografías.");
            return;
        }
        UploadRateLimiter.Result permission = rateLimiter.acquire(ticket.playerId(), ticket.bypassCooldown(),
                settings.cooldownSeconds(), settings.globalUploadsPerMinute());
        if (!permission.allowed()) {
            activeSlots.release();
            sendResult(player, begin.requestId(), false, permission.reason());
            return;
        }
        IncomingUpload upload = new IncomingUpload(begin.requestId(), ticket, caption,
                begin.includeCoordinates() && settings.allowCoordinates(), begin.totalBytes(), begin.chunkCount(),
                instaxPixels, muralBytes);
        incoming.put(player.getUniqueId(), upload);
        // Converts the ticket lifetime to ticks at 20 per second, with a floor of 100 ticks: 30
        // seconds gives 600 ticks.
        long timeoutTicks = Math.max(100L, settings.ticketLifetimeSeconds() * 20L);
        // The task captures this exact upload. Because timeout removes only a matching entry, it
        // cannot cancel a later upload by the same player.
        Bukkit.getScheduler().runTaskLater(plugin, () -> timeout(player.getUniqueId(), upload), timeoutTicks);
    }

    private void chunk(Player player, byte[] payload) {
        IncomingUpload upload = incoming.get(player.getUniqueId());
        if (upload == null) {
            return;
        }
        Protocol.UploadChunk chunk;
        try {
            chunk = Protocol.decodeUploadChunk(payload);
        } catch (Protocol.ProtocolException exception) {
            abort(player, upload, "Se recibió un fragmento de imagen inválido.");
            return;
        }
        // A wrong request id, index or chunk length aborts the whole upload; there is no retry of
        // a single chunk.
        if (chunk.requestId() != upload.requestId || !upload.append(chunk.index(), chunk.data())) {
            abort(player, upload, "Los fragmentos de la fotografía llegaron fuera de orden.");
            return;
        }
        if (upload.complete()) {
            // Removing the upload before processing hides it from timeout, invalidate and close.
            // Its slot is then released by the finally block in process.
            incoming.remove(player.getUniqueId(), upload);
            process(upload);
        }
    }

    private void process(IncomingUpload upload) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            String message;
            boolean success = false;
            byte[] printPixels = null;
            try {
                // The type is fixed to image/jpeg, so only bodies with a JPEG signature pass
                // requireMagic here.
                ImageSanitizer.SanitizedImage image = ImageSanitizer.sanitize(upload.imageBytes(), "image/jpeg",
                        settings);
                // An early return after close sends no reply; the finally block still returns the
                // slot.
                if (closed) {
                    return;
                }
                boolean stored = false;
                // stored is set for any camera ticket while cameras exist, and it picks the
                // "Instax" wording below even when no print pixels are kept.
                if (upload.ticket.reservation() != null && plugin.cameras() != null) {
                    stored = true;
                    if (settings.serverRendererGiveMap() && MapPaletteCodec.valid(upload.instaxPixels)) {
                        printPixels = upload.instaxPixels.clone();
                        if (MapPaletteCodec.validMural(upload.muralPixels())) {
                            plugin.cameras().saveMural(upload.ticket.reservation().photoId(),
                                    upload.muralPixels());
                        }
                    }
                }
                // Tickets that do not publish count as a success with an empty reason.
                DiscordDelivery.Result result;
                if (upload.ticket.publishToDiscord()) {
                    result = discord == null
                            ? new DiscordDelivery.Result(false, "No hay destino de Discord disponible.")
                            : discord.send(settings, upload.ticket, image, upload.caption, upload.includeCoordinates);
                } else {
                    result = new DiscordDelivery.Result(true, "");
                }
                success = result.success();
                if (success && upload.ticket.publishToDiscord()) {
                    plugin.getLogger().info("Fotografía de " + upload.ticket.playerName()
                            + " publicada: recibidos " + humanBytes(upload.imageBytes)
                            + ", enviados " + humanBytes(image.bytes().length)
                            + " mediante " + discord.description() + ".");
                    message = stored ? "Instax impresa y publicada en Discord." : "Recuerdo publicado en Discord.";
                } else if (success) {
                    message = stored ? "Instax impresa." : "Fotografía procesada.";
                } else {
                    message = stored ? "Instax impresa, pero Discord respondió: " + result.reason()
                            : result.reason();
                }
            } catch (IOException exception) {
                // The sanitizer's Spanish message goes to the player unchanged; a null or blank
                // one is replaced further down.
                message = exception.getMessage();
            } catch (RuntimeException exception) {
                plugin.getLogger().warning("No se pudo procesar una fotografía: " + exception.getMessage());
                message = "No se pudo procesar la fotografía.";
            } finally {
                // Runs on every path, including the early return after close, so each processed
                // upload gives back exactly one slot.
                activeSlots.release();
            }
            // Replies are sent on the server thread, and are skipped once the service is closed or
            // the plugin is disabled.
            if (!closed && plugin.isEnabled()) {
                boolean finalSuccess = success;
                String finalMessage = message == null || message.isBlank()
                        ? "No se pudo publicar la fotografía." : message;
                byte[] finalPrintPixels = printPixels;
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // A print is made only when process kept palette pixels for it.
                    if (finalPrintPixels != null && plugin.cameras() != null) {
                        try {
                            deliverPrint(upload.ticket, finalPrintPixels, upload.caption);
                        } catch (RuntimeException exception) {
                            plugin.getLogger().warning(
                                    "La fotografía se procesó, pero no se pudo crear la Instax: "
                                            + exception.getMessage());
                        }
                    }
                    sendResult(upload.ticket.playerId(), upload.requestId, finalSuccess, finalMessage);
                    if (upload.ticket.publishToDiscord()) {
                        plugin.messagePlayer(upload.ticket.playerId(), finalSuccess ? settings.uploadedMessage()
                                : settings.uploadFailedMessage().replace("{reason}", finalMessage));
                    }
                });
            }
        });
    }

    /** Debe ejecutarse en el hilo del servidor después de completar la subida. */
    private void deliverPrint(TicketService.PhotoTicket ticket, byte[] pixels, String caption) {
        // An online player receives the print in their inventory, and whatever does not fit drops
        // at their feet. If the player is offline, the print drops at the ticket location only
        // when that chunk is loaded. Otherwise it is not delivered at all.
        Player player = Bukkit.getPlayer(ticket.playerId());
        World world = Bukkit.getWorld(ticket.location().world());
        if (world == null) {
            plugin.getLogger().warning("No se pudo crear la Instax: el mundo ya no está disponible.");
            return;
        }
        ItemStack print = plugin.cameras().createPrint(world, ticket.reservation().photoId(), pixels,
                ticket.playerName(), caption);
        if (player != null && player.isOnline()) {
            Map<Integer, ItemStack> remaining = player.getInventory().addItem(print);
            remaining.values().forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));
            return;
        }
        // Shifting right by 4 turns block coordinates into chunk coordinates (16 blocks each) and
        // rounds negatives down, so x = -17 gives chunk -2.
        int chunkX = ticket.location().x() >> 4;
        int chunkZ = ticket.location().z() >> 4;
        if (!world.isChunkLoaded(chunkX, chunkZ)) {
            return;
        }
        // Adding 0.5 centres the drop on the block.
        Location location = new Location(world, ticket.location().x() + 0.5,
                ticket.location().y() + 0.5, ticket.location().z() + 0.5);
        world.dropItemNaturally(location, print);
    }

    private void timeout(UUID playerId, IncomingUpload expected) {
        // Two-argument remove acts only if this same upload is still registered, so the slot is
        // not released twice.
        if (incoming.remove(playerId, expected)) {
            activeSlots.release();
            sendResult(playerId, expected.requestId, false, "La transferencia de la fotografía expiró.");
        }
    }

    /**
     * The reason is always sent, but the slot is released only if this call removed the upload.
     */
    private void abort(Player player, IncomingUpload upload, String reason) {
        if (incoming.remove(player.getUniqueId(), upload)) {
            activeSlots.release();
        }
        sendResult(player, upload.requestId, false, reason);
    }

    /**
     * Called without a reply to the player. An upload already handed to process is not in the map
     * and is unaffected.
     */
    void invalidate(UUID playerId) {
        IncomingUpload removed = incoming.remove(playerId);
        if (removed != null) {
            activeSlots.release();
        }
    }

    /** Número de fotografías en transferencia o en procesamiento. */
    int activeTransfers() {
        // Uploads being processed still hold their slot, so they are counted here too.
        return settings.maxConcurrentUploads() - activeSlots.availablePermits();
    }

    private void sendResult(UUID playerId, long requestId, boolean success, String message) {
        Player player = Bukkit.getPlayer(playerId);
        if (player != null && player.isOnline()) {
            sendResult(player, requestId, success, message);
        }
    }

    private void sendResult(Player player, long requestId, boolean success, String message) {
        player.sendPluginMessage(plugin, Protocol.CHANNEL,
                Protocol.encodeUploadResult(new Protocol.UploadResult(requestId, success, message)));
    }

    /**
     * Values of 1 MiB and above print with one decimal, so 1,572,864 gives "1.5M". Smaller values
     * are rounded to whole KiB with a minimum of one: 300 gives "1K" and 1536 gives "2K".
     */
    private static String humanBytes(int bytes) {
        if (bytes >= 1_048_576) {
            return String.format(Locale.ROOT, "%.1fM", bytes / 1_048_576d);
        }
        return Math.max(1, Math.round(bytes / 1024F)) + "K";
    }

    @Override
    public void close() {
        // Releases slots only for uploads still transferring; uploads already being processed
        // return their own slot in process.
        closed = true;
        int abandoned = incoming.size();
        incoming.clear();
        if (abandoned > 0) {
            activeSlots.release(abandoned);
        }
    }

    /**
     * Collects one player's chunks into a single buffer that holds the image bytes followed by the
     * mural bytes.
     */
    private static final class IncomingUpload {
        private final long requestId;
        private final TicketService.PhotoTicket ticket;
        private final String caption;
        private final boolean includeCoordinates;
        private final byte[] bytes;
        private final int chunkCount;
        private final byte[] instaxPixels;
        private final int imageBytes;
        private final int muralBytes;
        private int nextChunk;
        private int receivedBytes;

        private IncomingUpload(long requestId, TicketService.PhotoTicket ticket, String caption,
                               boolean includeCoordinates, int imageBytes, int chunkCount,
                               byte[] instaxPixels, int muralBytes) {
            this.requestId = requestId;
            this.ticket = ticket;
            this.caption = caption;
            this.includeCoordinates = includeCoordinates;
            this.bytes = new byte[imageBytes + muralBytes];
            this.chunkCount = chunkCount;
            // The pixels are cloned so later changes to the decoded message array cannot alter
            // them.
            this.instaxPixels = instaxPixels.clone();
            this.imageBytes = imageBytes;
            this.muralBytes = muralBytes;
        }

        private boolean append(int index, byte[] chunk) {
            // Every chunk must be exactly CHUNK_BYTES long except the last, which must equal the
            // bytes still missing. A buffer of CHUNK_BYTES + 10 takes a full chunk and then one of
            // 10 bytes.
            int remaining = bytes.length - receivedBytes;
            int expectedLength = Math.min(Protocol.CHUNK_BYTES, remaining);
            if (index != nextChunk || index >= chunkCount || chunk.length != expectedLength) {
                return false;
            }
            System.arraycopy(chunk, 0, bytes, receivedBytes, chunk.length);
            receivedBytes += chunk.length;
            nextChunk++;
            return true;
        }

        private boolean complete() {
            // Requires both the declared chunk count and a full buffer, which begin made
            // consistent with each other.
            return nextChunk == chunkCount && receivedBytes == bytes.length;
        }

        private byte[] imageBytes() {
            // The first imageBytes bytes are the JPEG; the mural bytes that follow are returned
            // separately by muralPixels.
            return Arrays.copyOf(bytes, imageBytes);
        }

        private byte[] muralPixels() {
            return muralBytes == 0 ? new byte[0]
                    : Arrays.copyOfRange(bytes, imageBytes, imageBytes + muralBytes);
        }
    }
}

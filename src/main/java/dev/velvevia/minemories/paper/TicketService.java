/*
 * Issues single-use upload tickets keyed by a random token and redeems them until they expire.
 * tickets maps each token to its ticket, and tokenByPlayer maps each player to their latest token,
 * so issuing again cancels that player's older ticket. Removals from tokenByPlayer also match the
 * token, so clearing a stale entry never drops a newer one.
 */
package dev.velvevia.minemories.paper;

import java.security.SecureRandom;
import java.time.Clock;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;

final class TicketService {
    private final SecureRandom random = new SecureRandom();
    private final Map<String, PhotoTicket> tickets = new ConcurrentHashMap<>();
    private final Map<UUID, String> tokenByPlayer = new ConcurrentHashMap<>();
    private final Clock clock;

    TicketService() {
        this(Clock.systemUTC());
    }

    TicketService(Clock clock) {
        this.clock = clock;
    }

    IssuedTicket issue(
        Player player,
        int lifetimeSeconds,
        String discordId,
        boolean publishToDiscord,
        CameraService.CaptureReservation reservation
    ) {
        // Expired tickets are swept only here; consume rejects expired ones on its own.
        this.purgeExpired();
        byte[] secret = new byte[32];
        this.random.nextBytes(secret);
        // 32 random bytes encode to 43 URL-safe characters, within the 32 to 128 length consume
        // accepts.
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
        long expiresAt = this.clock.millis() + (lifetimeSeconds * 1_000L);
        Location location = player.getLocation();
        // Block position and the bypass permission are captured now, so later movement or
        // permission changes do not alter the ticket.
        LocationSnapshot snapshot = new LocationSnapshot(
            location.getWorld().getName(),
            location.getBlockX(),
            location.getBlockY(),
            location.getBlockZ()
        );
        PhotoTicket ticket = new PhotoTicket(
            player.getUniqueId(),
            player.getName(),
            expiresAt,
            snapshot,
            discordId,
            player.hasPermission("minemories.bypass.cooldown"),
            publishToDiscord,
            reservation
        );
        // Swapping the player's token and dropping the previous ticket keeps at most one live
        // ticket per player.
        String previous = this.tokenByPlayer.put(player.getUniqueId(), token);
        if (previous != null) this.tickets.remove(previous);
        this.tickets.put(token, ticket);
        return new IssuedTicket(token, ticket);
    }

    Optional<PhotoTicket> consume(String token) {
        if (token == null || token.length() < 32 || token.length() > 128) return Optional.empty();
        // Removed before the expiry check, so a token works once at most even when expired; it is
        // still valid in its exact expiry millisecond.
        PhotoTicket ticket = this.tickets.remove(token);
        if (ticket == null || ticket.expiresAtEpochMillis() < this.clock.millis()) {
            return Optional.empty();
        }
        this.tokenByPlayer.remove(ticket.playerId(), token);
        return Optional.of(ticket);
    }

    void invalidate(UUID playerId) {
        String token = this.tokenByPlayer.remove(playerId);
        if (token != null) this.tickets.remove(token);
    }

    void clear() {
        this.tickets.clear();
        this.tokenByPlayer.clear();
    }

    private void purgeExpired() {
        long now = this.clock.millis();
        this.tickets.entrySet().removeIf(entry -> {
            boolean expired = entry.getValue().expiresAtEpochMillis() < now;
            if (expired) this.tokenByPlayer.remove(entry.getValue().playerId(), entry.getKey());
            return expired;
        });
    }

    record IssuedTicket(String token, PhotoTicket ticket) {}

    record PhotoTicket(
        UUID playerId,
        String playerName,
        long expiresAtEpochMillis,
        LocationSnapshot location,
        String discordId,
        boolean bypassCooldown,
        boolean publishToDiscord,
        CameraService.CaptureReservation reservation
    ) {}

    record LocationSnapshot(String world, int x, int y, int z) {}
}

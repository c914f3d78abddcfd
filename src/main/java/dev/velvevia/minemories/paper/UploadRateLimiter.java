/*
 * Decides whether an upload may start, combining a sliding one-minute global cap with a per-player
 * cooldown; acquire is synchronized because both maps are plain collections.
 */
package dev.velvevia.minemories.paper;

import java.time.Clock;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class UploadRateLimiter {
    private final Map<UUID, Long> lastByPlayer = new HashMap<>();
    private final ArrayDeque<Long> globalUploads = new ArrayDeque<>();
    private final Clock clock;

    UploadRateLimiter() {
        this(Clock.systemUTC());
    }

    UploadRateLimiter(Clock clock) {
        this.clock = clock;
    }

    synchronized Result acquire(UUID playerId, boolean bypassCooldown, int cooldownSeconds, int globalPerMinute) {
        long now = this.clock.millis();
        long cutoff = now - 60_000L;
        // Drops timestamps at or before the cutoff, leaving uploads from the last 60000 ms.
        while (!this.globalUploads.isEmpty() && this.globalUploads.peekFirst() <= cutoff) {
            this.globalUploads.removeFirst();
        }
        if (this.globalUploads.size() >= globalPerMinute) {
            return new Result(false, "el servidor alcanzó su límite global de fotografías");
        }

        // Far-past sentinel for players with no previous upload, small enough that now - last cannot overflow.
        long last = this.lastByPlayer.getOrDefault(playerId, Long.MIN_VALUE / 2L);
        long remaining = cooldownSeconds * 1_000L - (now - last);
        if (!bypassCooldown && remaining > 0L) {
            // Rounds up, so 1 ms shows as 1 s and 9001 ms as 10 s. A rejected call records
            // nothing; a bypassing player still counts globally and resets their own time.
            return new Result(false, "espera " + ((remaining + 999L) / 1000L) + " s antes de enviar otra fotografía");
        }
        this.lastByPlayer.put(playerId, now);
        this.globalUploads.addLast(now);
        return new Result(true, "");
    }

    record Result(boolean allowed, String reason) {}
}

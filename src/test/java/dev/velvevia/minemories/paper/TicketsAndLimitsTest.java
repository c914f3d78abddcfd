/*
 * Checks how tickets are issued and redeemed, per-player and server-wide upload throttling, and
 * signatures that survive a reload from disk. Time comes only from MovingClock, which each test
 * pushes forward by writing its millis field, so every expiry and cooldown is exact to the
 * millisecond. JUnit makes a new instance for each test, so each test's clock starts at 1 000 000
 * ms.
 */
package dev.velvevia.minemories.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.velvevia.minemories.stubs.StubPlayer;
import dev.velvevia.minemories.stubs.StubServer;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** TicketService, UploadRateLimiter and ItemSecurity. */
class TicketsAndLimitsTest {
    @TempDir Path folder;
    private final MovingClock clock = new MovingClock();

    @Test
    void ticketsAreSingleUseExpireAndOnePerPlayer() {
        StubServer host = new StubServer(folder.toFile());
        host.createWorld("world");
        StubPlayer alex = host.join("Alex");
        TicketService tickets = new TicketService(clock);
        // A consumed token gives empty the second time, so a ticket redeems only once.
        String token = tickets.issue(alex, 30, null, true, null).token();
        assertTrue(tickets.consume(token).isPresent());
        assertTrue(tickets.consume(token).isEmpty());
        // Issuing again for the same player voids that player's previous token, which is why
        // replaced fails while newest still works.
        String replaced = tickets.issue(alex, 30, null, true, null).token();
        String newest = tickets.issue(alex, 30, null, true, null).token();
        assertTrue(tickets.consume(replaced).isEmpty());
        // With 30 as the second argument, a token still redeems after exactly 30 000 ms, and the
        // next one fails after 30 001 ms, so the deadline itself is still valid.
        clock.millis += 30_000;
        assertTrue(tickets.consume(newest).isPresent());
        String expired = tickets.issue(alex, 30, null, true, null).token();
        clock.millis += 30_001;
        assertTrue(tickets.consume(expired).isEmpty());
        // A token of an unknown shape gives empty rather than an error.
        assertTrue(tickets.consume("short").isEmpty());
    }

    @Test
    void uploadsWaitForTheCooldownUnlessBypassedWithinAGlobalWindow() {
        UploadRateLimiter limiter = new UploadRateLimiter(clock);
        UUID alex = UUID.randomUUID();
        assertTrue(limiter.acquire(alex, false, 10, 3).allowed());
        clock.millis += 2_500;
        // The 10 s cooldown minus 2.5 s elapsed leaves 7.5 s, which the message shows rounded up
        // as 8.
        assertEquals("espera 8 s antes de enviar otra fotografía", limiter.acquire(alex, false, 10, 3).reason());
        assertTrue(limiter.acquire(alex, true, 10, 3).allowed());
        assertTrue(limiter.acquire(UUID.randomUUID(), false, 10, 3).allowed());
        // The calls allowed so far are Alex, Alex with bypass and one new player, so 3 is the
        // global cap. The refused call is not counted, but the bypassed one is.
        assertEquals("el servidor alcanzó su límite global de fotografías", limiter.acquire(UUID.randomUUID(), false, 10, 3).reason());
        clock.millis += 60_000;
        assertTrue(limiter.acquire(UUID.randomUUID(), false, 10, 3).allowed());
    }

    @Test
    void signaturesVerifyAfterARestartOnlyForTheirTextAndKey() {
        // Both loads read the same folder, so the restarted instance can check a signature made
        // before it.
        String signature = ItemSecurity.load(folder.toFile(), Logger.getAnonymousLogger()).sign("1|camera|x");
        ItemSecurity restarted = ItemSecurity.load(folder.toFile(), Logger.getAnonymousLogger());
        assertTrue(restarted.verify("k1", "1|camera|x", signature));
        assertFalse(restarted.verify("k1", "1|camera|y", signature));
        assertFalse(restarted.verify("k2", "1|camera|x", signature));
        assertFalse(restarted.verify("k1", "1|camera|x", "%%%"));
    }

    private static final class MovingClock extends Clock {
        private long millis = 1_000_000L;

        @Override public long millis() { return millis; }
        @Override public Instant instant() { return Instant.ofEpochMilli(millis); }
        @Override public ZoneId getZone() { return ZoneOffset.UTC; }
        @Override public Clock withZone(ZoneId zone) { return this; }
    }
}

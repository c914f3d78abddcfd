/*
 * Contract for posting a photo ticket to Discord, implemented here by both the webhook sender and
 * the DiscordSRV bridge. send reports the outcome as a Result with a readable reason, and
 * description names the destination for messages.
 */
package dev.velvevia.minemories.paper;

interface DiscordDelivery {
    Result send(
            Settings settings,
            TicketService.PhotoTicket ticket,
            ImageSanitizer.SanitizedImage image,
            String caption,
            boolean includeLocation
    );

    String description();

    record Result(boolean success, String reason) {
    }
}

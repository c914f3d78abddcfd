package dev.velvevia.minemories.paper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

final class DiscordWebhook implements DiscordDelivery {
    /**
     * One client is shared by all sends. Redirects are not followed, so a 3xx reply arrives as a
     * non-2xx status and is reported as a failure.
     */
    private final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    @Override
    public Result send(
            Settings settings,
            TicketService.PhotoTicket ticket,
            ImageSanitizer.SanitizedImage image,
            String caption,
            boolean includeLocation
    ) {
        // Uses the same naming scheme as the DiscordSRV bridge: "Ana.B" with a png at epoch second
        // 1000 gives "minemories-Ana_B-1000.png".
        String filename = "minemories-" + safeFilename(ticket.playerName())
                + "-" + Instant.now().getEpochSecond() + "." + image.extension();
        // A random UUID makes it practically impossible for the boundary to occur inside the JSON
        // or the image bytes.
        String boundary = "Minemories-" + UUID.randomUUID();
        byte[] body;
        try {
            body = multipart(
                    boundary,
                    payloadJson(settings, ticket, filename, caption, includeLocation),
                    filename,
                    image.contentType(),
                    image.bytes()
            );
        } catch (IOException error) {
            // Required because the multipart helper declares IOException.
            return new Result(false, "no se pudo preparar el mensaje");
        }
        // wait=true makes Discord answer only after the message exists, so a 2xx reply confirms it
        // was posted.
        URI target = withWait(settings.webhookUri());
        HttpRequest request = HttpRequest.newBuilder(target)
                .timeout(Duration.ofSeconds(20))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .header("User-Agent", "Minemories/1.0 (+https://minemories.example)")
                .POST(HttpRequest.BodyPublishers.ofByteArray(body))
                .build();
        try {
            HttpResponse<String> response = client.send(
                    request,
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)
            );
            // Any 2xx status counts as success; any other status is reported with its code.
            if (response.statusCode() >= 200 && response.statusCode() < 300) {
                return new Result(true, "");
            }
            return new Result(false, "Discord respondió HTTP " + response.statusCode());
        } catch (InterruptedException error) {
            // Restores the interrupt flag so code further up the stack still sees the
            // interruption.
            Thread.currentThread().interrupt();
            return new Result(false, "el envío fue interrumpido");
        } catch (IOException error) {
            return new Result(false, "no fue posible conectar con Discord");
        }
    }

    @Override
    public String description() { return "webhook"; }

    private static byte[] multipart(
            String boundary,
            String payloadJson,
            String filename,
            String contentType,
            byte[] image
    ) throws IOException {
        // Multipart framing requires CRLF line endings. Headers are written as ASCII, while the
        // JSON part is written as UTF-8 bytes.
        byte[] lineBreak = "\r\n".getBytes(StandardCharsets.US_ASCII);
        // The buffer is presized to the JSON length plus the image plus room for headers, and it
        // still grows if multibyte characters overflow it.
        try (ByteArrayOutputStream output = new ByteArrayOutputStream(payloadJson.length() + image.length + 1024)) {
            output.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.US_ASCII));
            output.write("Content-Disposition: form-data; name=\"payload_json\"\r\n".getBytes(StandardCharsets.US_ASCII));
            output.write("Content-Type: application/json; charset=utf-8\r\n\r\n"
                    .getBytes(StandardCharsets.US_ASCII));
            output.write(payloadJson.getBytes(StandardCharsets.UTF_8));
            output.write(lineBreak);

            output.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.US_ASCII));
            output.write(("Content-Disposition: form-data; name=\"files[0]\"; filename=\""
                    + filename + "\"\r\n").getBytes(StandardCharsets.US_ASCII));
            output.write(("Content-Type: " + contentType + "\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            output.write(image);
            output.write(lineBreak);
            // A boundary followed by "--" ends the body; any part written after it would not be
            // read.
            output.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
            return output.toByteArray();
        }
    }

    private static String payloadJson(
            Settings settings,
            TicketService.PhotoTicket ticket,
            String filename,
            String caption,
            boolean includeLocation
    ) {
        // The server field always comes first, so each later field starts with a comma and the
        // array stays valid JSON.
        StringBuilder fields = new StringBuilder();
        fields.append("{\"name\":\"Servidor\",\"value\":\"")
                .append(json(settings.serverName())).append("\",\"inline\":true}");
        if (includeLocation && settings.allowCoordinates()) {
            TicketService.LocationSnapshot location = ticket.location();
            fields.append(",{")
                    .append("\"name\":\"Ubicación\",\"value\":\"")
                    .append(json(location.world() + " · " + location.x() + ", "
                            + location.y() + ", " + location.z()))
                    .append("\",\"inline\":true}");
        }
        if (ticket.discordId() != null && !ticket.discordId().isBlank()) {
            fields.append(",{")
                    .append("\"name\":\"Discord vinculado\",\"value\":\"Sí\"")
                    .append(",\"inline\":true}");
        }

        // Same default caption as the DiscordSRV path, so both outputs match.
        String description = caption == null || caption.isBlank() ? "📸 Un nuevo recuerdo" : caption;
        String footer = "Minemories";
        if (settings.showPlayerUuid()) footer += " • " + ticket.playerId();

        StringBuilder root = new StringBuilder("{");
        root.append("\"username\":\"").append(json(settings.webhookUsername())).append("\",");
        // avatar_url is left out entirely when the setting is blank.
        if (!settings.webhookAvatarUrl().isBlank()) {
            root.append("\"avatar_url\":\"")
                    .append(json(settings.webhookAvatarUrl()))
                    .append("\",");
        }
        // An empty parse list keeps caption or player-name text from pinging anyone.
        root.append("\"allowed_mentions\":{\"parse\":[]},")
                .append("\"embeds\":[{")
                .append("\"color\":").append(settings.embedColor()).append(',')
                .append("\"author\":{\"name\":\"").append(json(ticket.playerName())).append("\"},")
                .append("\"description\":\"").append(json(description)).append("\",")
                .append("\"fields\": [").append(fields).append("],")
                .append("\"image\":{\"url\":\"attachment://").append(json(filename)).append("\"},")
                .append("\"footer\":{\"text\":\"").append(json(footer)).append("\"},")
                .append("\"timestamp\":\"")
                .append(DateTimeFormatter.ISO_INSTANT.format(Instant.now()))
                .append("\"")
                .append("}]} ");
        return root.toString();
    }

    private static String json(String value) {
        StringBuilder escaped = new StringBuilder(value == null ? 0 : value.length() + 16);
        if (value == null) return "";
        value.codePoints().forEach(codePoint -> {
            switch (codePoint) {
                case '"' -> escaped.append("\\\"");
                case '\\' -> escaped.append("\\\\");
                case '\b' -> escaped.append("\\b");
                case '\f' -> escaped.append("\\f");
                case '\n' -> escaped.append("\\n");
                case '\r' -> escaped.append("\\r");
                case '\t' -> escaped.append("\\t");
                default -> {
                    if (codePoint < 0x20) escaped.append(String.format("\\u%04x", codePoint));
                    else escaped.appendCodePoint(codePoint);
                }
            }
        });
        return escaped.toString();
    }

    private static URI withWait(URI original) {
        String separator = original.getQuery() == null ? "?" : "&";
        return URI.create(original + separator + "wait=true");
    }

    private static String safeFilename(String value) {
        // Same replacement rule as the DiscordSRV bridge, so identical names give identical
        // filenames.
        String safe = value.replaceAll("[^A-Za-z0-9_-]", "_");
        return safe.isBlank() ? "player" : safe;
    }
}

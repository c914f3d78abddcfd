/*
 * Wraps the DiscordSRV plugin through reflection for two separate jobs: looking up a player's
 * linked Discord ID and posting a photo with an embed to a text channel. The constructor resolves
 * every handle up front through the plugin's own class loader, because the bundled JDA classes
 * live under a relocated package that only that loader sees. Linking and delivery fail
 * independently: available() covers the link lookup, deliveryAvailable() the channel and message
 * methods, and deliveryError keeps the reason shown to users. send then builds the embed, attaches
 * the image bytes and blocks until the message is posted.
 */
package dev.velvevia.minemories.paper;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Instant;
import java.time.temporal.TemporalAccessor;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

final class DiscordSrvBridge implements DiscordDelivery {
    /**
     * True whenever the plugin is loaded and enabled, even if none of the reflection below
     * succeeded.
     */
    private final boolean detected;
    private final Object accountLinkManager;
    private final Method getDiscordId;
    private final Object targetChannel;
    private final Constructor<?> embedBuilderConstructor;
    private final Method setColor;
    private final Method setAuthor;
    private final Method setDescription;
    private final Method addField;
    private final Method setImage;
    private final Method setFooter;
    private final Method setTimestamp;
    private final Method buildEmbed;
    private final Method sendFile;
    private final Method setEmbeds;
    private final Method allowedMentions;
    private final Method complete;
    private final Class<?> attachmentOptionClass;
    private final Class<?> messageEmbedClass;
    /**
     * Final form is "bot de DiscordSRV (...)", built at the end of the constructor.
     */
    private final String destinationDescription;
    /**
     * Null only when delivery was fully prepared or the plugin was never detected; otherwise it
     * holds the user-facing reason.
     */
    private final String deliveryError;
    private final Logger logger;

    DiscordSrvBridge(PluginManager plugins, Logger logger, String configuredChannelId) {
        this.logger = logger;
        Plugin plugin = plugins.getPlugin("DiscordSRV");
        boolean detected = plugin != null && plugin.isEnabled();
        Object accountLinkManager = null;
        Method getDiscordId = null;
        Object targetChannel = null;
        Constructor<?> embedBuilderConstructor = null;
        Method setColor = null;
        Method setAuthor = null;
        Method setDescription = null;
        Method addField = null;
        Method setImage = null;
        Method setFooter = null;
        Method setTimestamp = null;
        Method buildEmbed = null;
        Method sendFile = null;
        Method setEmbeds = null;
        Method allowedMentions = null;
        Method complete = null;
        Class<?> attachmentOptionClass = null;
        Class<?> messageEmbedClass = null;
        // A null or blank channel ID selects the plugin's main channel. This label feeds both the
        // error texts and the description.
        String destinationDescription = configuredChannelId == null || configuredChannelId.isBlank()
                ? "canal principal"
                : "canal " + configuredChannelId;
        String deliveryError = null;
        if (detected) {
            ClassLoader loader = plugin.getClass().getClassLoader();
            try {
                // The link lookup has its own try block, so failing here leaves message delivery
                // unaffected.
                accountLinkManager = plugin.getClass().getMethod("getAccountLinkManager").invoke(plugin);
                getDiscordId = accountLinkManager.getClass().getMethod("getDiscordId", UUID.class);
            } catch (ReflectiveOperationException error) {
                logger.warning("DiscordSRV está instalado, pero su API de vinculación no es compatible: "
                        + error.getClass().getSimpleName());
                // Both handles are reset so that available() reports false even when only the
                // second lookup failed.
                accountLinkManager = null;
                getDiscordId = null;
            }
            try {
                // Each name lives in the relocated JDA package, which resolves only through the
                // plugin's loader captured above.
                Class<?> jdaClass = loader.loadClass("github.scarsz.discordsrv.dependencies.jda.api.JDA");
                Class<?> textChannelClass = loader.loadClass("github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel");
                Class<?> messageActionClass = loader.loadClass("github.scarsz.discordsrv.dependencies.jda.api.requests.restaction.MessageAction");
                Class<?> restActionClass = loader.loadClass("github.scarsz.discordsrv.dependencies.jda.api.requests.RestAction");
                Class<?> embedBuilderClass = loader.loadClass("github.scarsz.discordsrv.dependencies.jda.api.EmbedBuilder");
                messageEmbedClass = loader.loadClass("github.scarsz.discordsrv.dependencies.jda.api.entities.MessageEmbed");
                attachmentOptionClass = loader.loadClass("github.scarsz.discordsrv.dependencies.jda.api.utils.AttachmentOption");

                // A configured ID is looked up on the JDA instance. An unknown ID yields null,
                // which is handled below like a missing main channel.
                if (configuredChannelId != null && !configuredChannelId.isBlank()) {
                    Object jda = plugin.getClass().getMethod("getJda").invoke(plugin);
                    Method getChannel = jdaClass.getMethod("getTextChannelById", String.class);
                    targetChannel = getChannel.invoke(jda, configuredChannelId);
                } else {
                    targetChannel = plugin.getClass().getMethod("getMainTextChannel").invoke(plugin);
                }
                // With no channel or no write permission, only deliveryError is set and the
                // message methods stay null, so deliveryAvailable() is false.
                if (targetChannel == null) {
                    deliveryError = "DiscordSRV no pudo encontrar el " + destinationDescription;
                } else if (!(Boolean) textChannelClass.getMethod("canTalk").invoke(targetChannel)) {
                    deliveryError = "el bot de DiscordSRV no puede escribir en el " + destinationDescription;
                } else {
                    embedBuilderConstructor = embedBuilderClass.getConstructor();
                    setColor = embedBuilderClass.getMethod("setColor", int.class);
                    setAuthor = embedBuilderClass.getMethod("setAuthor", String.class);
                    setDescription = embedBuilderClass.getMethod("setDescription", CharSequence.class);
                    addField = embedBuilderClass.getMethod("addField", String.class, String.class, boolean.class);
                    setImage = embedBuilderClass.getMethod("setImage", String.class);
                    setFooter = embedBuilderClass.getMethod("setFooter", String.class);
                    setTimestamp = embedBuilderClass.getMethod("setTimestamp", TemporalAccessor.class);
                    buildEmbed = embedBuilderClass.getMethod("build");
                    // Varargs parameters appear to reflection as array types, so the lookup needs
                    // the AttachmentOption[] class, taken from an empty array.
                    Class<?> attachmentOptionArray = Array.newInstance(attachmentOptionClass, 0).getClass();
                    sendFile = textChannelClass.getMethod("sendFile", byte[].class, String.class, attachmentOptionArray);
                    Class<?> messageEmbedArray = Array.newInstance(messageEmbedClass, 0).getClass();
                    setEmbeds = messageActionClass.getMethod("setEmbeds", messageEmbedArray);
                    allowedMentions = messageActionClass.getMethod("allowedMentions", Collection.class);
                    complete = restActionClass.getMethod("complete");
                }
            } catch (ReflectiveOperationException | RuntimeException error) {
                deliveryError = "la API de mensajes de DiscordSRV no es compatible";
                logger.warning("No se pudo preparar la entrega mediante DiscordSRV: " + error.getClass().getSimpleName());
            }
        }
        this.detected = detected;
        this.accountLinkManager = accountLinkManager;
        this.getDiscordId = getDiscordId;
        this.targetChannel = targetChannel;
        this.embedBuilderConstructor = embedBuilderConstructor;
        this.setColor = setColor;
        this.setAuthor = setAuthor;
        this.setDescription = setDescription;
        this.addField = addField;
        this.setImage = setImage;
        this.setFooter = setFooter;
        this.setTimestamp = setTimestamp;
        this.buildEmbed = buildEmbed;
        this.sendFile = sendFile;
        this.setEmbeds = setEmbeds;
        this.allowedMentions = allowedMentions;
        this.complete = complete;
        this.attachmentOptionClass = attachmentOptionClass;
        this.messageEmbedClass = messageEmbedClass;
        this.destinationDescription = "bot de DiscordSRV (" + destinationDescription + ")";
        this.deliveryError = deliveryError;
    }

    boolean detected() { return detected; }

    /**
     * Refers only to account linking; delivery has its own check.
     */
    boolean available() { return accountLinkManager != null && getDiscordId != null; }

    boolean deliveryAvailable() {
        // A null deliveryError alongside a resolved sendFile means the whole method block was
        // looked up, because any failure after sendFile would have set an error.
        return detected && deliveryError == null && targetChannel != null && sendFile != null;
    }

    String deliveryError() {
        // The fallback covers the undetected case, where no specific reason was ever recorded.
        return deliveryError == null ? "DiscordSRV no está disponible" : deliveryError;
    }

    /**
     * Returns null when linking is unavailable, the player is not linked, the result is blank or
     * not a String, or the call fails.
     */
    String discordId(UUID playerId) {
        if (!available()) return null;
        try {
            Object value = getDiscordId.invoke(accountLinkManager, playerId);
            return value instanceof String id && !id.isBlank() ? id : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    @Override
    public Result send(
            Settings settings,
            TicketService.PhotoTicket ticket,
            ImageSanitizer.SanitizedImage image,
            String caption,
            boolean includeLocation
    ) {
        if (!deliveryAvailable()) return new Result(false, deliveryError());
        // For player "Ana.B", epoch second 1000 and extension png, this gives
        // "minemories-Ana_B-1000.png".
        String filename = "minemories-" + safeFilename(ticket.playerName())
                + "-" + Instant.now().getEpochSecond() + "." + image.extension();
        try {
            Object embedBuilder = embedBuilderConstructor.newInstance();
            setColor.invoke(embedBuilder, settings.embedColor());
            setAuthor.invoke(embedBuilder, ticket.playerName());
            // A null or blank caption falls back to a fixed default description.
            setDescription.invoke(embedBuilder, caption == null || caption.isBlank() ? "📸 Un nuevo recuerdo" : caption);
            addField.invoke(embedBuilder, "Servidor", settings.serverName(), true);
            // Coordinates appear only when both the caller asks for them and the settings allow
            // them.
            if (includeLocation && settings.allowCoordinates()) {
                TicketService.LocationSnapshot location = ticket.location();
                addField.invoke(embedBuilder, "Ubicación",
                        location.world() + " · " + location.x() + ", " + location.y() + ", " + location.z(), true);
            }
            // Only the fact of linking is shown; the Discord ID itself never goes into the embed.
            if (ticket.discordId() != null && !ticket.discordId().isBlank()) {
                addField.invoke(embedBuilder, "Discord vinculado", "Sí", true);
            }
            String footer = settings.showPlayerUuid() ? "Minemories • " + ticket.playerId() : "Minemories";
            setFooter.invoke(embedBuilder, footer);
            setTimestamp.invoke(embedBuilder, Instant.now());
            setImage.invoke(embedBuilder, "attachment://" + filename);
            Object messageEmbed = buildEmbed.invoke(embedBuilder);
            // An empty options array fills the varargs parameter of sendFile.
            Object noAttachmentOptions = Array.newInstance(attachmentOptionClass, 0);
            Object messageAction = sendFile.invoke(targetChannel, image.bytes(), filename, noAttachmentOptions);
            // setEmbeds also takes varargs, so the single embed is wrapped in a one-element
            // MessageEmbed array.
            Object embedArray = Array.newInstance(messageEmbedClass, 1);
            Array.set(embedArray, 0, messageEmbed);
            setEmbeds.invoke(messageAction, embedArray);
            // An empty mention list keeps any names or IDs in the caption from pinging users or
            // roles.
            allowedMentions.invoke(messageAction, List.of());
            // complete blocks the calling thread until the request succeeds or throws.
            complete.invoke(messageAction);
            return new Result(true, "");
        } catch (ReflectiveOperationException | RuntimeException error) {
            // Reflection wraps exceptions thrown by the target in InvocationTargetException, so
            // the wrapped cause is unwrapped to log the real type.
            Throwable cause = error instanceof InvocationTargetException invocation && invocation.getCause() != null
                    ? invocation.getCause()
                    : error;
            logger.warning("DiscordSRV no pudo publicar una fotografía: " + cause.getClass().getSimpleName());
            return new Result(false, "DiscordSRV no pudo publicar la fotografía");
        }
    }

    @Override
    public String description() { return destinationDescription; }

    private static String safeFilename(String value) {
        // Each character other than ASCII letters, digits, underscore and hyphen becomes an
        // underscore, so "Ana.B" becomes "Ana_B". Null or empty input yields "player".
        String safe = value == null ? "" : value.replaceAll("[^A-Za-z0-9_-]", "_");
        return safe.isBlank() ? "player" : safe;
    }
}

/*
 * Keeps HMAC-SHA256 keys by id and signs or checks canonical strings with them. load reads every
 * Base64 key of at least 32 bytes under "keys" in security.yml. If the id named by "current-key"
 * (default "k1") has no usable key, load makes a random 32-byte one, saves it, and limits the file
 * to owner read and write where POSIX permissions exist. sign always uses the current key, while
 * verify accepts any loaded id, so signatures made with other stored keys still check. Signatures
 * are URL-safe Base64 without padding.
 */
package dev.velvevia.minemories.paper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

final class ItemSecurity {
    private static final String ALGORITHM = "HmacSHA256";
    private final Map<String, byte[]> keys;
    private final String currentKeyId;

    private ItemSecurity(Map<String, byte[]> keys, String currentKeyId) {
        this.keys = Map.copyOf(keys);
        this.currentKeyId = currentKeyId;
    }

    static ItemSecurity load(File dataFolder, Logger logger) {
        if (!dataFolder.exists() && !dataFolder.mkdirs()) {
            throw new IllegalStateException("No se pudo crear la carpeta de Minemories");
        }
        File file = new File(dataFolder, "security.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        String current = yaml.getString("current-key", "k1");
        Map<String, byte[]> loaded = new HashMap<>();
        ConfigurationSection section = yaml.getConfigurationSection("keys");
        if (section != null) {
            for (String id : section.getKeys(false)) {
                try {
                    // Values that decode to fewer than 32 bytes are skipped silently, as are
                    // values that are not valid Base64 and are caught below.
                    byte[] decoded = Base64.getDecoder().decode(section.getString(id, ""));
                    if (decoded.length >= 32) {
                        loaded.put(id, decoded);
                    }
                } catch (IllegalArgumentException ignored) {
                    // Se ignoran las claves mal codificadas.
                }
            }
        }
        // If the current id is absent or its stored value was skipped, a fresh key overwrites that
        // entry in the file. Signatures made under that id's earlier value then stop verifying.
        if (!loaded.containsKey(current)) {
            byte[] generated = new byte[32];
            new SecureRandom().nextBytes(generated);
            loaded.put(current, generated);
            // Writing current-key as well makes the default id explicit in the saved file.
            yaml.set("current-key", current);
            yaml.set("keys." + current, Base64.getEncoder().encodeToString(generated));
            try {
                yaml.save(file);
                try {
                    Files.setPosixFilePermissions(file.toPath(),
                            EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE));
                } catch (UnsupportedOperationException ignored) {
                    // Otros sistemas de archivos no exponen permisos POSIX.
                }
                logger.info("Se creó la clave de firma para cámaras y rollos.");
            } catch (IOException exception) {
                // A save failure stops loading rather than running with a key that would be lost
                // on restart.
                throw new IllegalStateException("No se pudo guardar security.yml", exception);
            }
        }
        return new ItemSecurity(loaded, current);
    }

    String currentKeyId() {
        return currentKeyId;
    }

    String sign(String canonical) {
        return sign(currentKeyId, canonical);
    }

    boolean verify(String keyId, String canonical, String encodedSignature) {
        // Unknown or null key ids fail at once, without computing a MAC.
        if (keyId == null || encodedSignature == null || !keys.containsKey(keyId)) {
            return false;
        }
        try {
            // Both sides are decoded to raw bytes so that MessageDigest.isEqual compares them in
            // constant time. Malformed Base64 in the given signature yields false through the
            // catch below.
            byte[] provided = Base64.getUrlDecoder().decode(encodedSignature);
            byte[] expected = Base64.getUrlDecoder().decode(sign(keyId, canonical));
            return MessageDigest.isEqual(provided, expected);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * A new Mac is created for each call, so no Mac state is shared between calls. The canonical
     * text is signed as UTF-8.
     */
    private String sign(String keyId, String canonical) {
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec(keys.get(keyId), ALGORITHM));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(
                    mac.doFinal(canonical.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException("No se pudo firmar el objeto", exception);
        }
    }
}

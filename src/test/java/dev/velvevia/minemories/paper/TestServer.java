package dev.velvevia.minemories.paper;

import dev.velvevia.minemories.common.Protocol;
import dev.velvevia.minemories.stubs.StubMapView;
import dev.velvevia.minemories.stubs.StubPlayer;
import dev.velvevia.minemories.stubs.StubServer;
import dev.velvevia.minemories.stubs.StubWorld;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * The stand-in server with Minemories loaded from target/classes (and the named stand-in plugin
 * jars), config.yml as shipped with the given keys changed; the test plays the clients' part.
 */
final class TestServer implements AutoCloseable {
    static final String CHANNEL = "minemories:control";
    static final NamespacedKey KIND = new NamespacedKey("minemories", "item_kind");
    final StubServer host;
    final StubWorld world;
    private long requestIds;

    TestServer(Path root, Map<String, Object> config, String... standIns) throws Exception {
        host = new StubServer(root.toFile());
        world = host.createWorld("world");
        configure(config);
        for (String standIn : standIns) host.loadPlugin(new File("stubs/" + standIn.toLowerCase() + "/target/" + standIn + ".jar"));
        host.loadPlugin(new File("target/classes"));
        host.enablePlugins();
    }

    /** Writes config.yml: the present one (or the shipped one) with the keys changed. */
    void configure(Map<String, Object> changes) throws IOException {
        File file = new File(host.getPluginsFolder(), "Minemories/config.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file.exists() ? file : new File("src/main/resources/config.yml"));
        changes.forEach(yaml::set);
        yaml.save(file);
    }

    StubPlayer join(String name, boolean clientMod) {
        return clientMod ? host.join(name, CHANNEL) : host.join(name);
    }

    List<String> command(String line) { return host.dispatch(line); }

    /** Sends a payload as the client and returns the next message the client receives, or null if none comes. */
    byte[] send(StubPlayer player, byte[] payload) {
        int before = player.getReceived(CHANNEL).size();
        player.sendToServer(CHANNEL, payload);
        host.tick();
        List<byte[]> received = player.getReceived(CHANNEL);
        return received.size() > before ? received.get(before) : null;
    }

    /** Ticks until the client has received more than count messages; returns the first new one. */
    byte[] awaitMessage(StubPlayer player, int count) {
        host.await(() -> player.getReceived(CHANNEL).size() > count);
        return player.getReceived(CHANNEL).get(count);
    }

    Protocol.TicketResponse ticket(StubPlayer player, String captureToken, boolean publish) throws Protocol.ProtocolException {
        return Protocol.decodeResponse(send(player, Protocol.encodeCameraRequest(++requestIds, captureToken, publish)));
    }

    /** A player holding a registered camera with a registered roll loaded. */
    StubPlayer withLoadedCamera(String name, boolean clientMod) {
        StubPlayer player = join(name, clientMod);
        command("minemories give " + name + " camera");
        command("minemories give " + name + " roll");
        player.getInventory().setItemInOffHand(player.getInventory().getItem(1));
        player.getInventory().setItem(1, null);
        player.setSneaking(true);
        player.interact(Action.RIGHT_CLICK_AIR);
        player.setSneaking(false);
        return player;
    }

    /** Aims and presses the client mod's shutter; returns the capture token of the camera trigger. */
    String shoot(StubPlayer player) throws Protocol.ProtocolException {
        player.interact(Action.RIGHT_CLICK_AIR);
        return Protocol.decodeCameraTrigger(send(player, Protocol.encodeCameraShutter())).captureToken();
    }

    /** Uploads a JPEG with its Instax and mural as the client mod does; returns the upload result. */
    Protocol.UploadResult upload(StubPlayer player, String token, byte[] jpeg, byte[] instax, byte[] mural, String caption)
            throws Protocol.ProtocolException {
        byte[] all = Arrays.copyOf(jpeg, jpeg.length + mural.length);
        System.arraycopy(mural, 0, all, jpeg.length, mural.length);
        int chunks = (all.length + Protocol.CHUNK_BYTES - 1) / Protocol.CHUNK_BYTES;
        int before = player.getReceived(CHANNEL).size();
        long id = ++requestIds;
        player.sendToServer(CHANNEL, Protocol.encodeUploadBegin(
                new Protocol.UploadBegin(id, token, jpeg.length, chunks, caption, true, instax, mural.length)));
        for (int index = 0; index < chunks; index++) {
            int from = index * Protocol.CHUNK_BYTES;
            player.sendToServer(CHANNEL, Protocol.encodeUploadChunk(id, index,
                    Arrays.copyOfRange(all, from, Math.min(all.length, from + Protocol.CHUNK_BYTES))));
        }
        return Protocol.decodeUploadResult(awaitMessage(player, before));
    }

    /** A print made by a client upload (shot, ticket and upload), with the given pixels and mural. */
    ItemStack clientPrint(StubPlayer player, byte[] instax, byte[] mural) throws Exception {
        Protocol.TicketResponse ticket = ticket(player, shoot(player), false);
        Protocol.UploadResult result = upload(player, ticket.token(), jpeg(320, 240), instax, mural, "Atardecer");
        if (!result.success()) throw new AssertionError(result.message());
        return find(player, Material.FILLED_MAP);
    }

    @Override
    public void close() { host.shutdown(); }

    static String kind(ItemStack item) {
        return item == null || !item.hasItemMeta() ? ""
                : item.getItemMeta().getPersistentDataContainer().getOrDefault(KIND, PersistentDataType.STRING, "");
    }

    /** The last stack of that type in the player's storage. */
    static ItemStack find(StubPlayer player, Material type) {
        ItemStack found = null;
        for (ItemStack item : player.getInventory().getStorageContents()) if (item != null && item.getType() == type) found = item;
        return found;
    }

    /** What a map item shows the player. */
    static byte[] canvas(ItemStack map, StubPlayer player) {
        return ((StubMapView) ((MapMeta) map.getItemMeta()).getMapView()).render(player);
    }

    /** Valid map-palette indexes in a pattern. */
    static byte[] pixels(int count, int seed) {
        byte[] pixels = new byte[count];
        for (int index = 0; index < count; index++) pixels[index] = (byte) (4 + (index * 7 + seed) % 240);
        return pixels;
    }

    static byte[] jpeg(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, (x * 255 / width) << 16 | (y * 255 / height) << 8);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ImageIO.write(image, "jpeg", output);
        return output.toByteArray();
    }

    static String lore(ItemStack item) { return String.join("\n", item.getItemMeta().getLore()); }
}

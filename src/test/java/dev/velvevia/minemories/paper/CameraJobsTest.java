/*
 * Runs the Paper plugin inside a TestServer with stub players and checks the camera item lifecycle
 * end to end. The tests cover crafting and giving registered cameras and rolls, loading and
 * unloading film, the shutter and capture-token exchange with the client mod, server-side
 * rendering of prints, restoring prints after a restart, copying and enlarging at the cartography
 * table, anvil and Mending repair, locking duplicated or altered items, and freeing records when
 * items are destroyed. Each test opens its own server on a fresh temporary directory and closes it
 * with try-with-resources, so no state carries between tests. The counts from /minemories status
 * confirm that records were created or freed.
 */
package dev.velvevia.minemories.paper;

import static dev.velvevia.minemories.paper.TestServer.canvas;
import static dev.velvevia.minemories.paper.TestServer.find;
import static dev.velvevia.minemories.paper.TestServer.kind;
import static dev.velvevia.minemories.paper.TestServer.lore;
import static dev.velvevia.minemories.paper.TestServer.pixels;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.velvevia.minemories.common.MapPaletteCodec;
import dev.velvevia.minemories.common.Protocol;
import dev.velvevia.minemories.stubs.StubInventory;
import dev.velvevia.minemories.stubs.StubMapView;
import dev.velvevia.minemories.stubs.StubPlayer;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Item;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityRemoveEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 6 and 8 to 15 of shared/jobs.md: cameras, rolls and prints. */
class CameraJobsTest {
    /**
     * Fresh per test, so the plugin's stored records always start empty.
     */
    @TempDir Path root;

    @Test
    void craftingRegistersEachCameraAndRollOneByOne() throws Exception {
        // An empty map keeps the default configuration; other tests pass overrides such as the
        // cooldown.
        try (TestServer server = new TestServer(root, Map.of())) {
            StubPlayer alex = server.join("Alex", false);
            NamespacedKey cameraKey = new NamespacedKey("minemories", "camera_recipe");
            NamespacedKey rollKey = new NamespacedKey("minemories", "roll_recipe");
            assertTrue(alex.hasDiscoveredRecipe(cameraKey) && alex.hasDiscoveredRecipe(rollKey));
            ItemStack first = alex.craft(Bukkit.getRecipe(cameraKey), false);
            // Two crafts of the same recipe get different item_id values, so each craft registers
            // its own identity.
            ItemStack second = alex.craft(Bukkit.getRecipe(cameraKey), false);
            assertEquals("camera", kind(first));
            assertNotEquals(id(first), id(second));
            assertEquals("roll", kind(alex.craft(Bukkit.getRecipe(rollKey), false)));
            // A crafting call with the flag set to true yields nothing. The status line then
            // counts 2 cameras and 1 roll, so the refused craft registered nothing.
            assertNull(alex.craft(Bukkit.getRecipe(cameraKey), true));
            assertTrue(alex.getMessages().contains("§eFabrica cámaras y rollos uno por uno para registrar su identidad."));
            assertTrue(server.command("minemories status").contains("§7Cámaras: §f2§7 · rollos: §f1§7 · impresiones: §f0"));
        }
    }

    @Test
    void rollsLoadFromTheOffHandAndTheLastOneComesOut() throws Exception {
        try (TestServer server = new TestServer(root, Map.of())) {
            // The second argument says whether the player has the client mod, as serverPrint's use
            // for Bob shows.
            StubPlayer alex = server.withLoadedCamera("Alex", false);
            PlayerInventory inventory = alex.getInventory();
            // Loading consumed the roll from the off hand.
            assertEquals(Material.AIR, inventory.getItemInOffHand().getType());
            assertTrue(alex.getMessages().contains("§aRollo cargado: 0/12 exposiciones usadas."));
            assertTrue(lore(inventory.getItemInMainHand()).contains("Exposiciones disponibles: §f12"));

            // A sneaking left click takes the roll out into slot 1. The camera then shows 0
            // exposures, and a second attempt finds no roll.
            alex.setSneaking(true);
            alex.interact(Action.LEFT_CLICK_AIR);
            assertEquals("roll", kind(inventory.getItem(1)));
            assertTrue(lore(inventory.getItemInMainHand()).contains("Exposiciones disponibles: §f0"));
            alex.interact(Action.LEFT_CLICK_AIR);
            assertTrue(alex.getMessages().contains("§eLa cámara no contiene rollos con exposiciones disponibles."));
        }
    }

    @Test
    void theShutterWhileAimingSendsASingleUseCaptureToken() throws Exception {
        try (TestServer server = new TestServer(root, Map.of())) {
            StubPlayer alex = server.withLoadedCamera("Alex", true);
            // A shutter packet before aiming gets no reply.
            assertNull(server.send(alex, Protocol.encodeCameraShutter()));
            alex.interact(Action.RIGHT_CLICK_AIR);
            assertTrue(alex.hasActiveItem());
            Protocol.CameraTrigger trigger = Protocol.decodeCameraTrigger(server.send(alex, Protocol.encodeCameraShutter()));
            // The token is generated, so the expected value copies it and only the other two
            // fields are fixed.
            assertEquals(new Protocol.CameraTrigger(trigger.captureToken(), 64, 12), trigger);
            assertFalse(alex.hasActiveItem());
            // The capture token is single-use: the first ticket is accepted and a second one with
            // the same token is denied.
            assertTrue(server.ticket(alex, trigger.captureToken(), false).accepted());
            assertFalse(server.ticket(alex, trigger.captureToken(), false).accepted());
        }
    }

    @Test
    void releasingTheCameraShootsThroughTheClientModOrTheServer() throws Exception {
        try (TestServer server = new TestServer(root, Map.of())) {
            StubPlayer alex = server.withLoadedCamera("Alex", true);
            alex.interact(Action.RIGHT_CLICK_AIR);
            alex.releaseItem();
            // With the mod, releasing sends a CAMERA_TRIGGER packet to the client instead of
            // printing.
            assertEquals(Protocol.CAMERA_TRIGGER, Protocol.opcode(alex.getReceived(TestServer.CHANNEL).get(0)));

            StubPlayer bob = server.withLoadedCamera("Bob", false);
            bob.interact(Action.RIGHT_CLICK_AIR);
            bob.releaseItem();
            // Without the mod the server renders the photo, and the print arrives later, so the
            // test waits for the filled map.
            server.host.await(() -> find(bob, Material.FILLED_MAP) != null);
            assertTrue(bob.getMessages().contains("§aInstax impresa."));

            // In CLIENT capture mode, after a reload, players without the mod can no longer shoot.
            server.configure(Map.of("camera.capture-mode", "CLIENT"));
            server.command("minemories reload");
            bob.interact(Action.RIGHT_CLICK_AIR);
            bob.releaseItem();
            assertTrue(bob.getMessages().contains("§eEste servidor exige Minemories Fabric para capturar la imagen."));
        }
    }

    @Test
    void theServerRendererPrintsTheLoadedWorld() throws Exception {
        try (TestServer server = new TestServer(root, Map.of())) {
            StubPlayer bob = serverPrint(server);
            ItemStack print = find(bob, Material.FILLED_MAP);
            byte[] shown = canvas(print, bob);
            assertTrue(MapPaletteCodec.valid(shown));
            // Rows 50 to 59 show the wall and rows 4 to 13 the sky: the wall must be grey, with
            // red close to blue and blue under 150, and the sky must be blue, with blue over red
            // by more than 60.
            int[] wall = average(shown, 50, 60);
            int[] sky = average(shown, 4, 14);
            assertTrue(Math.abs(wall[0] - wall[2]) < 30 && wall[2] < 150, Arrays.toString(wall));
            assertTrue(sky[2] - sky[0] > 60, Arrays.toString(sky));
            assertTrue(bob.getMessages().containsAll(List.of("§eRevelando fotografía…", "§aInstax impresa.")));
            String camera = lore(bob.getInventory().getItemInMainHand());
            // One shot moves the counters to 1 shot fired and 12 − 1 = 11 exposures left.
            assertTrue(camera.contains("Disparos realizados: §f1") && camera.contains("Exposiciones disponibles: §f11"), camera);
            assertTrue(server.command("minemories status").contains("§7Cámaras: §f1§7 · rollos: §f1§7 · impresiones: §f1"));
            bob.interact(Action.RIGHT_CLICK_AIR);
            bob.releaseItem();
            // A second shot straight away hits the default cooldown.
            assertTrue(bob.getMessages().contains("§eNo se tomó la fotografía: espera 10 s antes de enviar otra fotografía."));
        }
    }

    @Test
    void printsShowTheirPhotoAgainAfterARestart() throws Exception {
        try (TestServer server = new TestServer(root, Map.of())) {
            StubPlayer bob = serverPrint(server);
            ItemStack print = find(bob, Material.FILLED_MAP);
            byte[] photo = canvas(print, bob);
            StubMapView map = (StubMapView) ((MapMeta) print.getItemMeta()).getMapView();
            // Disabling the plugin and stripping the map's renderers leaves the map blank.
            // Re-enabling must restore the same pixels from storage, lock the map and log one
            // restored print.
            server.host.disablePlugins();
            map.getRenderers().forEach(map::removeRenderer);
            server.host.enablePlugins();
            assertArrayEquals(photo, canvas(print, bob));
            assertTrue(map.isLocked());
            assertTrue(server.host.getLog().contains("[Minemories] Impresiones fotográficas restauradas: 1."));
        }
    }

    @Test
    void theCartographyTableCopiesAndEnlargesOriginals() throws Exception {
        try (TestServer server = new TestServer(root, Map.of())) {
            StubPlayer alex = server.withLoadedCamera("Alex", true);
            byte[] instax = pixels(16384, 1);
            byte[] mural = pixels(262144, 2);
            ItemStack print = server.clientPrint(alex, instax, mural);
            // Removal is by reference, so only this stack leaves the inventory and the print lives
            // only in the table.
            removeFromStorage(alex, print);
            StubInventory.Cartography table = alex.openCartography();

            assertNull(table.prepare(print, new ItemStack(Material.PAPER, 5)));
            // Three empty maps make one copy named like the original. Taking it puts the copy in
            // the inventory and uses one map, leaving 2.
            assertEquals("§fAtardecer", table.prepare(print, new ItemStack(Material.MAP, 3)).getItemMeta().getDisplayName());
            assertNull(table.take());
            ItemStack copy = find(alex, Material.FILLED_MAP);
            assertArrayEquals(instax, canvas(copy, alex));
            // The copy shows the same pixels on a new map id.
            assertNotEquals(mapId(print), mapId(copy));
            assertEquals(2, table.getItem(1).getAmount());

            // Nine sheets of paper make a 3×3 enlargement, and afterwards both input slots are
            // empty, the original print included.
            assertEquals("§fAmpliación fotográfica 3×3", table.prepare(print, new ItemStack(Material.PAPER, 9)).getItemMeta().getDisplayName());
            assertNull(table.take());
            assertNull(table.getItem(0));
            assertNull(table.getItem(1));
            // Expected tiles are cut from the mural resized to 3 × 128 = 384 pixels per side.
            byte[] render = MapPaletteCodec.resize(mural, 512, 384);
            for (ItemStack tile : alex.getInventory().getStorageContents()) {
                if (tile == null || !tile.getItemMeta().getDisplayName().startsWith("§fAtardecer §7(")) continue;
                // The "(n/9)" suffix gives a 1-based tile number, turned here into a 0-based
                // index.
                int index = Integer.parseInt(tile.getItemMeta().getDisplayName().replaceAll(".*\\((\\d+)/9\\)", "$1")) - 1;
                byte[] expected = new byte[16384];
                // Index i sits at tile row i / 3 and column i % 3. For example, tile 5 is index 4,
                // so each of its rows starts at (128 + y) × 384 + 128 in the render.
                for (int y = 0; y < 128; y++) System.arraycopy(render, (index / 3 * 128 + y) * 384 + index % 3 * 128, expected, y * 128, 128);
                assertArrayEquals(expected, canvas(tile, alex), "tile " + (index + 1));
            }
            assertTrue(alex.getMessages().contains("§aFotografía ampliada: recibiste 9 mapas para un mural 3×3."));
            assertTrue(server.command("minemories status").contains("§7Cámaras: §f1§7 · rollos: §f1§7 · impresiones: §f10"));
        }
    }

    @Test
    void goldAtAnAnvilAndMendingRepairCameras() throws Exception {
        // A cooldown of 0 allows back-to-back shots, and each gold ingot repairs 2 points.
        try (TestServer server = new TestServer(root, Map.of("limits.cooldown-seconds", 0, "camera.repair-per-gold", 2))) {
            StubPlayer alex = server.withLoadedCamera("Alex", true);
            // Three shots leave 3 damage.
            for (int shot = 0; shot < 3; shot++) server.ticket(alex, server.shoot(alex), false);
            ItemStack camera = alex.getInventory().getItemInMainHand();
            assertEquals(3, ((Damageable) camera.getItemMeta()).getDamage());
            alex.getInventory().setItemInMainHand(null);

            StubInventory.Anvil anvil = alex.openAnvil();
            // Two cameras together give no anvil result.
            assertNull(anvil.prepare(camera, camera.clone()));
            // Repairing 3 damage at 2 per ingot takes ceil(3 / 2) = 2 of the 5 ingots and costs 3
            // levels, which leaves the 3 ingots checked below.
            assertEquals(0, ((Damageable) anvil.prepare(camera, new ItemStack(Material.GOLD_INGOT, 5)).getItemMeta()).getDamage());
            assertEquals(2, anvil.getView().getRepairItemCountCost());
            assertEquals(3, anvil.getView().getRepairCost());
            // Taking fails with no levels and succeeds once the player has 3.
            assertNull(anvil.take());
            alex.setLevel(3);
            ItemStack repaired = anvil.take();
            assertEquals(3, anvil.getItem(1).getAmount());
            assertTrue(lore(repaired).contains("Durabilidad: §f64§7/§f64"));

            removeFromStorage(alex, repaired);
            alex.getInventory().setItemInMainHand(repaired);
            // Kept before the next shot, so this copy falls behind the live camera's recorded
            // state.
            ItemStack stale = repaired.clone();
            server.ticket(alex, server.shoot(alex), false);
            ItemStack worn = alex.getInventory().getItemInMainHand();
            // Five experience points fully mend the single point of damage, and the lore is
            // updated to match.
            assertTrue(alex.mend(EquipmentSlot.HAND, 5));
            assertEquals(0, ((Damageable) worn.getItemMeta()).getDamage());
            assertTrue(lore(worn).contains("Durabilidad: §f64§7/§f64"));
            assertTrue(server.ticket(alex, server.shoot(alex), false).accepted());

            alex.getInventory().setItemInMainHand(new ItemStack(Material.STONE));
            alex.getInventory().setItemInOffHand(stale);
            // The outdated copy is refused by Mending and marked as duplicated, while the
            // main-hand stone is left alone.
            assertFalse(alex.mend(EquipmentSlot.OFF_HAND, 5));
            assertEquals(Material.STONE, alex.getInventory().getItemInMainHand().getType());
            assertEquals("§4Cámara duplicada", alex.getInventory().getItemInOffHand().getItemMeta().getDisplayName());
        }
    }

    @Test
    void duplicatedOrTamperedItemsAreLockedForGood() throws Exception {
        try (TestServer server = new TestServer(root, Map.of())) {
            StubPlayer alex = server.join("Alex", false);
            server.command("minemories give Alex camera");
            // A clone of the camera stays behind while the original remains in the hand, making a
            // duplicate.
            ItemStack leftBehind = alex.getInventory().getItemInMainHand().clone();
            server.command("minemories give Alex roll");
            ItemStack rollCopy = alex.getInventory().getItem(1).clone();
            // A sneaking right click loads the roll from the off hand; loading its clone
            // afterwards marks the clone as duplicated.
            alex.getInventory().setItemInOffHand(alex.getInventory().getItem(1));
            alex.getInventory().setItem(1, null);
            alex.setSneaking(true);
            alex.interact(Action.RIGHT_CLICK_AIR);
            alex.getInventory().setItemInOffHand(rollCopy);
            alex.interact(Action.RIGHT_CLICK_AIR);
            assertEquals("§4Rollo duplicado", alex.getInventory().getItemInOffHand().getItemMeta().getDisplayName());

            alex.setSneaking(false);
            alex.getInventory().setItemInMainHand(leftBehind);
            alex.interact(Action.RIGHT_CLICK_AIR);
            // Using the left-behind clone turns it into a locked broken_camera, and the next use
            // says it cannot be repaired.
            assertEquals("§4Cámara duplicada", alex.getInventory().getItemInMainHand().getItemMeta().getDisplayName());
            assertEquals("broken_camera", kind(alex.getInventory().getItemInMainHand()));
            alex.interact(Action.RIGHT_CLICK_AIR);
            assertTrue(alex.getMessages().contains("§cEsta copia de la cámara está bloqueada y no puede repararse."));

            server.command("minemories give Alex camera");
            ItemStack tampered = find(alex, Material.SPYGLASS);
            removeFromStorage(alex, tampered);
            ItemMeta meta = tampered.getItemMeta();
            // A damage value written straight into the item's data, bypassing the plugin, marks
            // the camera as corrupt.
            meta.getPersistentDataContainer().set(new NamespacedKey("minemories", "damage"), PersistentDataType.INTEGER, 5);
            tampered.setItemMeta(meta);
            alex.getInventory().setItemInMainHand(tampered);
            alex.interact(Action.RIGHT_CLICK_AIR);
            assertEquals("§4Cámara corrupta", alex.getInventory().getItemInMainHand().getItemMeta().getDisplayName());
            assertTrue(lore(alex.getInventory().getItemInMainHand()).contains("La firma de la cámara fue alterada."));
        }
    }

    @Test
    void destroyedItemsReleaseTheirRecordsAndOldItemsMigrateOnJoin() throws Exception {
        try (TestServer server = new TestServer(root, Map.of())) {
            StubPlayer alex = server.join("Alex", false);
            server.command("minemories give Alex camera 3");
            server.command("minemories give Alex roll");
            Location feet = alex.getLocation();
            List<Item> dropped = List.of(server.world.dropItemNaturally(feet, alex.getInventory().getItem(1)),
                    server.world.dropItemNaturally(feet, alex.getInventory().getItem(2)),
                    server.world.dropItemNaturally(feet, alex.getInventory().getItem(3)));
            // Only the picked-up item keeps its record: 3 cameras and 1 roll drop to 2 and 0 after
            // the explosion and the despawn.
            server.world.remove(dropped.get(0), EntityRemoveEvent.Cause.PICKUP);
            server.world.remove(dropped.get(1), EntityRemoveEvent.Cause.EXPLODE);
            assertTrue(server.world.despawn(dropped.get(2)));
            assertTrue(server.command("minemories status").contains("§7Cámaras: §f2§7 · rollos: §f0§7 · impresiones: §f0"));

            server.host.quit(alex);
            // The material is changed while the player is offline. On join it becomes a spyglass
            // camera again, and using it asks for a roll.
            alex.getInventory().getItem(0).setType(Material.PAPER);
            server.join("Alex", false);
            assertEquals(Material.SPYGLASS, alex.getInventory().getItem(0).getType());
            alex.interact(Action.RIGHT_CLICK_AIR);
            assertEquals("camera", kind(alex.getInventory().getItemInMainHand()));
            assertTrue(alex.getMessages().contains("§eCarga un rollo con exposiciones disponibles."));
        }
    }

    /** Bob, without the client mod, shoots a stone wall 4.5 blocks ahead with the sky above it. */
    private static StubPlayer serverPrint(TestServer server) {
        // A 13-wide, 7-high stone wall on the plane z = 5.
        for (int x = -6; x <= 6; x++) for (int y = 60; y <= 66; y++) server.world.setBlock(x, y, 5, Material.STONE);
        StubPlayer bob = server.withLoadedCamera("Bob", false);
        // Yaw 0 and pitch 0 face along +z, straight at the wall.
        bob.teleport(new Location(server.world, 0.5, 64, 0.5, 0F, 0F));
        bob.interact(Action.RIGHT_CLICK_AIR);
        bob.releaseItem();
        server.host.await(() -> find(bob, Material.FILLED_MAP) != null);
        return bob;
    }

    /** Mean red, green and blue of the card's rows from..to, columns 40 to 88. */
    private static int[] average(byte[] canvas, int from, int to) {
        int[] sum = new int[3];
        int count = 0;
        for (int y = from; y < to; y++) {
            // Columns 40 to 87, the middle 48 of 128; count ends as rows × 48 for the integer
            // means.
            for (int x = 40; x < 88; x++, count++) {
                int rgb = MapPaletteCodec.rgb(canvas[y * 128 + x]);
                sum[0] += rgb >> 16 & 0xFF;
                sum[1] += rgb >> 8 & 0xFF;
                sum[2] += rgb & 0xFF;
            }
        }
        return new int[]{sum[0] / count, sum[1] / count, sum[2] / count};
    }

    private static void removeFromStorage(StubPlayer player, ItemStack item) {
        // Reference equality, so clones with equal contents stay in their slots.
        for (int slot = 0; slot < 36; slot++) if (player.getInventory().getItem(slot) == item) player.getInventory().setItem(slot, null);
    }

    private static String id(ItemStack item) {
        return item.getItemMeta().getPersistentDataContainer().get(new NamespacedKey("minemories", "item_id"), PersistentDataType.STRING);
    }

    private static int mapId(ItemStack map) { return ((MapMeta) map.getItemMeta()).getMapView().getId(); }
}

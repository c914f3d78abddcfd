/*
 * Links the plugin's camera and film-roll items to records kept in CameraStore. It registers the
 * two crafting recipes and stamps each crafted item with its store id, revision, state and
 * counters, plus a signature from ItemSecurity. Every later use, repair, mend or destruction
 * checks that signature against the stored record again. Aiming a camera opens an AimSession, and
 * releasing it either asks the plugin for a server-side capture or sends the client a random
 * token, which must come back through reserve before the store books a shot. Photographs are
 * locked filled maps whose pixels the store keeps, and the cartography handlers turn an original
 * into an independent copy or a 2×2, 3×3 or 4×4 mural. An item whose revision is lower than its
 * stored record's is treated as a duplicate and blocked.
 */
package dev.velvevia.minemories.paper;

import com.destroystokyo.paper.event.inventory.PrepareResultEvent;

import dev.velvevia.minemories.common.MapPaletteCodec;
import dev.velvevia.minemories.common.Protocol;

import io.papermc.paper.event.player.CartographyItemEvent;
import io.papermc.paper.event.player.PlayerStopUsingItemEvent;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityRemoveEvent;
import org.bukkit.event.entity.ItemDespawnEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemMendEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.CartographyInventory;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.inventory.recipe.CraftingBookCategory;
import org.bukkit.inventory.view.AnvilView;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

final class CameraService implements Listener, AutoCloseable {
    /**
     * Values stored under kindKey. The two broken kinds are written only by invalidateCamera and
     * invalidateRoll, and they no longer equal KIND_CAMERA or KIND_ROLL, so the handlers stop
     * treating those items as live ones.
     */
    private static final String KIND_CAMERA = "camera";
    private static final String KIND_ROLL = "roll";
    private static final String KIND_BROKEN_CAMERA = "broken_camera";
    private static final String KIND_BROKEN_ROLL = "broken_roll";
    private final MinemoriesPlugin plugin;
    private final CameraStore store;
    private final ItemSecurity security;
    private final NamespacedKey cameraRecipe;
    private final NamespacedKey rollRecipe;
    /**
     * Persistent-data keys in the plugin's namespace. The id through capacity keys copy the store
     * record onto the item, and keyIdKey and signatureKey hold the signing key id and the
     * signature over the canonical string. The last three keys only mark preview items shown at
     * the anvil or the cartography table.
     */
    private final NamespacedKey kindKey;
    private final NamespacedKey idKey;
    private final NamespacedKey revisionKey;
    private final NamespacedKey stateKey;
    private final NamespacedKey damageKey;
    private final NamespacedKey maximumKey;
    private final NamespacedKey exposuresKey;
    private final NamespacedKey capacityKey;
    private final NamespacedKey keyIdKey;
    private final NamespacedKey signatureKey;
    private final NamespacedKey repairTargetKey;
    private final NamespacedKey enlargementPreviewKey;
    private final NamespacedKey copyPreviewKey;
    /**
     * Source of the capture tokens built in token().
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * Token to session, with captureByPlayer as the reverse index from each player to their one
     * open token. triggerCamera, reserve, purgeExpiredCaptures and invalidateCapture change both
     * maps together, so a player never holds more than one live token.
     */
    private final Map<String, CaptureSession> captures = new ConcurrentHashMap<>();
    private final Map<UUID, String> captureByPlayer = new ConcurrentHashMap<>();
    /**
     * Player to the camera being aimed. An entry is set on right-click and removed by fireShutter,
     * onStopUsing or onQuit, so each aim can fire at most once.
     */
    private final Map<UUID, AimSession> aiming = new ConcurrentHashMap<>();

    /**
     * The keys must exist before registerRecipes and cameraItem use them. restorePrints runs
     * before any player could look at a saved photograph again.
     */
    CameraService(MinemoriesPlugin plugin) {
        this.plugin = plugin;
        this.store = new CameraStore(plugin.getDataFolder());
        this.security = ItemSecurity.load(plugin.getDataFolder(), plugin.getLogger());
        this.cameraRecipe = this.key("camera_recipe");
        this.rollRecipe = this.key("roll_recipe");
        this.kindKey = this.key("item_kind");
        this.idKey = this.key("item_id");
        this.revisionKey = this.key("revision");
        this.stateKey = this.key("state");
        this.damageKey = this.key("damage");
        this.maximumKey = this.key("maximum");
        this.exposuresKey = this.key("exposures");
        this.capacityKey = this.key("capacity");
        this.keyIdKey = this.key("signature_key");
        this.signatureKey = this.key("signature");
        this.repairTargetKey = this.key("repair_target");
        this.enlargementPreviewKey = this.key("enlargement_preview");
        this.copyPreviewKey = this.key("copy_preview");
        this.registerRecipes();
        this.restorePrints();
        // Players who are already online get no join event for this listener, so they get the same
        // recipe discovery and item migration that onJoin applies.
        Bukkit.getOnlinePlayers().forEach(player -> {
            this.discoverRecipes(player);
            this.migrateInventory(player);
        });
    }

    private NamespacedKey key(String value) {
        return new NamespacedKey(this.plugin, value);
    }

    /**
     * Removes the keys before adding them, so enabling again does not collide with recipes left
     * under the same keys. The instax_enlargement_recipe key is only ever removed here, never
     * added.
     */
    private void registerRecipes() {
        Bukkit.removeRecipe(this.cameraRecipe);
        Bukkit.removeRecipe(this.rollRecipe);
        Bukkit.removeRecipe(this.key("instax_enlargement_recipe"));
        // The recipe result is an unregistered template for the recipe book. onCraft replaces it
        // with an item backed by a fresh store record.
        ShapedRecipe camera = new ShapedRecipe(this.cameraRecipe, this.cameraTemplate());
        camera.shape("GTG", "CSC", "RDL");
        camera.setIngredient('G', Material.GOLD_INGOT);
        camera.setIngredient('T', Material.TINTED_GLASS);
        camera.setIngredient('C', Material.COPPER_INGOT);
        camera.setIngredient('S', Material.SPYGLASS);
        camera.setIngredient('R', Material.REDSTONE);
        camera.setIngredient('D', Material.DIAMOND);
        camera.setIngredient('L', Material.GLOWSTONE_DUST);
        camera.setGroup("minemories_camera");
        camera.setCategory(CraftingBookCategory.EQUIPMENT);
        Bukkit.addRecipe(camera);
        ShapedRecipe roll = new ShapedRecipe(this.rollRecipe, this.rollTemplate());
        roll.shape("MPM", "IGI", "MRM");
        roll.setIngredient('M', Material.MAP);
        roll.setIngredient('P', Material.PAPER);
        roll.setIngredient('I', Material.INK_SAC);
        roll.setIngredient('G', Material.GLOWSTONE_DUST);
        roll.setIngredient('R', Material.REDSTONE);
        roll.setGroup("minemories_roll");
        roll.setCategory(CraftingBookCategory.MISC);
        Bukkit.addRecipe(roll);
    }

    /**
     * Adds both recipes to the player's recipe book. Without this, a player would have to find the
     * shapes on their own.
     */
    private void discoverRecipes(Player player) {
        player.discoverRecipes(List.of(this.cameraRecipe, this.rollRecipe));
    }

    /**
     * Template only: it carries no kind, id or signature, so validateCamera rejects it and kind()
     * returns "". Its durability comes from the same setting that createCameraItem passes to the
     * store.
     */
    private ItemStack cameraTemplate() {
        ItemStack item = new ItemStack(Material.SPYGLASS);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("\u00a76C\u00e1mara Minemories");
        meta.setLore(List.of("\u00a77C\u00e1mara fotogr\u00e1fica sin registrar", "\u00a78Se registrar\u00e1 al fabricarla", "\u00a78Buscar tambi\u00e9n: camara"));
        meta.setItemModel(new NamespacedKey("minemories", "camera"));
        meta.setMaxStackSize(1);
        if (meta instanceof Damageable damageable) {
            damageable.setMaxDamage(this.plugin.settings().cameraDurability());
            damageable.setDamage(0);
        }
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack rollTemplate() {
        ItemStack item = new ItemStack(Material.PAPER);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("\u00a7eRollo fotogr\u00e1fico");
        meta.setLore(List.of("\u00a77Rollo sin registrar", "\u00a78Se registrar\u00e1 al fabricarlo"));
        meta.setItemModel(new NamespacedKey("minemories", "film_roll"));
        meta.setMaxStackSize(1);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Creates the store record first and then builds the signed item from it. onCraft and give use
     * this, so every camera they hand out has its own id.
     */
    ItemStack createCameraItem() {
        return this.cameraItem(this.store.createCamera(this.plugin.settings().cameraDurability()), null);
    }

    /**
     * Same pattern as createCameraItem, using the roll capacity from the settings.
     */
    ItemStack createRollItem() {
        return this.rollItem(this.store.createRoll(this.plugin.settings().rollCapacity()), null);
    }

    /**
     * Rebuilds the whole item from a store record. Cloning existing keeps enchantments and other
     * meta, such as the Unbreaking level that reserveValidated reads. Forcing the type to SPYGLASS
     * is what turns cameras of another material into usable ones.
     */
    private ItemStack cameraItem(CameraStore.CameraRecord record, ItemStack existing) {
        ItemStack item = existing == null ? new ItemStack(Material.SPYGLASS) : existing.clone();
        item.setType(Material.SPYGLASS);
        item.setAmount(1);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(CameraStore.WORN.equals(record.state()) ? "\u00a7cC\u00e1mara Minemories rota" : "\u00a76C\u00e1mara Minemories");
        // Remaining durability is clamped at 0. For example, maxDamage 250 with damage 40 shows
        // 210/250, and a damage above the maximum shows 0 rather than a negative value.
        int remaining = Math.max(0, record.maxDamage() - record.damage());
        // The exposure count is read from the store on each rebuild rather than taken from the
        // record, so the lore follows whatever roll the store currently ties to this camera.
        int exposures = this.store.remainingExposures(record.id());
        ArrayList<String> lore = new ArrayList<>();
        lore.add("\u00a77Durabilidad: \u00a7f" + remaining + "\u00a77/\u00a7f" + record.maxDamage());
        lore.add("\u00a77Exposiciones disponibles: \u00a7f" + exposures);
        lore.add("\u00a77Disparos realizados: \u00a7f" + record.shutterCount());
        if (CameraStore.WORN.equals(record.state())) {
            lore.add("\u00a7cRota \u00b7 rep\u00e1rala con oro en un yunque");
        } else {
            lore.add("\u00a78Mant\u00e9n clic derecho: apuntar");
            lore.add("\u00a78Clic izquierdo o soltar: tomar fotograf\u00eda");
            lore.add("\u00a78Agacharse + clic derecho: cargar rollo");
            lore.add("\u00a78Agacharse + clic izquierdo: extraer rollo");
        }
        meta.setLore(lore);
        meta.setItemModel(new NamespacedKey("minemories", CameraStore.WORN.equals(record.state()) ? "camera_broken" : "camera"));
        meta.setMaxStackSize(1);
        if (meta instanceof Damageable damageable) {
            damageable.setMaxDamage(record.maxDamage());
            damageable.setDamage(record.damage());
        }
        PersistentDataContainer data = meta.getPersistentDataContainer();
        // Removes every identity tag and the anvil repair marker before rewriting, so a preview's
        // repairTargetKey or an older signature never survives onto the finished item.
        this.clearIdentity(data);
        data.set(this.kindKey, PersistentDataType.STRING, KIND_CAMERA);
        data.set(this.idKey, PersistentDataType.STRING, record.id().toString());
        data.set(this.revisionKey, PersistentDataType.LONG, record.revision());
        data.set(this.stateKey, PersistentDataType.STRING, record.state());
        data.set(this.damageKey, PersistentDataType.INTEGER, record.damage());
        data.set(this.maximumKey, PersistentDataType.INTEGER, record.maxDamage());
        // The signature covers only the fields in cameraCanonical (id, revision, state, damage,
        // maxDamage and the key id). Shutter count and lore are not signed, and validateCamera
        // rebuilds the same string from the item's own tags.
        String keyId = this.security.currentKeyId();
        data.set(this.keyIdKey, PersistentDataType.STRING, keyId);
        data.set(this.signatureKey, PersistentDataType.STRING, this.security.sign(CameraService.cameraCanonical(record, keyId)));
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Mirrors cameraItem for rolls. A roll is shown as complete once exposures reach capacity, for
     * example 12/12, and the signature covers exposures and capacity instead of damage.
     */
    private ItemStack rollItem(CameraStore.RollRecord record, ItemStack existing) {
        ItemStack item = existing == null ? new ItemStack(Material.PAPER) : existing.clone();
        item.setType(Material.PAPER);
        item.setAmount(1);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(record.exposures() >= record.capacity() ? "\u00a76Rollo fotogr\u00e1fico revelado" : "\u00a7eRollo fotogr\u00e1fico");
        meta.setLore(List.of("\u00a77Fotograf\u00edas: \u00a7f" + record.exposures() + "\u00a77/\u00a7f" + record.capacity(), record.exposures() >= record.capacity() ? "\u00a76Rollo completo" : "\u00a78Puede cargarse en una c\u00e1mara"));
        meta.setItemModel(new NamespacedKey("minemories", "film_roll"));
        meta.setMaxStackSize(1);
        PersistentDataContainer data = meta.getPersistentDataContainer();
        this.clearIdentity(data);
        data.set(this.kindKey, PersistentDataType.STRING, KIND_ROLL);
        data.set(this.idKey, PersistentDataType.STRING, record.id().toString());
        data.set(this.revisionKey, PersistentDataType.LONG, record.revision());
        data.set(this.stateKey, PersistentDataType.STRING, record.state());
        data.set(this.exposuresKey, PersistentDataType.INTEGER, record.exposures());
        data.set(this.capacityKey, PersistentDataType.INTEGER, record.capacity());
        String keyId = this.security.currentKeyId();
        data.set(this.keyIdKey, PersistentDataType.STRING, keyId);
        data.set(this.signatureKey, PersistentDataType.STRING, this.security.sign(CameraService.rollCanonical(record, keyId)));
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Runs at HIGHEST and skips cancelled crafts, so a store record is created only for crafts
     * that other listeners have let through. Other recipes are ignored.
     */
    @EventHandler(priority=EventPriority.HIGHEST, ignoreCancelled=true)
    public void onCraft(CraftItemEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        if (!(event.getRecipe() instanceof ShapedRecipe recipe)) {
            return;
        }
        boolean camera = recipe.getKey().equals(this.cameraRecipe);
        boolean roll = recipe.getKey().equals(this.rollRecipe);
        if (!camera && !roll) {
            return;
        }
        // A shift-click is refused, and the player is asked to craft one at a time. setCurrentItem
        // below places a single freshly registered item per event.
        if (event.isShiftClick()) {
            event.setCancelled(true);
            player.sendMessage("\u00a7eFabrica c\u00e1maras y rollos uno por uno para registrar su identidad.");
            return;
        }
        // The template result is swapped for a registered item only at this point, after every
        // filter above has passed.
        event.setCurrentItem(camera ? this.createCameraItem() : this.createRollItem());
    }

    /**
     * Slot 0 holds the photograph and slot 1 the material, and only photographs known to the store
     * get a custom result. The results are previews marked with copyPreviewKey or
     * enlargementPreviewKey. onCartographyTake cancels the take and builds the real items, so a
     * preview never leaves the table.
     */
    @EventHandler(priority=EventPriority.HIGHEST)
    public void onPrepareCartography(PrepareResultEvent event) {
        if (!(event.getInventory() instanceof CartographyInventory cartography)) {
            return;
        }
        ItemStack photograph = cartography.getItem(0);
        ItemStack material = cartography.getItem(1);
        Optional<CameraStore.PrintRecord> original = this.print(photograph);
        if (original.isEmpty() || material == null) {
            return;
        }
        // Only originals (grid size 1) can be duplicated with an empty map. A mural tile paired
        // with a map falls through to the paper check, returns there, and keeps the event's
        // existing result.
        if (material.getType() == Material.MAP && original.get().gridSize() == 1) {
            ItemStack copy = photograph.clone();
            copy.setAmount(1);
            ItemMeta meta = copy.getItemMeta();
            meta.setLore(List.of("\u00a77Copia Instax independiente", "\u00a78Tambi\u00e9n podr\u00e1 ampliarse"));
            meta.getPersistentDataContainer().set(this.copyPreviewKey, PersistentDataType.BYTE, (byte)1);
            copy.setItemMeta(meta);
            event.setResult(copy);
            return;
        }
        if (material.getType() != Material.PAPER) {
            return;
        }
        // Paper in any amount other than 4, 9 or 16, or a photograph with no stored render at that
        // size, clears the result so nothing can be taken.
        EnlargementSource source = this.enlargementSource(photograph, material);
        if (source == null) {
            event.setResult(null);
            return;
        }
        ItemStack preview = photograph.clone();
        preview.setAmount(1);
        ItemMeta meta = preview.getItemMeta();
        // For example, 9 papers give grid size 3, and the preview reads 3×3, 9 maps and a cost of
        // 9 papers.
        meta.setDisplayName("\u00a7fAmpliaci\u00f3n fotogr\u00e1fica " + source.gridSize() + "\u00d7" + source.gridSize());
        meta.setLore(List.of("\u00a77Entrega \u00a7f" + source.mapCount() + " mapas", "\u00a77Costo: \u00a7f" + source.paperCost() + " papeles", "\u00a78Fotograf\u00eda continua sin marco Instax"));
        meta.getPersistentDataContainer().set(this.enlargementPreviewKey, PersistentDataType.INTEGER, source.gridSize());
        preview.setItemMeta(meta);
        event.setResult(preview);
    }

    /**
     * Raw slot 2 is the result slot. A marked preview cancels the take and hands the work to
     * craftCopy or craftEnlargement. Unmarked results pass through untouched.
     */
    @EventHandler(priority=EventPriority.HIGHEST, ignoreCancelled=true)
    public void onCartographyTake(CartographyItemEvent event) {
        if (event.getRawSlot() != 2 || !(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        ItemStack result = event.getCurrentItem();
        if (result == null || !result.hasItemMeta()) {
            return;
        }
        PersistentDataContainer data = result.getItemMeta().getPersistentDataContainer();
        if (data.has(this.copyPreviewKey, PersistentDataType.BYTE)) {
            event.setCancelled(true);
            this.craftCopy(event.getInventory(), player);
            return;
        }
        if (!data.has(this.enlargementPreviewKey, PersistentDataType.INTEGER)) {
            return;
        }
        event.setCancelled(true);
        this.craftEnlargement(event.getInventory(), player);
    }

    /**
     * Checks the inputs again at take time, because the table may have changed since the preview
     * was built. The photograph in slot 0 is kept and only one empty map is used up.
     */
    private void craftCopy(CartographyInventory cartography, Player player) {
        ItemStack photograph = cartography.getItem(0);
        ItemStack emptyMap = cartography.getItem(1);
        Optional<CameraStore.PrintRecord> original = this.print(photograph);
        if (original.isEmpty() || original.get().gridSize() != 1 || emptyMap == null || emptyMap.getType() != Material.MAP || emptyMap.getAmount() < 1) {
            cartography.setResult(null);
            player.sendMessage("\u00a7eSe requiere una Instax original y un mapa vac\u00edo.");
            return;
        }
        // The copy gets a new map view and its own print record under the same photo id, saved
        // through the same three-argument savePrint that createPrint uses for a new photograph.
        ItemStack copy = this.createPrintCopy(player.getWorld(), photograph, original.get());
        // A stack of exactly one map becomes null and empties the slot. A stack of five leaves
        // four.
        cartography.setItem(1, CameraService.decreased(emptyMap, 1));
        cartography.setResult(null);
        Map<Integer, ItemStack> remaining = player.getInventory().addItem(copy);
        // Whatever does not fit in the inventory is dropped at the player's feet, so the copy is
        // never lost.
        remaining.values().forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));
        player.playSound(player.getLocation(), Sound.UI_CARTOGRAPHY_TABLE_TAKE_RESULT, 0.9f, 1.0f);
        player.sendMessage("\u00a7aInstax duplicada: ambas copias podr\u00e1n ampliarse.");
    }

    /**
     * Order matters here. It checks the inputs, the free slots and the stored render, builds every
     * tile, and only then asks the store to consume the original. Nothing is taken from the table
     * unless that consumption succeeds.
     */
    private void craftEnlargement(CartographyInventory cartography, Player player) {
        ItemStack photograph = cartography.getItem(0);
        ItemStack paper = cartography.getItem(1);
        EnlargementSource source = this.enlargementSource(photograph, paper);
        if (source == null) {
            cartography.setResult(null);
            player.sendMessage("\u00a7eUsa exactamente 4, 9 o 16 papeles con una Instax ampliable.");
            return;
        }
        // Each tile is a separate map, so a 4×4 mural needs 16 empty storage slots. Checking first
        // means the addItem loop below has room for every tile.
        if (CameraService.emptyStorageSlots(player) < source.mapCount()) {
            player.sendMessage("\u00a7eNecesitas " + source.mapCount() + " espacios libres en tu inventario para recibir la ampliaci\u00f3n.");
            return;
        }
        // A missing render becomes null, which validRender is trusted to reject along with a
        // render of the wrong size for this grid.
        byte[] mural = this.store.render(source.print().photoId(), source.gridSize()).orElse(null);
        if (!MapPaletteCodec.validRender(mural, source.gridSize())) {
            player.sendMessage("\u00a7eEsta fotograf\u00eda no contiene una versi\u00f3n de alta resoluci\u00f3n.");
            return;
        }
        String title = CameraService.photographTitle(photograph);
        ArrayList<ItemStack> maps = new ArrayList<>(source.mapCount());
        // Row-major order with tileY as the outer loop, matching the index tileY × gridSize +
        // tileX + 1 that createPrintTile shows. For grid 2 the order is (0,0), (1,0), (0,1),
        // (1,1).
        for (int tileY = 0; tileY < source.gridSize(); ++tileY) {
            for (int tileX = 0; tileX < source.gridSize(); ++tileX) {
                maps.add(this.createPrintTile(player.getWorld(), source.print().photoId(), CameraService.muralTile(mural, source.gridSize(), tileX, tileY), source.gridSize(), tileX, tileY, title));
            }
        }
        // Spends the original's map id in the store. A print that the store will not consume
        // leaves the table as it was.
        CameraStore.OriginalConsumption consumption = this.store.consumeOriginal(source.print().mapId());
        if (!consumption.consumed()) {
            player.sendMessage("\u00a7eEsta copia de la Instax ya no es v\u00e1lida.");
            return;
        }
        // paperCost equals the whole paper stack, so decreased returns null and both input slots
        // end up empty. For example, 16 papers minus 16 leaves nothing.
        cartography.setItem(0, CameraService.decreased(photograph, 1));
        cartography.setItem(1, CameraService.decreased(paper, source.paperCost()));
        cartography.setResult(null);
        for (ItemStack map : maps) {
            player.getInventory().addItem(map);
        }
        player.playSound(player.getLocation(), Sound.UI_CARTOGRAPHY_TABLE_TAKE_RESULT, 0.9f, 1.1f);
        player.sendMessage("\u00a7aFotograf\u00eda ampliada: recibiste " + source.mapCount() + " mapas para un mural " + source.gridSize() + "\u00d7" + source.gridSize() + ".");
    }

    /**
     * Maps the exact paper count to a grid size: 4 gives 2, 9 gives 3 and 16 gives 4, and any
     * other count returns null. The photograph must also be an original with a stored render for
     * that grid size. paperCost is the stack amount itself.
     */
    private EnlargementSource enlargementSource(ItemStack photograph, ItemStack paper) {
        int gridSize;
        if (paper == null || paper.getType() != Material.PAPER) {
            return null;
        }
        switch (paper.getAmount()) {
            case 4: {
                gridSize = 2;
                break;
            }
            case 9: {
                gridSize = 3;
                break;
            }
            case 16: {
                gridSize = 4;
                break;
            }
            default: {
                gridSize = 0;
            }
        }
        if (gridSize == 0) {
            return null;
        }
        Optional<CameraStore.PrintRecord> original = this.print(photograph);
        if (original.isEmpty() || original.get().gridSize() != 1 || this.store.render(original.get().photoId(), gridSize).isEmpty()) {
            return null;
        }
        return new EnlargementSource(original.get(), gridSize, paper.getAmount());
    }

    /**
     * Resolves an item to its print record by map id. Anything that is not a filled map with a map
     * view gives an empty result.
     */
    private Optional<CameraStore.PrintRecord> print(ItemStack item) {
        if (item == null || item.getType() != Material.FILLED_MAP) {
            return Optional.empty();
        }
        if (!(item.getItemMeta() instanceof MapMeta meta)) {
            return Optional.empty();
        }
        if (meta.getMapView() == null) {
            return Optional.empty();
        }
        return this.store.print(meta.getMapView().getId());
    }

    /**
     * Counts null or air entries in the player's storage contents.
     */
    private static int emptyStorageSlots(Player player) {
        int empty = 0;
        for (ItemStack item : player.getInventory().getStorageContents()) {
            if (item != null && !item.getType().isAir()) continue;
            ++empty;
        }
        return empty;
    }

    /**
     * Returns a reduced clone, or null once the amount would reach or pass the stack size. For
     * example, 4 papers minus 4 gives null and 5 maps minus 1 gives 4. The input stack itself is
     * not changed.
     */
    private static ItemStack decreased(ItemStack item, int amount) {
        if (item == null || item.getAmount() <= amount) {
            return null;
        }
        ItemStack remaining = item.clone();
        remaining.setAmount(item.getAmount() - amount);
        return remaining;
    }

    /**
     * Handles only main-hand clicks with an item. The checks run in a fixed order: broken cameras
     * are blocked, then the camera is validated, then a camera of another type is rebuilt. After
     * that, sneak with left-click unloads a roll, sneak with right-click loads one, and
     * right-click starts aiming. A plain left click is only cancelled here.
     */
    @EventHandler(priority=EventPriority.HIGHEST)
    public void onInteract(PlayerInteractEvent event) {
        if (event.getHand() != EquipmentSlot.HAND || event.getItem() == null) {
            return;
        }
        Action action = event.getAction();
        if (action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK && action != Action.LEFT_CLICK_AIR && action != Action.LEFT_CLICK_BLOCK) {
            return;
        }
        ItemStack item = event.getItem();
        String kind = this.kind(item);
        // A blocked camera's click is cancelled so it cannot be used as a spyglass either.
        if (KIND_BROKEN_CAMERA.equals(kind)) {
            event.setCancelled(true);
            event.getPlayer().sendMessage("\u00a7cEsta copia de la c\u00e1mara est\u00e1 bloqueada y no puede repararse.");
            return;
        }
        if (!KIND_CAMERA.equals(kind)) {
            return;
        }
        Player player = event.getPlayer();
        // Any failed check blocks this copy in the main hand. The duplicate flag only changes the
        // name shown on the blocked item.
        CameraValidation validation = this.validateCamera(item);
        if (!validation.valid()) {
            event.setCancelled(true);
            this.invalidateCamera(player, EquipmentSlot.HAND, item, validation.duplicate(), validation.message());
            return;
        }
        // A camera with valid tags but another material is rebuilt as a spyglass. That click is
        // used up by the rebuild.
        if (item.getType() != Material.SPYGLASS) {
            event.setCancelled(true);
            player.getInventory().setItemInMainHand(this.cameraItem(validation.record(), item));
            player.sendMessage("\u00a7aC\u00e1mara actualizada. Ya puedes mantener clic derecho para apuntar.");
            return;
        }
        if (player.isSneaking() && (action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK)) {
            CameraService.cancelInteraction(event);
            this.detachRoll(player, item, validation.record());
            return;
        }
        if (player.isSneaking()) {
            CameraService.cancelInteraction(event);
            ItemStack offhand = player.getInventory().getItemInOffHand();
            if (KIND_ROLL.equals(this.kind(offhand))) {
                this.attachRoll(player, item, validation.record(), offhand);
            } else {
                // With no roll in the off hand, the player is told how many exposures the camera
                // still has.
                int exposures = this.store.remainingExposures(validation.record().id());
                player.sendMessage("\u00a7eColoca un rollo en la mano secundaria para cargarlo. \u00a77Exposiciones disponibles: \u00a7f" + exposures + "\u00a77.");
            }
            return;
        }
        if (action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK) {
            // A broken camera or one without exposures cancels the click, so no aim session is
            // recorded.
            if (!this.cameraReady(player, validation.record())) {
                CameraService.cancelInteraction(event);
                return;
            }
            // Denying the block while allowing the item starts the spyglass use, which gives the
            // player the active main-hand item that fireShutter and onStopUsing need. The
            // AimSession records id, revision and start time for matches().
            event.setUseInteractedBlock(Event.Result.DENY);
            event.setUseItemInHand(Event.Result.ALLOW);
            this.aiming.put(player.getUniqueId(), new AimSession(validation.record().id(), validation.record().revision(), System.currentTimeMillis()));
        } else {
            CameraService.cancelInteraction(event);
        }
    }

    /**
     * Sets all three, so neither the clicked block nor the spyglass use goes ahead.
     */
    private static void cancelInteraction(PlayerInteractEvent event) {
        event.setCancelled(true);
        event.setUseInteractedBlock(Event.Result.DENY);
        event.setUseItemInHand(Event.Result.DENY);
    }

    /**
     * A camera counts as broken when its state is WORN or its damage has reached maxDamage, for
     * example 250 of 250. It also needs at least one remaining exposure in the store.
     */
    private boolean cameraReady(Player player, CameraStore.CameraRecord camera) {
        if (CameraStore.WORN.equals(camera.state()) || camera.damage() >= camera.maxDamage()) {
            player.sendMessage("\u00a7cLa c\u00e1mara est\u00e1 rota. Rep\u00e1rala con oro en un yunque.");
            return false;
        }
        if (this.store.remainingExposures(camera.id()) < 1) {
            player.sendMessage("\u00a7eCarga un rollo con exposiciones disponibles.");
            return false;
        }
        return true;
    }

    /**
     * Validates the off-hand roll first. A bad roll is blocked in the off hand and nothing is
     * attached.
     */
    private void attachRoll(Player player, ItemStack cameraItem, CameraStore.CameraRecord camera, ItemStack rollItem) {
        RollValidation roll = this.validateRoll(rollItem);
        if (!roll.valid()) {
            this.invalidateRoll(player, rollItem, roll.duplicate(), roll.message());
            return;
        }
        // A roll with exposures at capacity is not loaded. Instead the store destroys it by id and
        // revision, and only then is the off hand emptied.
        if (roll.record().exposures() >= roll.record().capacity()) {
            if (this.store.destroyRoll(roll.record().id(), roll.record().revision())) {
                player.getInventory().setItemInOffHand(new ItemStack(Material.AIR));
                player.getWorld().playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK, 0.9f, 0.9f);
                player.sendMessage("\u00a7eEl rollo agotado se consumi\u00f3.");
            } else {
                player.sendMessage("\u00a7cNo se pudo consumir el rollo agotado.");
            }
            return;
        }
        // The store decides whether the attach goes ahead, given both revisions and the slot limit
        // from the settings. On success the camera is rebuilt from the record it returns.
        CameraStore.Attachment attachment = this.store.attach(camera.id(), camera.revision(), roll.record().id(), roll.record().revision(), this.plugin.settings().cameraRollSlots());
        if (!attachment.success()) {
            player.sendMessage("\u00a7c" + attachment.message());
            return;
        }
        player.getInventory().setItemInOffHand(new ItemStack(Material.AIR));
        player.getInventory().setItemInMainHand(this.cameraItem(attachment.camera(), cameraItem));
        player.playSound(player.getLocation(), Sound.BLOCK_BARREL_CLOSE, 0.8f, 1.4f);
        player.sendMessage("\u00a7aRollo cargado: " + attachment.roll().exposures() + "/" + attachment.roll().capacity() + " exposiciones usadas.");
    }

    /**
     * The store returns the updated camera and the freed roll. The roll item is built fresh from
     * that record, and any overflow is dropped at the player's location.
     */
    private void detachRoll(Player player, ItemStack cameraItem, CameraStore.CameraRecord camera) {
        CameraStore.Attachment attachment = this.store.detach(camera.id(), camera.revision());
        if (!attachment.success()) {
            player.sendMessage("\u00a7e" + attachment.message());
            return;
        }
        player.getInventory().setItemInMainHand(this.cameraItem(attachment.camera(), cameraItem));
        ItemStack roll = this.rollItem(attachment.roll(), null);
        Map<Integer, ItemStack> remaining = player.getInventory().addItem(roll);
        remaining.values().forEach(value -> player.getWorld().dropItemNaturally(player.getLocation(), value));
        player.playSound(player.getLocation(), Sound.BLOCK_BARREL_OPEN, 0.8f, 1.4f);
        player.sendMessage("\u00a7aRollo extra\u00eddo de la c\u00e1mara.");
    }

    /**
     * Removes the aim first, so the session is spent even when a later check fails. A stop-using
     * event that follows then finds no session and does nothing.
     */
    void fireShutter(Player player) {
        AimSession aim = this.aiming.remove(player.getUniqueId());
        if (aim == null || player.isSneaking()) {
            return;
        }
        // The player must still be using the main-hand item. A swap or an interrupted use means no
        // shot is taken.
        if (!player.hasActiveItem() || player.getActiveItemHand() != EquipmentSlot.HAND) {
            return;
        }
        ItemStack held = player.getInventory().getItemInMainHand();
        CameraValidation validation = this.validateCamera(held);
        if (!CameraService.matches(aim, validation)) {
            return;
        }
        // Ends the spyglass use before triggering, so the aim stops together with the shot.
        player.clearActiveItem();
        this.triggerCamera(player, validation.record());
    }

    /**
     * Releasing right-click while aiming takes the picture. Sneaking at release cancels the shot,
     * and the aim session is removed either way.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onStopUsing(PlayerStopUsingItemEvent event) {
        Player player = event.getPlayer();
        AimSession aim = this.aiming.remove(player.getUniqueId());
        if (aim == null || player.isSneaking()) {
            return;
        }
        ItemStack held = player.getInventory().getItemInMainHand();
        CameraValidation validation = this.validateCamera(held);
        if (CameraService.matches(aim, validation)) {
            this.triggerCamera(player, validation.record());
        }
    }

    /**
     * An aim stays valid for up to 60 000 ms. An aim started at t = 0 still fires at 60 000 but
     * not at 60 001. The held camera must also keep the same id and revision, so any store change
     * in between, such as loading a roll, voids the aim.
     */
    private static boolean matches(AimSession aim, CameraValidation validation) {
        return System.currentTimeMillis() - aim.startedAt() <= 60_000L && validation.valid() && validation.record().id().equals(aim.cameraId()) && validation.record().revision() == aim.cameraRevision();
    }

    /**
     * Picks the renderer path. The server path is used when forceServerRenderer is set, or when
     * the client lacks the channel and useClientRenderer is off. A missing client with
     * useClientRenderer on only gets a message. Otherwise a token session is opened and sent to
     * the client.
     */
    private void triggerCamera(Player player, CameraStore.CameraRecord camera) {
        if (!this.cameraReady(player, camera)) {
            return;
        }
        // The exposure count is read before anything changes and is sent to the client in the
        // trigger packet below.
        int remainingExposures = this.store.remainingExposures(camera.id());
        boolean clientAvailable = player.getListeningPluginChannels().contains(Protocol.CHANNEL);
        if (this.plugin.settings().forceServerRenderer() || !clientAvailable && !this.plugin.settings().useClientRenderer()) {
            if (!this.plugin.settings().serverRendererEnabled()) {
                player.sendMessage("\u00a7eEl renderizador fotogr\u00e1fico del servidor est\u00e1 desactivado.");
                return;
            }
            this.plugin.requestServerCapture(player, camera);
            return;
        }
        if (!clientAvailable) {
            player.sendMessage("\u00a7eEste servidor exige Minemories Fabric para capturar la imagen.");
            return;
        }
        // Opening a new token replaces the player's previous one in both maps. For example, with
        // cameraCaptureSessionSeconds at 30, the session expires at now + 30 000 ms.
        this.purgeExpiredCaptures();
        String token = this.token();
        CaptureSession session = new CaptureSession(player.getUniqueId(), camera.id(), camera.revision(), System.currentTimeMillis() + this.plugin.settings().cameraCaptureSessionSeconds() * 1000L);
        String previous = this.captureByPlayer.put(player.getUniqueId(), token);
        if (previous != null) {
            this.captures.remove(previous);
        }
        this.captures.put(token, session);
        player.getWorld().playSound(player.getLocation(), Sound.BLOCK_DISPENSER_LAUNCH, 0.9f, 1.7f);
        // The flash particle appears 0.45 blocks in front of the player's eyes, along the
        // direction the player is looking.
        player.getWorld().spawnParticle(Particle.FLASH, player.getEyeLocation().add(player.getLocation().getDirection().multiply(0.45)), 1, Color.WHITE);
        int remainingDurability = Math.max(0, camera.maxDamage() - camera.damage());
        // No shot is booked yet. The exposure and durability are only reserved when the client
        // sends the token back through reserve.
        player.sendPluginMessage(this.plugin, Protocol.CHANNEL, Protocol.encodeCameraTrigger(new Protocol.CameraTrigger(token, remainingDurability, remainingExposures)));
    }

    /**
     * Each token works once, because it is removed before any check, so a rejected attempt also
     * spends it. The two-argument remove clears the player index only while it still points at
     * this token.
     */
    Optional<CaptureReservation> reserve(Player player, String token) {
        this.purgeExpiredCaptures();
        CaptureSession session = this.captures.remove(token);
        if (session == null || !session.playerId().equals(player.getUniqueId()) || session.expiresAt() < System.currentTimeMillis()) {
            return Optional.empty();
        }
        this.captureByPlayer.remove(player.getUniqueId(), token);
        ItemStack held = player.getInventory().getItemInMainHand();
        CameraValidation validation = this.validateCamera(held);
        // The held camera must still match the session's id and revision. An invalid camera is
        // blocked, while a valid but different camera is just refused.
        if (!validation.valid() || !validation.record().id().equals(session.cameraId()) || validation.record().revision() != session.cameraRevision()) {
            if (!validation.valid()) {
                this.invalidateCamera(player, EquipmentSlot.HAND, held, validation.duplicate(), validation.message());
            }
            return Optional.empty();
        }
        return this.reserveValidated(player, held, session.cameraId(), session.cameraRevision());
    }

    /**
     * Runs the same held-camera check as reserve, with the id and revision supplied by the caller
     * instead of by a token session.
     */
    Optional<CaptureReservation> reserveDirect(Player player, UUID cameraId, long cameraRevision) {
        ItemStack held = player.getInventory().getItemInMainHand();
        CameraValidation validation = this.validateCamera(held);
        if (!validation.valid() || !validation.record().id().equals(cameraId) || validation.record().revision() != cameraRevision) {
            if (!validation.valid()) {
                this.invalidateCamera(player, EquipmentSlot.HAND, held, validation.duplicate(), validation.message());
            }
            return Optional.empty();
        }
        return this.reserveValidated(player, held, cameraId, cameraRevision);
    }

    /**
     * Books the shot in the store and rebuilds the held camera from the returned record. The
     * returned ids let the caller attach the finished photograph to the right camera and roll.
     */
    private Optional<CaptureReservation> reserveValidated(Player player, ItemStack held, UUID cameraId, long cameraRevision) {
        int unbreaking = held.getEnchantmentLevel(Enchantment.UNBREAKING);
        // With Unbreaking, durability is used with chance 1/(level + 1). For example, level 3
        // consumes only when nextInt(4) returns 0, which is a 25% chance. Level 0 always consumes.
        boolean consumeDurability = unbreaking < 1 || ThreadLocalRandom.current().nextInt(unbreaking + 1) == 0;
        CameraStore.ShotResult shot = this.store.reserveShot(cameraId, cameraRevision, consumeDurability, player.getUniqueId(), player.getName());
        if (!shot.success()) {
            // Only the DUPLICATE status blocks the held item. Other failures just show the store's
            // message.
            if (shot.status() == CameraStore.ShotStatus.DUPLICATE) {
                this.invalidateCamera(player, EquipmentSlot.HAND, held, true, shot.message());
            } else {
                player.sendMessage("\u00a7c" + shot.message());
            }
            return Optional.empty();
        }
        player.getInventory().setItemInMainHand(this.cameraItem(shot.camera(), held));
        if (shot.rollConsumed()) {
            player.getWorld().playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK, 0.9f, 1.15f);
            player.sendMessage("\u00a76El rollo us\u00f3 su \u00faltima exposici\u00f3n y se consumi\u00f3.");
        }
        return Optional.of(new CaptureReservation(shot.photoId(), shot.camera().id(), shot.roll().id()));
    }

    /**
     * The pixels are saved under both the photo id and the new map id, so restorePrints can
     * reinstall the renderer after a restart and print() can find this map later.
     */
    ItemStack createPrint(World world, UUID photoId, byte[] pixels, String playerName, String caption) {
        MapView map = Bukkit.createMap(world);
        CameraService.installRenderer(map, pixels);
        this.store.savePrint(photoId, map.getId(), pixels);
        ItemStack item = new ItemStack(Material.FILLED_MAP);
        MapMeta meta = (MapMeta)item.getItemMeta();
        meta.setMapView(map);
        meta.setDisplayName("\u00a7f" + CameraService.itemTitle(caption));
        meta.setLore(List.of("\u00a77Tomada por \u00a7f" + playerName, "\u00a78Puede duplicarse o ampliarse en cartograf\u00eda"));
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Stores the full mural for grid 4 as given, and scaled versions of 384 and 256 pixels per
     * side for grids 3 and 2. enlargementSource and craftEnlargement later read these renders. An
     * invalid mural throws before anything is saved.
     */
    void saveMural(UUID photoId, byte[] pixels) {
        if (!MapPaletteCodec.validMural(pixels)) {
            throw new IllegalArgumentException("La ampliación Instax no es válida");
        }
        this.store.saveRender(photoId, 4, pixels);
        this.store.saveRender(photoId, 3, MapPaletteCodec.resize(pixels, MapPaletteCodec.MURAL_SIZE, 384));
        this.store.saveRender(photoId, 2, MapPaletteCodec.resize(pixels, MapPaletteCodec.MURAL_SIZE, 256));
    }

    /**
     * Gives the copy a new map view and print record while keeping the photograph's name and lore.
     * The preview markers are removed so the copy is not mistaken for a preview.
     */
    private ItemStack createPrintCopy(World world, ItemStack original, CameraStore.PrintRecord print) {
        MapView map = Bukkit.createMap(world);
        CameraService.installRenderer(map, print.pixels());
        this.store.savePrint(print.photoId(), map.getId(), print.pixels());
        ItemStack item = original.clone();
        item.setAmount(1);
        MapMeta meta = (MapMeta)item.getItemMeta();
        meta.setMapView(map);
        meta.getPersistentDataContainer().remove(this.copyPreviewKey);
        meta.getPersistentDataContainer().remove(this.enlargementPreviewKey);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Saves the tile with its grid size and position. This makes the tile's print record something
     * other than an original, so it cannot be copied with a map or enlarged.
     */
    private ItemStack createPrintTile(World world, UUID photoId, byte[] pixels, int gridSize, int tileX, int tileY, String title) {
        MapView map = Bukkit.createMap(world);
        CameraService.installRenderer(map, pixels);
        this.store.savePrint(photoId, map.getId(), pixels, gridSize, tileX, tileY);
        ItemStack item = new ItemStack(Material.FILLED_MAP);
        MapMeta meta = (MapMeta)item.getItemMeta();
        meta.setMapView(map);
        // One-based index in row-major order. On a 3×3 grid, tile (2,1) gives 1 × 3 + 2 + 1 = 6 of
        // 9, shown as row 2, column 3.
        int index = tileY * gridSize + tileX + 1;
        int total = gridSize * gridSize;
        meta.setDisplayName("\u00a7f" + title + " \u00a77(" + index + "/" + total + ")");
        meta.setLore(List.of("\u00a77Fila \u00a7f" + (tileY + 1) + "\u00a77, columna \u00a7f" + (tileX + 1), "\u00a78Puede duplicarse en una mesa de cartograf\u00eda"));
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Copies one MAP_SIZE-square tile out of a row-major mural whose rows are MAP_SIZE × gridSize
     * bytes long. Each tile row is a single arraycopy of MAP_SIZE bytes.
     */
    private static byte[] muralTile(byte[] mural, int gridSize, int tileX, int tileY) {
        byte[] tile = new byte[MapPaletteCodec.PIXEL_COUNT];
        int muralSize = MapPaletteCodec.MAP_SIZE * gridSize;
        for (int y = 0; y < MapPaletteCodec.MAP_SIZE; ++y) {
            // Row start in the mural, with M standing for MAP_SIZE. For grid 2 and tile (1,1), row
            // y begins at (M + y) × 2M + M.
            int sourceOffset = (tileY * MapPaletteCodec.MAP_SIZE + y) * muralSize + tileX * MapPaletteCodec.MAP_SIZE;
            System.arraycopy(mural, sourceOffset, tile, y * MapPaletteCodec.MAP_SIZE, MapPaletteCodec.MAP_SIZE);
        }
        return tile;
    }

    /**
     * Uses the photograph's cleaned display name, so the colour prefix that createPrint adds is
     * removed. A missing name, or one that is blank after cleaning, falls back to the default
     * title.
     */
    private static String photographTitle(ItemStack photograph) {
        if (photograph != null && photograph.hasItemMeta()) {
            ItemMeta meta = photograph.getItemMeta();
            if (meta.hasDisplayName()) {
                String title = CameraService.cleanTitle(meta.getDisplayName());
                if (!title.isBlank()) {
                    return title;
                }
            }
        }
        return "Fotograf\u00eda Minemories";
    }

    static String itemTitle(String caption) {
        String title = CameraService.cleanTitle(caption);
        return title.isBlank() ? "Fotograf\u00eda Minemories" : title;
    }

    /**
     * Removes section-sign formatting codes together with the character after each one. It also
     * collapses any run of whitespace into one space, drops control characters, and cuts the
     * result to 64 code points. For example, "§fMy   cat" becomes "My cat".
     */
    private static String cleanTitle(String input) {
        if (input == null) {
            return "";
        }
        StringBuilder clean = new StringBuilder();
        boolean formatting = false;
        int offset = 0;
        while (offset < input.length()) {
            int codePoint = input.codePointAt(offset);
            offset += Character.charCount(codePoint);
            // Skip the character that follows a section sign (legacy formatting code)
            if (formatting) {
                formatting = false;
                continue;
            }
            if (codePoint == 167) {
                formatting = true;
                continue;
            }
            if (Character.isWhitespace(codePoint)) {
                // Whitespace at the start is skipped because clean is still empty, and each later
                // run adds a single space.
                if (clean.isEmpty() || clean.charAt(clean.length() - 1) == ' ') continue;
                clean.append(' ');
                continue;
            }
            if (Character.isISOControl(codePoint)) continue;
            clean.appendCodePoint(codePoint);
        }
        String value = clean.toString().strip();
        int count = value.codePointCount(0, value.length());
        if (count <= 64) {
            return value;
        }
        // The cut is made on a code-point boundary, so a surrogate pair is never split. A space
        // left at the cut is then stripped.
        return value.substring(0, value.offsetByCodePoints(0, 64)).stripTrailing();
    }

    /**
     * Custom map renderers live only in memory, so every saved print gets its renderer reinstalled
     * when the service starts. Maps the server no longer knows are skipped and not counted.
     */
    private void restorePrints() {
        int restored = 0;
        for (CameraStore.PrintRecord print : this.store.prints()) {
            MapView map = Bukkit.getMap(print.mapId());
            if (map == null) continue;
            CameraService.installRenderer(map, print.pixels());
            ++restored;
        }
        if (restored > 0) {
            this.plugin.getLogger().info("Impresiones fotogr\u00e1ficas restauradas: " + restored + ".");
        }
    }

    /**
     * Iterates over a snapshot of the renderers, so removing them does not change the list being
     * walked. Turning off tracking and locking the map leaves the static photograph renderer as
     * the only source of pixels.
     */
    private static void installRenderer(MapView map, byte[] pixels) {
        for (MapRenderer renderer : List.copyOf(map.getRenderers())) {
            map.removeRenderer(renderer);
        }
        map.setTrackingPosition(false);
        map.setUnlimitedTracking(false);
        map.setLocked(true);
        map.addRenderer(new StaticPhotoMapRenderer(pixels));
    }

    /**
     * Runs at HIGHEST so it has the last word on the result. Two cameras in the anvil give no
     * result, so they cannot be merged. Gold repairs a damaged valid camera. Any other second item
     * is left to vanilla handling. The store is only changed when the result is taken.
     */
    @EventHandler(priority=EventPriority.HIGHEST)
    public void onPrepareAnvil(PrepareAnvilEvent event) {
        ItemStack first = event.getInventory().getFirstItem();
        ItemStack second = event.getInventory().getSecondItem();
        if (first == null || !KIND_CAMERA.equals(this.kind(first))) {
            return;
        }
        if (second != null && KIND_CAMERA.equals(this.kind(second))) {
            event.setResult(null);
            return;
        }
        if (second == null || second.getType() != Material.GOLD_INGOT) {
            return;
        }
        CameraValidation validation = this.validateCamera(first);
        if (!validation.valid() || validation.record().damage() <= 0) {
            event.setResult(null);
            return;
        }
        int perGold = this.plugin.settings().repairPerGold();
        // Uses only as many ingots as needed, rounded up. For example, damage 70 with
        // repairPerGold 25 needs 3 ingots: five ingots use 3 and reach target 0, while two ingots
        // use 2 and reach target 20.
        int materials = Math.min(second.getAmount(), (validation.record().damage() + perGold - 1) / perGold);
        int target = Math.max(0, validation.record().damage() - materials * perGold);
        ItemStack preview = this.cameraItem(validation.record(), first);
        ItemMeta meta = preview.getItemMeta();
        // The preview carries the target damage so onAnvilTake can repair the store record to the
        // same value.
        meta.getPersistentDataContainer().set(this.repairTargetKey, PersistentDataType.INTEGER, target);
        if (meta instanceof Damageable damageable) {
            damageable.setDamage(target);
        }
        preview.setItemMeta(meta);
        event.getView().setRepairItemCountCost(materials);
        // The level cost is 1 plus the ingots used, so 3 ingots cost 4 levels. The cap of 1000
        // keeps the anvil from showing the result as too expensive.
        event.getView().setRepairCost(1 + materials);
        event.getView().setMaximumRepairCost(1000);
        event.setResult(preview);
    }

    /**
     * Acts only on a result carrying repairTargetKey. It validates the camera in the input slot
     * again and asks the store to repair that exact revision. If the store refuses because the
     * record changed, the take is cancelled.
     */
    @EventHandler(priority=EventPriority.HIGHEST, ignoreCancelled=true)
    public void onAnvilTake(InventoryClickEvent event) {
        if (event.getRawSlot() != 2 || !(event.getView().getTopInventory() instanceof AnvilInventory anvil)) {
            return;
        }
        ItemStack result = event.getCurrentItem();
        ItemStack first = anvil.getFirstItem();
        if (result == null || first == null) {
            return;
        }
        Integer target = result.getItemMeta().getPersistentDataContainer().get(this.repairTargetKey, PersistentDataType.INTEGER);
        if (target == null) {
            return;
        }
        // Without the levels to pay, the take does not complete and the camera stays in the input
        // slot, so its revision must not advance.
        if (event.getWhoClicked() instanceof Player player && player.getGameMode() != GameMode.CREATIVE
                && player.getLevel() < ((AnvilView)event.getView()).getRepairCost()) {
            return;
        }
        CameraValidation validation = this.validateCamera(first);
        if (!validation.valid()) {
            event.setCancelled(true);
            return;
        }
        Optional<CameraStore.CameraRecord> repaired = this.store.repair(validation.record().id(), validation.record().revision(), target);
        if (repaired.isEmpty()) {
            event.setCancelled(true);
            if (event.getWhoClicked() instanceof Player player) {
                player.sendMessage("\u00a7cLa c\u00e1mara cambi\u00f3 antes de completar la reparaci\u00f3n.");
            }
            return;
        }
        // The result is rebuilt from the repaired record, which also drops repairTargetKey and
        // signs the new revision.
        event.setCurrentItem(this.cameraItem(repaired.get(), first));
    }

    /**
     * Mending is mirrored in the store first. If the store refuses, the event is cancelled so the
     * item cannot drift from its record.
     */
    @EventHandler(priority=EventPriority.HIGHEST, ignoreCancelled=true)
    public void onMend(PlayerItemMendEvent event) {
        ItemStack item = event.getItem();
        if (!KIND_CAMERA.equals(this.kind(item))) {
            return;
        }
        CameraValidation validation = this.validateCamera(item);
        if (!validation.valid()) {
            event.setCancelled(true);
            this.invalidateCamera(event.getPlayer(), event.getSlot(), item, validation.duplicate(), validation.message());
            return;
        }
        // For example, damage 30 with a repair amount of 8 stores 22. The item keeps Damageable
        // damage 30 with damage tag 22, and after the server applies the 8 the two agree again, as
        // validateCamera requires.
        int target = Math.max(0, validation.record().damage() - event.getRepairAmount());
        Optional<CameraStore.CameraRecord> repaired = this.store.repair(validation.record().id(), validation.record().revision(), target);
        if (repaired.isEmpty()) {
            event.setCancelled(true);
            return;
        }
        ItemStack updated = this.cameraItem(repaired.get(), item);
        ItemMeta meta = updated.getItemMeta();
        // Keep the old damage on the item; the server applies the repair amount after this event
        if (meta instanceof Damageable damageable) {
            damageable.setDamage(validation.record().damage());
        }
        updated.setItemMeta(meta);
        // The meta is copied onto the event's own stack, so the server goes on working with the
        // same ItemStack.
        item.setItemMeta(updated.getItemMeta());
    }

    /**
     * Runs at MONITOR after other join handling. It shares its two steps with the constructor's
     * loop over online players.
     */
    @EventHandler(priority=EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        this.discoverRecipes(event.getPlayer());
        this.migrateInventory(event.getPlayer());
    }

    /**
     * Drops any aim and pending token, so a capture cannot be completed after the player has left.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        this.aiming.remove(playerId);
        this.invalidateCapture(playerId);
    }

    /**
     * Rebuilds valid cameras that are not spyglasses. Blocked cameras are only retyped to SPYGLASS
     * and keep their blocked meta and tags. Invalid live cameras are left as they are here.
     */
    private void migrateInventory(Player player) {
        for (int slot = 0; slot < player.getInventory().getSize(); ++slot) {
            ItemStack item = player.getInventory().getItem(slot);
            String itemKind = this.kind(item);
            if (KIND_CAMERA.equals(itemKind)) {
                CameraValidation validation = this.validateCamera(item);
                if (!validation.valid() || item.getType() == Material.SPYGLASS) continue;
                player.getInventory().setItem(slot, this.cameraItem(validation.record(), item));
                continue;
            }
            if (!KIND_BROKEN_CAMERA.equals(itemKind) || item.getType() == Material.SPYGLASS) continue;
            ItemStack migrated = item.clone();
            migrated.setType(Material.SPYGLASS);
            player.getInventory().setItem(slot, migrated);
        }
    }

    /**
     * A despawned item is passed to destroy, which retires the matching store record.
     */
    @EventHandler(priority=EventPriority.MONITOR, ignoreCancelled=true)
    public void onDespawn(ItemDespawnEvent event) {
        this.destroy(event.getEntity().getItemStack());
    }

    /**
     * Only item entities count, and only removals that destroy the stack (despawn, void, death,
     * explosion or discard) retire its record.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onRemove(EntityRemoveEvent event) {
        if (!(event.getEntity() instanceof Item)) {
            return;
        }
        Item entity = (Item)event.getEntity();
        EntityRemoveEvent.Cause cause = event.getCause();
        if (cause == EntityRemoveEvent.Cause.DESPAWN || cause == EntityRemoveEvent.Cause.OUT_OF_WORLD || cause == EntityRemoveEvent.Cause.DEATH || cause == EntityRemoveEvent.Cause.EXPLODE || cause == EntityRemoveEvent.Cause.DISCARD) {
            this.destroy(entity.getItemStack());
        }
    }

    /**
     * Only items that still validate touch the store, and they do so with their own revision. An
     * original photograph (grid size 1) is consumed, while mural tiles and other items are
     * ignored.
     */
    private void destroy(ItemStack item) {
        if (KIND_CAMERA.equals(this.kind(item))) {
            CameraValidation validation = this.validateCamera(item);
            if (validation.valid()) {
                this.store.destroyCamera(validation.record().id(), validation.record().revision());
            }
        } else if (KIND_ROLL.equals(this.kind(item))) {
            RollValidation validation = this.validateRoll(item);
            if (validation.valid()) {
                this.store.destroyRoll(validation.record().id(), validation.record().revision());
            }
        } else {
            Optional<CameraStore.PrintRecord> print = this.print(item);
            if (print.isPresent() && print.get().gridSize() == 1) {
                this.store.consumeOriginal(print.get().mapId());
            }
        }
    }

    /**
     * Checks three things in turn: the signature over the item's own tags, the stored record, and
     * agreement between the two. Any missing tag, bad UUID or wrong tag type throws inside the try
     * and comes back as the damaged-data failure.
     */
    private CameraValidation validateCamera(ItemStack item) {
        try {
            ItemMeta meta = item == null ? null : item.getItemMeta();
            if (meta == null || !KIND_CAMERA.equals(this.kind(item))) {
                return CameraValidation.failure(false, "No es una c\u00e1mara registrada.");
            }
            PersistentDataContainer data = meta.getPersistentDataContainer();
            UUID id = UUID.fromString(CameraService.required(data, this.idKey, PersistentDataType.STRING));
            long revision = CameraService.required(data, this.revisionKey, PersistentDataType.LONG);
            String state = CameraService.required(data, this.stateKey, PersistentDataType.STRING);
            int damage = CameraService.required(data, this.damageKey, PersistentDataType.INTEGER);
            int maximum = CameraService.required(data, this.maximumKey, PersistentDataType.INTEGER);
            String keyId = CameraService.required(data, this.keyIdKey, PersistentDataType.STRING);
            String signature = CameraService.required(data, this.signatureKey, PersistentDataType.STRING);
            // The fifth argument, 0, fills a record field that cameraCanonical does not read. It
            // therefore has no effect on the signature check.
            CameraStore.CameraRecord itemRecord = new CameraStore.CameraRecord(id, revision, state, damage, 0, maximum);
            if (!this.security.verify(keyId, CameraService.cameraCanonical(itemRecord, keyId), signature)) {
                return CameraValidation.failure(false, "La firma de la c\u00e1mara fue alterada.");
            }
            Optional<CameraStore.CameraRecord> stored = this.store.camera(id);
            if (stored.isEmpty()) {
                return CameraValidation.failure(false, "La c\u00e1mara no existe en el registro.");
            }
            CameraStore.CameraRecord record = stored.get();
            // A lower revision on the item than in the store marks it as a duplicate, for example
            // item 3 against store 5. A higher revision fails without the duplicate flag.
            if (revision != record.revision()) {
                return CameraValidation.failure(revision < record.revision(), revision < record.revision() ? "Se detect\u00f3 una copia duplicada." : "La revisi\u00f3n no es v\u00e1lida.");
            }
            // The visible damage must also match the signed tag. Meta that is not Damageable
            // yields -1, which fails unless the tag holds the same value.
            int actualDamage = meta instanceof Damageable damageable ? damageable.getDamage() : -1;
            if (!state.equals(record.state()) || damage != record.damage() || maximum != record.maxDamage() || actualDamage != damage) {
                return CameraValidation.failure(false, "El estado de la c\u00e1mara fue alterado.");
            }
            return CameraValidation.success(record);
        }
        catch (RuntimeException exception) {
            return CameraValidation.failure(false, "Los datos de la c\u00e1mara est\u00e1n da\u00f1ados.");
        }
    }

    /**
     * Follows the same pattern as validateCamera for rolls. The two null arguments fill record
     * fields that rollCanonical does not read.
     */
    private RollValidation validateRoll(ItemStack item) {
        try {
            ItemMeta meta = item == null ? null : item.getItemMeta();
            if (meta == null || !KIND_ROLL.equals(this.kind(item))) {
                return RollValidation.failure(false, "No es un rollo registrado.");
            }
            PersistentDataContainer data = meta.getPersistentDataContainer();
            UUID id = UUID.fromString(CameraService.required(data, this.idKey, PersistentDataType.STRING));
            long revision = CameraService.required(data, this.revisionKey, PersistentDataType.LONG);
            String state = CameraService.required(data, this.stateKey, PersistentDataType.STRING);
            int exposures = CameraService.required(data, this.exposuresKey, PersistentDataType.INTEGER);
            int capacity = CameraService.required(data, this.capacityKey, PersistentDataType.INTEGER);
            String keyId = CameraService.required(data, this.keyIdKey, PersistentDataType.STRING);
            String signature = CameraService.required(data, this.signatureKey, PersistentDataType.STRING);
            CameraStore.RollRecord itemRecord = new CameraStore.RollRecord(id, revision, state, exposures, capacity, null, null);
            if (!this.security.verify(keyId, CameraService.rollCanonical(itemRecord, keyId), signature)) {
                return RollValidation.failure(false, "La firma del rollo fue alterada.");
            }
            Optional<CameraStore.RollRecord> stored = this.store.roll(id);
            if (stored.isEmpty()) {
                return RollValidation.failure(false, "El rollo no existe en el registro.");
            }
            CameraStore.RollRecord record = stored.get();
            // A roll whose record is linked to a camera is flagged as a duplicate before the
            // revision check. Any item copy of a loaded roll is therefore blocked.
            if (record.cameraId() != null) {
                return RollValidation.failure(true, "Ese rollo ya est\u00e1 dentro de una c\u00e1mara.");
            }
            if (revision != record.revision()) {
                return RollValidation.failure(revision < record.revision(), "Se detect\u00f3 una copia duplicada.");
            }
            if (!state.equals(record.state()) || exposures != record.exposures() || capacity != record.capacity()) {
                return RollValidation.failure(false, "El estado del rollo fue alterado.");
            }
            return RollValidation.success(record);
        }
        catch (RuntimeException exception) {
            return RollValidation.failure(false, "Los datos del rollo est\u00e1n da\u00f1ados.");
        }
    }

    /**
     * Blocks only this copy. The kind becomes KIND_BROKEN_CAMERA, the signature is removed so the
     * item can never validate again, and the damage is set to full, at least 1. The store record
     * is not touched. A null or air item is ignored.
     */
    private void invalidateCamera(Player player, EquipmentSlot slot, ItemStack item, boolean duplicate, String reason) {
        if (item == null || item.getType().isAir()) {
            return;
        }
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(duplicate ? "\u00a74C\u00e1mara duplicada" : "\u00a74C\u00e1mara corrupta");
        meta.setLore(List.of("\u00a7cObjeto bloqueado permanentemente", "\u00a77" + reason, "\u00a78No puede repararse ni abrir rollos"));
        meta.setItemModel(new NamespacedKey("minemories", "camera_broken"));
        meta.getPersistentDataContainer().set(this.kindKey, PersistentDataType.STRING, KIND_BROKEN_CAMERA);
        meta.getPersistentDataContainer().remove(this.signatureKey);
        if (meta instanceof Damageable damageable) {
            damageable.setDamage(Math.max(1, damageable.getMaxDamage()));
        }
        item.setItemMeta(meta);
        // The blocked item is written back into the slot it was found in.
        player.getInventory().setItem(slot, item);
        player.sendMessage("\u00a7c" + reason + " La copia qued\u00f3 bloqueada; la c\u00e1mara vigente no fue afectada.");
        this.plugin.getLogger().warning("C\u00e1mara inv\u00e1lida detectada en " + player.getName() + " (" + player.getUniqueId() + "): " + reason);
    }

    /**
     * The only caller passes the off-hand roll, which is why the blocked item is always written
     * back to the off hand.
     */
    private void invalidateRoll(Player player, ItemStack item, boolean duplicate, String reason) {
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(duplicate ? "\u00a74Rollo duplicado" : "\u00a74Rollo velado");
        meta.setLore(List.of("\u00a7cRollo bloqueado permanentemente", "\u00a77" + reason));
        meta.setItemModel(new NamespacedKey("minemories", "film_roll"));
        meta.getPersistentDataContainer().set(this.kindKey, PersistentDataType.STRING, KIND_BROKEN_ROLL);
        meta.getPersistentDataContainer().remove(this.signatureKey);
        item.setItemMeta(meta);
        player.getInventory().setItemInOffHand(item);
        player.sendMessage("\u00a7c" + reason + " El rollo inv\u00e1lido qued\u00f3 bloqueado.");
        this.plugin.getLogger().warning("Rollo inv\u00e1lido detectado en " + player.getName() + " (" + player.getUniqueId() + "): " + reason);
    }

    /**
     * Returns "" for null, air, items without meta or untagged items, so comparisons with the kind
     * constants simply fail instead of throwing.
     */
    private String kind(ItemStack item) {
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) {
            return "";
        }
        return item.getItemMeta().getPersistentDataContainer().getOrDefault(this.kindKey, PersistentDataType.STRING, "");
    }

    /**
     * Also removes tags belonging to the other kind, such as exposures on a camera, and the anvil
     * repair marker. A rebuilt item then carries only what the builder writes next.
     */
    private void clearIdentity(PersistentDataContainer data) {
        data.remove(this.kindKey);
        data.remove(this.idKey);
        data.remove(this.revisionKey);
        data.remove(this.stateKey);
        data.remove(this.damageKey);
        data.remove(this.maximumKey);
        data.remove(this.exposuresKey);
        data.remove(this.capacityKey);
        data.remove(this.keyIdKey);
        data.remove(this.signatureKey);
        data.remove(this.repairTargetKey);
    }

    /**
     * A missing tag throws IllegalArgumentException, which the validators catch and report as
     * damaged data.
     */
    private static <P, C> C required(PersistentDataContainer data, NamespacedKey key, PersistentDataType<P, C> type) {
        C value = data.get(key, type);
        if (value == null) {
            throw new IllegalArgumentException("Falta " + key);
        }
        return value;
    }

    /**
     * Fields are joined with "|" in a fixed order. The "camera" word keeps a camera signature from
     * verifying as a roll that happens to have the same field values.
     */
    private static String cameraCanonical(CameraStore.CameraRecord record, String keyId) {
        return "1|camera|" + record.id() + "|" + record.revision() + "|" + record.state() + "|" + record.damage() + "|" + record.maxDamage() + "|" + keyId;
    }

    private static String rollCanonical(CameraStore.RollRecord record, String keyId) {
        return "1|roll|" + record.id() + "|" + record.revision() + "|" + record.state() + "|" + record.exposures() + "|" + record.capacity() + "|" + keyId;
    }

    /**
     * 24 random bytes encode to exactly 32 URL-safe Base64 characters without padding.
     */
    private String token() {
        byte[] bytes = new byte[24];
        this.random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * Removes every session past its expiry. The two-argument remove clears a player's index entry
     * only when it still points at the expired token, so a newer token survives.
     */
    private void purgeExpiredCaptures() {
        long now = System.currentTimeMillis();
        this.captures.entrySet().removeIf(entry -> {
            boolean expired = entry.getValue().expiresAt() < now;
            if (expired) {
                this.captureByPlayer.remove(entry.getValue().playerId(), entry.getKey());
            }
            return expired;
        });
    }

    /**
     * Removes the player's token from both maps, if they have one.
     */
    private void invalidateCapture(UUID playerId) {
        String token = this.captureByPlayer.remove(playerId);
        if (token != null) {
            this.captures.remove(token);
        }
    }

    CameraStore.Stats stats() {
        return this.store.stats();
    }

    /**
     * Each item gets its own store record. Items that do not fit are dropped at the player's
     * location, and an amount of 0 or less gives nothing.
     */
    void give(Player player, boolean camera, int amount) {
        for (int index = 0; index < amount; ++index) {
            ItemStack item = camera ? this.createCameraItem() : this.createRollItem();
            Map<Integer, ItemStack> remaining = player.getInventory().addItem(item);
            remaining.values().forEach(value -> player.getWorld().dropItemNaturally(player.getLocation(), value));
        }
    }

    /**
     * Clears all session state, removes the recipes registered at start and the extra key, and
     * closes the store last.
     */
    @Override
    public void close() {
        this.captures.clear();
        this.captureByPlayer.clear();
        this.aiming.clear();
        Bukkit.removeRecipe(this.cameraRecipe);
        Bukkit.removeRecipe(this.rollRecipe);
        Bukkit.removeRecipe(this.key("instax_enlargement_recipe"));
        this.store.close();
    }

    /**
     * expiresAt is an absolute time in epoch milliseconds, compared against
     * System.currentTimeMillis.
     */
    private record CaptureSession(UUID playerId, UUID cameraId, long cameraRevision, long expiresAt) {
    }

    /**
     * startedAt is in epoch milliseconds and is read by matches() for the 60-second limit.
     */
    private record AimSession(UUID cameraId, long cameraRevision, long startedAt) {
    }

    /**
     * paperCost is the whole paper stack (4, 9 or 16), and mapCount is the square of gridSize.
     */
    private record EnlargementSource(CameraStore.PrintRecord print, int gridSize, int paperCost) {
        int mapCount() {
            return this.gridSize * this.gridSize;
        }
    }

    /**
     * record is null on failure. duplicate is only true on failures that come from a stale
     * revision or a roll already inside a camera.
     */
    private record CameraValidation(boolean valid, boolean duplicate, String message, CameraStore.CameraRecord record) {
        static CameraValidation success(CameraStore.CameraRecord record) {
            return new CameraValidation(true, false, "", record);
        }

        static CameraValidation failure(boolean duplicate, String message) {
            return new CameraValidation(false, duplicate, message, null);
        }
    }

    private record RollValidation(boolean valid, boolean duplicate, String message, CameraStore.RollRecord record) {
        static RollValidation success(CameraStore.RollRecord record) {
            return new RollValidation(true, false, "", record);
        }

        static RollValidation failure(boolean duplicate, String message) {
            return new RollValidation(false, duplicate, message, null);
        }
    }

    /**
     * Returned by reserve and reserveDirect once the store has booked a shot, naming the photo,
     * camera and roll involved.
     */
    record CaptureReservation(UUID photoId, UUID cameraId, UUID rollId) {
    }
}

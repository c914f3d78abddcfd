// Stand-in for Paper's API (see README.md): only the members that Minemories calls.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.recipe.CraftingBookCategory;

public class ShapedRecipe implements Recipe {
    private final NamespacedKey key;
    private final ItemStack result;
    private final Map<Character, Material> ingredients = new LinkedHashMap<>();
    private List<String> shape = List.of();
    private String group = "";
    private CraftingBookCategory category = CraftingBookCategory.MISC;

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.result = result.clone();
    }

    /**
     * Bukkit requires one to three equal-length rows of one to three characters and drops
     * ingredients whose symbol has left the shape; this stub checks nothing and keeps them.
     */
    public ShapedRecipe shape(String... rows) {
        shape = List.of(rows);
        return this;
    }

    /** Only a character that the shape uses can be given an ingredient. */
    public ShapedRecipe setIngredient(char symbol, Material material) {
        if (shape.stream().noneMatch(row -> row.indexOf(symbol) >= 0)) {
            throw new IllegalArgumentException("Symbol does not appear in the shape: " + symbol);
        }
        ingredients.put(symbol, material);
        return this;
    }

    public NamespacedKey getKey() { return key; }
    public String[] getShape() { return shape.toArray(String[]::new); }
    public Map<Character, Material> getIngredientMap() { return Map.copyOf(ingredients); }
    public String getGroup() { return group; }
    public void setGroup(String group) { this.group = group; }
    public CraftingBookCategory getCategory() { return category; }
    public void setCategory(CraftingBookCategory category) { this.category = category; }

    @Override
    public ItemStack getResult() { return result.clone(); }
}

/*
 * Captures a snapshot of a player's surroundings and turns it into a framed 128 by 128 map
 * picture. capture builds a camera basis from the eye, copies every loaded chunk within the render
 * distance and records nearby entities into an immutable Scene. render then casts one voxel ray
 * per pixel through those chunk snapshots and darkens depth discontinuities. It then draws
 * block-style entity sprites against the per-pixel depth buffer, places the photo on a light card
 * and quantizes the card through MapPaletteCodec. upscale enlarges a finished image with
 * nearest-neighbour scaling.
 */
package dev.velvevia.minemories.paper;

import dev.velvevia.minemories.common.MapPaletteCodec;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.ChunkSnapshot;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Sheep;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Renders a player's view on the server by ray casting through loaded chunk snapshots. Nearby
 * entities are drawn as simple sprites against a lightweight z-buffer, and the framed picture is
 * reduced through the Minecraft map palette.
 */
final class ServerSceneRenderer {

	/**
	 * Side of the square map canvas; render's card and the quantizer both use this size.
	 */
	static final int MAP_SIZE = 128;
	/**
	 * The photo sits at (2,2) and covers columns 2..125 and rows 2..113, leaving a 14-row strip
	 * below it. The depth buffer and every spriteRect bound use these photo dimensions, not
	 * MAP_SIZE.
	 */
	private static final int IMAGE_X = 2, IMAGE_Y = 2, IMAGE_WIDTH = 124, IMAGE_HEIGHT = 112;

	private ServerSceneRenderer() {}

	static Scene capture(Player player, Settings settings) {
		World world = player.getWorld();
		Location eye = player.getEyeLocation();
		Vector directionValue = eye.getDirection().normalize();
		// right is forward crossed with world up. Looking along +Z, (0,0,1) x (0,1,0) gives
		// (-1,0,0).
		Vector rightValue = directionValue.clone().crossProduct(new Vector(0, 1, 0));
		// A squared length below 1e-4 means the view is within about half a degree of straight up
		// or down. The cross product then degenerates, so +X is used instead.
		if (rightValue.lengthSquared() < 1.0e-4)
			rightValue = new Vector(1, 0, 0);
		else
			rightValue.normalize();
		// up is right crossed with forward, perpendicular to both. For right (-1,0,0) and forward
		// (0,0,1), this gives (0,1,0).
		Vector upValue = rightValue.clone().crossProduct(directionValue).normalize();

		int radius = settings.serverRendererDistance();
		// floorDiv keeps negative coordinates in the right chunk. At block x 10 with radius 48,
		// the range is floorDiv(-38,16) = -3 through floorDiv(58,16) = 3, which is seven columns.
		int minChunkX = Math.floorDiv(eye.getBlockX() - radius, 16);
		int maxChunkX = Math.floorDiv(eye.getBlockX() + radius, 16);
		int minChunkZ = Math.floorDiv(eye.getBlockZ() - radius, 16);
		int maxChunkZ = Math.floorDiv(eye.getBlockZ() + radius, 16);
		Map<Long, ChunkSnapshot> chunks = new HashMap<>();
		// Only loaded chunks are copied. An unloaded chunk has no entry, and cast treats its
		// blocks as empty space. The snapshots carry no height map or biome data, which cast never
		// reads.
		for (int x = minChunkX; x <= maxChunkX; x++)
			for (int z = minChunkZ; z <= maxChunkZ; z++)
				if (world.isChunkLoaded(x, z))
					chunks.put(chunkKey(x, z), world.getChunkAt(x, z).getChunkSnapshot(false, false, false));

		List<EntitySnapshot> entities = new ArrayList<>();
		if (settings.serverRendererEntities()) {
			// A cube of half-size radius centred on the eye, matching the distance limits used
			// later.
			BoundingBox zone = BoundingBox.of(eye, radius, radius, radius);
			for (Entity entity : world.getNearbyEntities(zone)) {
				// The photographer, dropped items and experience orbs are never drawn.
				if (entity == player || entity.getType() == EntityType.ITEM
						|| entity.getType() == EntityType.EXPERIENCE_ORB)
					continue;
				BoundingBox box = entity.getBoundingBox();
				// A sheep takes its fleece colour by dye name; for example, RED resolves through
				// dyeColor's RED prefix.
				Color color = entity instanceof Sheep sheep ? dyeColor(sheep.getColor().name()) : entityColor(entity.getType());
				// The position stored is the bottom centre of the bounding box. Width and height
				// are floored at 0.25 so very small entities still get a visible sprite.
				entities.add(new EntitySnapshot(entity.getType(), (box.getMinX() + box.getMaxX()) * 0.5,
						box.getMinY(), (box.getMinZ() + box.getMaxZ()) * 0.5, Math.max(0.25, box.getWidthX()),
						Math.max(0.25, box.getHeight()), color.getRGB()));
			}
		}
		// Map.copyOf and List.copyOf make the Scene's collections unmodifiable.
		return new Scene(eye.getX(), eye.getY(), eye.getZ(), vec(directionValue), vec(rightValue), vec(upValue),
				world.getMinHeight(), world.getMaxHeight(), radius, world.getEnvironment(), world.getTime(),
				world.hasStorm(), Map.copyOf(chunks), List.copyOf(entities));
	}

	static Rendered render(Scene scene) {
		BufferedImage photograph = new BufferedImage(IMAGE_WIDTH, IMAGE_HEIGHT, BufferedImage.TYPE_INT_RGB);
		double[] depth = new double[IMAGE_WIDTH * IMAGE_HEIGHT];
		// The vertical half-angle is 35 degrees, about 0.700 as a tangent. The horizontal tangent
		// is scaled by 124/112 to about 0.775, so pixels stay square.
		double verticalTangent = Math.tan(Math.toRadians(35.0));
		double horizontalTangent = verticalTangent * IMAGE_WIDTH / IMAGE_HEIGHT;
		for (int y = 0; y < IMAGE_HEIGHT; y++) {
			// Maps each row centre onto [+tan, -tan] from top to bottom. Row 0 gives (1 - 1/112) *
			// 0.700, about +0.694.
			double sceneY = (1.0 - 2.0 * ((y + 0.5) / IMAGE_HEIGHT)) * verticalTangent;
			for (int x = 0; x < IMAGE_WIDTH; x++) {
				// Column 0 gives (1/124 - 1) * 0.775, about -0.769, at the far left.
				double sceneX = (2.0 * ((x + 0.5) / IMAGE_WIDTH) - 1.0) * horizontalTangent;
				// The ray is forward plus scaled right and up offsets, normalized so cast measures
				// distance in blocks.
				Vec ray = scene.forward().add(scene.right().multiply(sceneX)).add(scene.up().multiply(sceneY)).normalize();
				Hit hit = cast(scene, ray);
				int rgb;
				if (hit == null) {
					rgb = sky(scene, y).getRGB();
					// Infinite depth marks sky. The edge test treats a sky/terrain border as an
					// edge, and any sprite part is nearer than sky.
					depth[y * IMAGE_WIDTH + x] = Double.POSITIVE_INFINITY;
				} else {
					Color base = blockColor(hit.material());
					// Brightness combines face shade, light level and per-block variation. shade
					// then mixes in fog by distance.
					rgb = shade(base, hit.brightness() * hit.variation(), hit.distance(), scene.distance()).getRGB();
					depth[y * IMAGE_WIDTH + x] = hit.distance();
				}
				photograph.setRGB(x, y, rgb);
			}
		}

		// Edges are darkened before sprites are drawn, so sprites get no terrain outline.
		accentTerrainEdges(photograph, depth);

		drawEntities(scene, photograph, depth, horizontalTangent, verticalTangent);

		BufferedImage instax = new BufferedImage(MAP_SIZE, MAP_SIZE, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = instax.createGraphics();
		try {
			graphics.setColor(new Color(244, 238, 219));
			graphics.fillRect(0, 0, MAP_SIZE, MAP_SIZE);
			graphics.setColor(new Color(83, 77, 65));
			// The outline spans x 1..126 and y 1..114, one pixel outside the photo on every side.
			graphics.drawRect(1, 1, MAP_SIZE - 3, 113);
			graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
			graphics.drawImage(photograph, IMAGE_X, IMAGE_Y, IMAGE_WIDTH, IMAGE_HEIGHT, null);
			graphics.setColor(new Color(103, 95, 79));
			// A 20-pixel bar in row 121, columns 54..73, roughly centred in the bottom margin.
			graphics.fillRect(54, 121, 20, 1);
		} finally {
			graphics.dispose();
		}
		// Reads the whole card as row-major packed ints, with scanline MAP_SIZE.
		int[] argb = instax.getRGB(0, 0, MAP_SIZE, MAP_SIZE, null, 0, MAP_SIZE);
		// Rendered keeps the full-colour card beside the palette bytes.
		return new Rendered(instax, MapPaletteCodec.quantizeDithered(argb, MAP_SIZE, MAP_SIZE));
	}

	/**
	 * Each source pixel becomes a factor by factor block; factor 4 turns 128 by 128 into 512 by
	 * 512. A factor of zero or less makes the BufferedImage constructor throw
	 * IllegalArgumentException.
	 */
	static BufferedImage upscale(BufferedImage source, int factor) {
		int width = source.getWidth() * factor;
		int height = source.getHeight() * factor;
		BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = scaled.createGraphics();
		try {
			graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
			graphics.drawImage(source, 0, 0, width, height, null);
		} finally {
			graphics.dispose();
		}
		return scaled;
	}

	/**
	 * Grid traversal: it steps from block to block along the ray, always crossing the nearest
	 * boundary next. The eye's own block is never tested, because the first lookup happens after
	 * the first step. It returns null when nothing solid is found within scene.distance.
	 */
	private static Hit cast(Scene scene, Vec ray) {
		int x = floor(scene.x()), y = floor(scene.y()), z = floor(scene.z());
		int stepX = ray.x() < 0 ? -1 : 1, stepY = ray.y() < 0 ? -1 : 1, stepZ = ray.z() < 0 ? -1 : 1;
		// deltaX is the ray length needed to cross one whole block in X. An axis the ray does not
		// move along gets infinity, so it is never chosen.
		double deltaX = ray.x() == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / ray.x());
		double deltaY = ray.y() == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / ray.y());
		double deltaZ = ray.z() == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / ray.z());
		double nextX = boundary(scene.x(), x, stepX, ray.x());
		double nextY = boundary(scene.y(), y, stepY, ray.y());
		double nextZ = boundary(scene.z(), z, stepZ, ray.z());
		double distance = 0;
		double faceShade = 1;
		while (distance <= scene.distance()) {
			// The face crossed fixes the shade: X faces 0.82 and Z faces 0.72. Stepping down hits
			// a top face at full brightness, and stepping up hits an underside at 0.55. On ties
			// between X and another axis, Y or Z is stepped.
			if (nextX < nextY && nextX < nextZ) {
				x += stepX;
				distance = nextX;
				nextX += deltaX;
				faceShade = 0.82;
			} else if (nextY < nextZ) {
				y += stepY;
				distance = nextY;
				nextY += deltaY;
				faceShade = stepY < 0 ? 1.0 : 0.55;
			} else {
				z += stepZ;
				distance = nextZ;
				nextZ += deltaZ;
				faceShade = 0.72;
			}
			// Cells outside the world height count as empty, and the ray keeps going.
			if (y < scene.minY() || y >= scene.maxY())
				continue;
			ChunkSnapshot chunk = scene.chunks().get(chunkKey(Math.floorDiv(x, 16), Math.floorDiv(z, 16)));
			if (chunk == null)
				continue;
			// floorMod gives in-chunk coordinates for negatives too: x = -1 is chunk -1, local 15.
			Material type = chunk.getBlockType(Math.floorMod(x, 16), y, Math.floorMod(z, 16));
			if (type.isAir())
				continue;
			int sky = chunk.getBlockSkyLight(Math.floorMod(x, 16), y, Math.floorMod(z, 16));
			int emitted = chunk.getBlockEmittedLight(Math.floorMod(x, 16), y, Math.floorMod(z, 16));
			// The stronger of sky light and block light, each 0..15, maps onto 0.42..1.0, so unlit
			// blocks stay visible.
			double light = 0.42 + (Math.max(sky, emitted) / 15.0) * 0.58;
			return new Hit(type, Math.max(0.20, faceShade * light), distance, variation(x, y, z));
		}
		return null;
	}

	/**
	 * Projects each entity's foot point with the same tangents as the rays. Entities are not
	 * sorted; the shared depth buffer settles overlaps with terrain and with each other.
	 */
	private static void drawEntities(Scene scene, BufferedImage image, double[] depth, double tanH, double tanV) {
		for (EntitySnapshot entity : scene.entities()) {
			Vec relative = new Vec(entity.x() - scene.x(), entity.y() - scene.y(), entity.z() - scene.z());
			double depthValue = relative.dot(scene.forward());
			// depthValue is the distance along the view axis. Entities behind the camera, within
			// 0.25 of it, or beyond the render distance are skipped.
			if (depthValue <= 0.25 || depthValue > scene.distance())
				continue;
			double lateral = relative.dot(scene.right());
			double vertical = relative.dot(scene.up());
			// Example: 10 blocks ahead and 2 to the right, 2/(10*0.775) = 0.258, so column
			// (1.258)*62, about 78.
			int centerX = (int) Math.round((lateral / (depthValue * tanH) + 1.0) * IMAGE_WIDTH * 0.5);
			// Feet 1.62 below the eye at depth 10 give 1 + 1.62/7.0 = 1.231, times 56, so footY is
			// 69.
			int footY = (int) Math.round((1.0 - vertical / (depthValue * tanV)) * IMAGE_HEIGHT * 0.5);
			int width = Math.max(1, (int) Math.round((entity.width() / (depthValue * tanH)) * IMAGE_WIDTH * 0.5));
			int height = Math.max(2, (int) Math.round((entity.height() / (depthValue * tanV)) * IMAGE_HEIGHT * 0.5));
			// The box is laid out whole; spriteRect clips each part to the image.
			int left = centerX - width / 2;
			int right = centerX + width / 2;
			int top = footY - height;
			int bottom = footY;
			drawSprite(image, depth, entity, left, top, right, bottom, depthValue);
		}
	}

	/**
	 * Builds a sprite from layered rectangles placed by fractions of the box. Each later detail
	 * part gets a slightly smaller depth, so it passes the strict depth test over the parts
	 * beneath it, while terrain nearer than the entity still hides all of it.
	 */
	private static void drawSprite(BufferedImage image, double[] depth, EntitySnapshot entity, int left, int top,
			int right, int bottom, double cameraDepth) {
		String type = entity.type().name();
		Color main = new Color(entity.primaryRgb());
		// dark is 58% of the way to black, shade 28% to black and light 22% to white. mix shows a
		// worked example.
		Color dark = mix(main, Color.BLACK, 0.58), shade = mix(main, Color.BLACK, 0.28);
		Color light = mix(main, Color.WHITE, 0.22);
		// Matching is by substring of the type name, and the quadruped test comes first.
		// SKELETON_HORSE is therefore drawn as a quadruped, and every type not caught by a branch
		// is drawn as a humanoid.
		if (isQuadruped(type)) {
			spriteRect(image, depth, left, top, right, bottom, 0.13, 0.56, 0.29, 1.00, dark, cameraDepth);
			spriteRect(image, depth, left, top, right, bottom, 0.17, 0.58, 0.26, 1.00, shade, cameraDepth - .01);
			spriteRect(image, depth, left, top, right, bottom, 0.55, 0.56, 0.72, 1.00, dark, cameraDepth);
			spriteRect(image, depth, left, top, right, bottom, 0.59, 0.58, 0.68, 1.00, shade, cameraDepth - .01);
			spriteRect(image, depth, left, top, right, bottom, 0.03, 0.16, 0.78, 0.69, dark, cameraDepth - .02);
			spriteRect(image, depth, left, top, right, bottom, 0.07, 0.20, 0.74, 0.63, light, cameraDepth - .03);
			spriteRect(image, depth, left, top, right, bottom, 0.67, 0.08, 0.98, 0.58, dark, cameraDepth - .04);
			Color accent = type.contains("SHEEP") ? new Color(157, 153, 143) : shade;
			spriteRect(image, depth, left, top, right, bottom, 0.71, 0.13, 0.94, 0.53, accent, cameraDepth - .05);
			spriteRect(image, depth, left, top, right, bottom, 0.88, 0.32, 1.00, 0.53, mix(accent, Color.BLACK, .20), cameraDepth - .06);
			spriteRect(image, depth, left, top, right, bottom, 0.77, 0.23, 0.83, 0.30, Color.BLACK, cameraDepth - .07);
		} else if (type.contains("SPIDER")) {
			// Four leg bars per side, starting at v 0.28, 0.41, 0.54 and 0.67.
			for (int leg = 0; leg < 4; leg++) {
				double y = 0.28 + leg * 0.13;
				spriteRect(image, depth, left, top, right, bottom, 0, y, 0.32, y + 0.07, dark, cameraDepth);
				spriteRect(image, depth, left, top, right, bottom, 0.68, y, 1, y + 0.07, dark, cameraDepth);
			}
			spriteRect(image, depth, left, top, right, bottom, 0.18, 0.22, 0.72, 0.72, dark, cameraDepth - .02);
			spriteRect(image, depth, left, top, right, bottom, 0.25, 0.28, 0.66, 0.66, main, cameraDepth - .03);
			spriteRect(image, depth, left, top, right, bottom, 0.61, 0.31, 0.91, 0.63, shade, cameraDepth - .04);
		} else if (type.contains("CREEPER")) {
			spriteRect(image, depth, left, top, right, bottom, .18, 0, .82, .34, dark, cameraDepth);
			spriteRect(image, depth, left, top, right, bottom, .23, .04, .77, .30, light, cameraDepth - .01);
			spriteRect(image, depth, left, top, right, bottom, .29, .31, .71, .77, main, cameraDepth - .01);
			spriteRect(image, depth, left, top, right, bottom, .20, .73, .43, 1, shade, cameraDepth);
			spriteRect(image, depth, left, top, right, bottom, .57, .73, .80, 1, shade, cameraDepth);
			spriteRect(image, depth, left, top, right, bottom, .31, .10, .42, .19, Color.BLACK, cameraDepth - .03);
			spriteRect(image, depth, left, top, right, bottom, .58, .10, .69, .19, Color.BLACK, cameraDepth - .03);
		} else {
			// Face colour for humanoids: pale for skeletons, green for zombies, and a skin tone
			// otherwise.
			Color skin = type.contains("SKELETON") ? new Color(196, 196, 187) : type.contains("ZOMBIE") ? new Color(91, 139, 91) : new Color(185, 132, 96);
			spriteRect(image, depth, left, top, right, bottom, .28, 0, .72, .24, dark, cameraDepth);
			spriteRect(image, depth, left, top, right, bottom, .33, .03, .67, .21, skin, cameraDepth - .01);
			spriteRect(image, depth, left, top, right, bottom, .22, .22, .78, .66, dark, cameraDepth);
			spriteRect(image, depth, left, top, right, bottom, .27, .25, .73, .63, main, cameraDepth - .01);
			spriteRect(image, depth, left, top, right, bottom, .05, .25, .24, .72, shade, cameraDepth);
			spriteRect(image, depth, left, top, right, bottom, .76, .25, .95, .72, shade, cameraDepth);
			spriteRect(image, depth, left, top, right, bottom, .25, .63, .48, 1, dark, cameraDepth);
			spriteRect(image, depth, left, top, right, bottom, .52, .63, .75, 1, dark, cameraDepth);
			spriteRect(image, depth, left, top, right, bottom, .34, .10, .40, .15, Color.BLACK, cameraDepth - .03);
			spriteRect(image, depth, left, top, right, bottom, .60, .10, .66, .15, Color.BLACK, cameraDepth - .03);
		}
	}

	private static void spriteRect(BufferedImage image, double[] depth, int left, int top, int right, int bottom,
			double u1, double v1, double u2, double v2, Color color, double cameraDepth) {
		int width = Math.max(1, right - left + 1);
		int height = Math.max(1, bottom - top + 1);
		// u and v are fractions of the sprite box. With width 10 and u from .28 to .72, columns
		// left+2 through left+7 are filled. Parts are clipped to the image, so if a part lies
		// wholly off-screen, x1 > x2 or y1 > y2, and nothing is drawn.
		int x1 = Math.max(0, left + (int) Math.floor(u1 * width));
		int x2 = Math.min(IMAGE_WIDTH - 1, left + (int) Math.ceil(u2 * width) - 1);
		int y1 = Math.max(0, top + (int) Math.floor(v1 * height));
		int y2 = Math.min(IMAGE_HEIGHT - 1, top + (int) Math.ceil(v2 * height) - 1);
		for (int y = y1; y <= y2; y++)
			for (int x = x1; x <= x2; x++) {
				int index = y * IMAGE_WIDTH + x;
				// Strictly nearer only: a part at the same depth as an earlier one does not
				// overwrite it.
				if (cameraDepth < depth[index]) {
					image.setRGB(x, y, color.getRGB());
					depth[index] = cameraDepth;
				}
			}
	}

	/**
	 * Substring tests on the type name. PIGLIN is excluded from the PIG match, so piglin types
	 * reach the humanoid branch instead.
	 */
	private static boolean isQuadruped(String type) {
		return type.contains("SHEEP") || type.contains("COW") || (type.contains("PIG") && !type.contains("PIGLIN"))
				|| type.contains("HORSE")
				|| type.contains("DONKEY") || type.contains("MULE") || type.contains("WOLF") || type.contains("CAT")
				|| type.contains("FOX") || type.contains("GOAT") || type.contains("LLAMA") || type.contains("CAMEL")
				|| type.contains("RABBIT") || type.contains("POLAR_BEAR") || type.contains("PANDA");
	}

	/**
	 * The last row and column are never darkened, since they have no right or lower neighbour.
	 * Colours are taken from a copy made before the loop.
	 */
	private static void accentTerrainEdges(BufferedImage image, double[] depth) {
		int[] original = image.getRGB(0, 0, IMAGE_WIDTH, IMAGE_HEIGHT, null, 0, IMAGE_WIDTH);
		for (int y = 0; y < IMAGE_HEIGHT - 1; y++)
			for (int x = 0; x < IMAGE_WIDTH - 1; x++) {
				int index = y * IMAGE_WIDTH + x;
				double current = depth[index], right = depth[index + 1], down = depth[index + IMAGE_WIDTH];
				// A pixel is dimmed to 72% when its depth breaks sharply against the pixel to its
				// right or below.
				if (edge(current, right) || edge(current, down)) {
					Color base = new Color(original[index]);
					image.setRGB(x, y, new Color((int) (base.getRed() * .72), (int) (base.getGreen() * .72),
							(int) (base.getBlue() * .72)).getRGB());
				}
			}
	}

	/**
	 * A sky/terrain pair is always an edge, and two sky pixels never are. Two terrain pixels form
	 * an edge when their depths differ by more than 1.15 blocks.
	 */
	private static boolean edge(double a, double b) {
		if (Double.isInfinite(a) != Double.isInfinite(b))
			return true;
		return !Double.isInfinite(a) && Math.abs(a - b) > 1.15;
	}

	private static double variation(int x, int y, int z) {
		// Multiplication binds tighter than XOR, so each coordinate is scaled before mixing.
		int mixed = x * 73856093 ^ y * 19349663 ^ z * 83492791;
		// Bits 4 to 7 give 0..15, so the factor lies in 0.92..1.07. For block (1,0,0), mixed is
		// 73856093; shifting and masking gives 5, so the factor is 0.97.
		return 0.92 + ((mixed >>> 4) & 15) / 100.0;
	}
	/**
	 * Linear blend: amount 0 returns a, 1 returns b. (200,100,0) with 0.58 toward black gives
	 * (84,42,0).
	 */
	private static Color mix(Color a, Color b, double amount) {
		double inverse = 1.0 - amount;
		return new Color(clamp((int) Math.round(a.getRed() * inverse + b.getRed() * amount)),
				clamp((int) Math.round(a.getGreen() * inverse + b.getGreen() * amount)),
				clamp((int) Math.round(a.getBlue() * inverse + b.getBlue() * amount)));
	}

	/**
	 * The first matching substring wins, so order matters. SANDSTONE hits SAND before STONE.
	 * DEEPSLATE_REDSTONE_ORE is caught by DEEPSLATE, while REDSTONE_ORE skips the stone row and
	 * lands on the red row.
	 */
	private static Color blockColor(Material material) {
		String name = material.name();
		if (name.contains("WATER")) return new Color(48, 92, 181);
		if (name.contains("LAVA") || name.contains("MAGMA")) return new Color(225, 87, 18);
		if (name.contains("GRASS") || name.contains("MOSS")) return new Color(91, 139, 56);
		if (name.contains("LEAVES") || name.contains("VINE")) return new Color(55, 112, 48);
		if (name.contains("LOG") || name.contains("WOOD") || name.contains("PLANK")) return new Color(135, 102, 63);
		if (name.contains("SAND") || name.contains("END_STONE")) return new Color(218, 205, 145);
		if (name.contains("SNOW") || name.contains("QUARTZ")) return new Color(234, 235, 232);
		if (name.contains("ICE")) return new Color(142, 181, 232);
		if (name.contains("DIRT") || name.contains("MUD") || name.contains("SOUL")) return new Color(113, 79, 55);
		if (name.contains("DEEPSLATE") || name.contains("BLACKSTONE")) return new Color(62, 62, 68);
		if (!name.contains("REDSTONE") && (name.contains("STONE") || name.contains("COBBLE") || name.contains("ORE")))
			return new Color(122, 122, 122);
		if (name.contains("BRICK") || name.contains("NETHERRACK")) return new Color(139, 65, 59);
		if (name.contains("GOLD") || name.contains("HONEY")) return new Color(232, 191, 46);
		if (name.contains("COPPER")) return new Color(183, 105, 73);
		if (name.contains("REDSTONE") || name.contains("RED_")) return new Color(176, 48, 43);
		if (name.contains("GLASS")) return new Color(172, 200, 208);
		if (name.contains("WOOL") || name.contains("CONCRETE") || name.contains("TERRACOTTA")) return dyeColor(name);
		if (name.contains("FLOWER") || name.contains("TULIP") || name.contains("DANDELION")) return new Color(218, 101, 88);
		return new Color(145, 137, 125);
	}

	/**
	 * Prefix match on a dye or block name; an unknown prefix falls back to the same grey-brown as
	 * blockColor.
	 */
	private static Color dyeColor(String name) {
		if (name.startsWith("WHITE")) return new Color(220, 223, 219);
		if (name.startsWith("BLACK")) return new Color(38, 40, 43);
		if (name.startsWith("BLUE")) return new Color(53, 70, 154);
		if (name.startsWith("LIGHT_BLUE")) return new Color(83, 153, 207);
		if (name.startsWith("GREEN")) return new Color(74, 111, 40);
		if (name.startsWith("LIME")) return new Color(112, 185, 25);
		if (name.startsWith("RED")) return new Color(161, 47, 39);
		if (name.startsWith("YELLOW")) return new Color(226, 181, 29);
		if (name.startsWith("ORANGE")) return new Color(225, 111, 24);
		if (name.startsWith("PURPLE") || name.startsWith("MAGENTA")) return new Color(139, 67, 166);
		if (name.startsWith("PINK")) return new Color(217, 129, 153);
		if (name.startsWith("CYAN")) return new Color(36, 133, 145);
		if (name.startsWith("BROWN")) return new Color(112, 72, 42);
		if (name.startsWith("GRAY")) return new Color(83, 87, 87);
		return new Color(145, 137, 125);
	}

	/**
	 * Players are matched by type first, then the first matching name substring wins.
	 */
	private static Color entityColor(EntityType type) {
		String name = type.name().toUpperCase(Locale.ROOT);
		if (type == EntityType.PLAYER) return new Color(65, 139, 201);
		if (name.contains("CREEPER")) return new Color(81, 161, 65);
		if (name.contains("ZOMBIE")) return new Color(74, 128, 71);
		if (name.contains("SKELETON")) return new Color(185, 185, 177);
		if (name.contains("PIG")) return new Color(222, 151, 151);
		if (name.contains("COW")) return new Color(92, 65, 48);
		if (name.contains("SHEEP")) return new Color(221, 218, 207);
		if (name.contains("VILLAGER")) return new Color(168, 117, 88);
		return new Color(151, 102, 77);
	}

	private static Color shade(Color base, double brightness, double distance, double maxDistance) {
		// Fog rises linearly to 0.42 at maxDistance and is capped at 0.52. At 24 of 48 blocks, fog
		// is 0.21, so a red of 100 at brightness 1 becomes 100*0.79 + 169*0.21, about 114.
		double fog = Math.min(0.52, distance / maxDistance * 0.42);
		int r = clamp((int) Math.round(base.getRed() * brightness * (1 - fog) + 169 * fog));
		int g = clamp((int) Math.round(base.getGreen() * brightness * (1 - fog) + 190 * fog));
		int b = clamp((int) Math.round(base.getBlue() * brightness * (1 - fog) + 202 * fog));
		return new Color(r, g, b);
	}
	/**
	 * Nether and End get fixed colours. In the overworld, night is time strictly between 13000 and
	 * 23000, and storm only matters by day. Rows lighten downward: a clear day goes from
	 * (104,158,214) at row 0 to (126,176,227) at row 111.
	 */
	private static Color sky(Scene scene, int y) {
		if (scene.environment() == World.Environment.NETHER) return new Color(70, 28, 25);
		if (scene.environment() == World.Environment.THE_END) return new Color(43, 35, 60);
		boolean night = scene.time() > 13_000 && scene.time() < 23_000;
		if (night) return new Color(22 + y / 10, 29 + y / 10, 55 + y / 8);
		if (scene.storm()) return new Color(105 + y / 8, 116 + y / 8, 126 + y / 8);
		return new Color(104 + y / 5, 158 + y / 6, 214 + y / 8);
	}

	/**
	 * Ray length to the first block face in the step direction. From 10.3 in block 10 with
	 * direction 0.5, this is (11 - 10.3)/0.5 = 1.4; with direction -0.5, it is (10 - 10.3)/-0.5 =
	 * 0.6.
	 */
	private static double boundary(double position, int block, int step, double direction) {
		if (direction == 0) return Double.POSITIVE_INFINITY;
		double plane = step > 0 ? block + 1.0 : block;
		return (plane - position) / direction;
	}

	/**
	 * Math.floor sends -0.5 to -1, where an int cast would give 0.
	 */
	private static int floor(double value) { return (int) Math.floor(value); }
	private static int clamp(int value) { return Math.max(0, Math.min(255, value)); }

	private static long chunkKey(int x, int z) {
		// x fills the high 32 bits and z the low. Masking z stops a negative z from sign-extending
		// over x, so (1,-1) gives 0x1FFFFFFFF.
		return ((long) x << 32) ^ (z & 0xffffffffL);
	}
	private static Vec vec(Vector vector) { return new Vec(vector.getX(), vector.getY(), vector.getZ()); }

	/**
	 * distance is the render radius in blocks. It bounds the chunks copied, the ray length and the
	 * entity range, and scales the fog. minY is inclusive and maxY exclusive in cast.
	 */
	record Scene(double x, double y, double z, Vec forward, Vec right, Vec up, int minY, int maxY, int distance,
			World.Environment environment, long time, boolean storm, Map<Long, ChunkSnapshot> chunks,
			List<EntitySnapshot> entities) {}
	/**
	 * y is the bottom of the bounding box; primaryRgb is a packed RGB int.
	 */
	record EntitySnapshot(EntityType type, double x, double y, double z, double width, double height, int primaryRgb) {}
	record Vec(double x, double y, double z) {
		Vec add(Vec other) { return new Vec(x + other.x, y + other.y, z + other.z); }
		Vec multiply(double value) { return new Vec(x * value, y * value, z * value); }
		double dot(Vec other) { return x * other.x + y * other.y + z * other.z; }
		/**
		 * A zero vector is returned unchanged rather than divided by zero.
		 */
		Vec normalize() { double length = Math.sqrt(x * x + y * y + z * z); return length == 0 ? this : multiply(1.0 / length); }
	}
	/**
	 * brightness already includes face shade and light level, but not variation.
	 */
	private record Hit(Material material, double brightness, double distance, double variation) {}
	/**
	 * The byte array is cloned on construction and on each read, so every caller gets its own
	 * copy.
	 */
	record Rendered(BufferedImage image, byte[] mapPixels) {
		Rendered { mapPixels = mapPixels.clone(); }
		@Override public byte[] mapPixels() { return mapPixels.clone(); }
	}
}

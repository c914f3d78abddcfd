/*
 * Keeps cameras, the film rolls loaded into them, the photos taken on those rolls, printed map
 * tiles and enlarged renders in one SQLite database. Each operation opens its own JDBC connection
 * through connect(), and every method is synchronized on the store, so calls on one instance run
 * one at a time. Camera and roll changes use optimistic concurrency: callers pass the revision
 * they last saw, updates match on id and revision and add one to it, and a mismatch either returns
 * a failure result or throws and rolls back. A camera and a roll start at revision 1, attach links
 * a loose roll to a camera, reserveShot uses one exposure and reserves a photo row that
 * finishPhoto fills in later, and album lists the finished photos of the loaded rolls. Prints are
 * keyed by map id and renders by photo and grid size, and consumeOriginal removes a single-map
 * print and drops that photo's renders once no such prints remain.
 */
package dev.velvevia.minemories.paper;

import dev.velvevia.minemories.common.MapPaletteCodec;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/** Persistent SQLite store for cameras, rolls, photos and Instax prints. */
final class CameraStore implements AutoCloseable {
    /**
     * State written for every new camera and roll; a roll must be in this state to be attached,
     * shot from, detached or counted in remainingExposures.
     */
    static final String ACTIVE = "ACTIVE";
    /**
     * Camera state set whenever damage reaches maxDamage; reserveShot refuses a camera in this
     * state or at full damage.
     */
    static final String WORN = "WORN";

    /**
     * No connection is kept open; every operation opens a fresh one from this URL and closes it
     * when done.
     */
    private final String jdbcUrl;

    /**
     * Creates the data folder if needed and throws IllegalStateException if that fails, then
     * points at cameras.db inside it and builds the schema, so a constructed store always has its
     * tables. Checking exists first keeps an existing folder, for which mkdirs returns false, from
     * being taken as a failure.
     */
    CameraStore(File dataFolder) {
        if (!dataFolder.exists() && !dataFolder.mkdirs()) {
            throw new IllegalStateException("No se pudo crear la carpeta de Minemories");
        }
        this.jdbcUrl = "jdbc:sqlite:" + new File(dataFolder, "cameras.db").getAbsolutePath();
        initialize();
    }

    /**
     * Runs once from the constructor. Every statement is idempotent, so opening an existing
     * database leaves its data in place apart from the cleanup at the end.
     */
    private void initialize() {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            // WAL journaling lets readers keep reading while another connection commits; SQLite
            // stores this mode in the database file.
            statement.execute("PRAGMA journal_mode=WAL");
            // The revision column backs the optimistic checks, and damage compared with max_damage
            // decides whether the camera is worn.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS cameras (
                      id TEXT PRIMARY KEY,
                      revision INTEGER NOT NULL,
                      state TEXT NOT NULL,
                      damage INTEGER NOT NULL,
                      shutter_count INTEGER NOT NULL,
                      max_damage INTEGER NOT NULL,
                      created_at INTEGER NOT NULL,
                      updated_at INTEGER NOT NULL
                    )
                    """);
            // camera_id and position are both NULL while a roll is loose; position orders the
            // rolls inside one camera.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS rolls (
                      id TEXT PRIMARY KEY,
                      revision INTEGER NOT NULL,
                      state TEXT NOT NULL,
                      exposures INTEGER NOT NULL,
                      capacity INTEGER NOT NULL,
                      camera_id TEXT,
                      position INTEGER,
                      created_at INTEGER NOT NULL,
                      updated_at INTEGER NOT NULL
                    )
                    """);
            // Serves the per-camera lookups ordered by position in attach, detach,
            // firstAvailableRoll, album and remainingExposures.
            statement.execute("CREATE INDEX IF NOT EXISTS rolls_camera ON rolls(camera_id, position)");

            // UNIQUE(roll_id, slot) allows one photo per exposure slot of a roll; image stays NULL
            // from reserveShot until finishPhoto.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS photos (
                      id TEXT PRIMARY KEY,
                      roll_id TEXT NOT NULL,
                      slot INTEGER NOT NULL,
                      player_uuid TEXT NOT NULL,
                      player_name TEXT NOT NULL,
                      created_at INTEGER NOT NULL,
                      caption TEXT NOT NULL DEFAULT '',
                      image BLOB,
                      UNIQUE(roll_id, slot)
                    )
                    """);
            statement.execute("CREATE INDEX IF NOT EXISTS photos_roll ON photos(roll_id, slot)");
            // grid_size 1 marks a single-map original; for larger grids, tile_x and tile_y locate
            // this map within a grid_size by grid_size picture.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS prints (
                      map_id INTEGER PRIMARY KEY,
                      photo_id TEXT NOT NULL,
                      pixels BLOB NOT NULL,
                      grid_size INTEGER NOT NULL DEFAULT 1,
                      tile_x INTEGER NOT NULL DEFAULT 0,
                      tile_y INTEGER NOT NULL DEFAULT 0,
                      created_at INTEGER NOT NULL
                    )
                    """);
            // CREATE TABLE IF NOT EXISTS leaves an existing prints table as it is, so these calls
            // add whichever of the three columns it lacks; on a new table they find each column
            // and return.
            ensureColumn(connection, "prints", "grid_size", "INTEGER NOT NULL DEFAULT 1");
            ensureColumn(connection, "prints", "tile_x", "INTEGER NOT NULL DEFAULT 0");
            ensureColumn(connection, "prints", "tile_y", "INTEGER NOT NULL DEFAULT 0");
            // Holds one enlarged pixel buffer per photo and grid size; the composite key makes
            // saveRender's upsert replace an earlier render of the same size.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS photo_renders (
                      photo_id TEXT NOT NULL,
                      grid_size INTEGER NOT NULL,
                      pixels BLOB NOT NULL,
                      created_at INTEGER NOT NULL,
                      PRIMARY KEY(photo_id, grid_size)
                    )
                    """);
            // Removes any roll that is still loaded in a camera with no exposures left.
            // reserveShot already deletes a roll when it is used up, so this only finds rows left
            // in that state.
            statement.executeUpdate("DELETE FROM rolls WHERE camera_id IS NOT NULL AND exposures>=capacity");
        } catch (SQLException exception) {
            // The cause is kept as the exception's cause, and its message is appended to the text.
            throw failure("No se pudo abrir cameras.db", exception);
        }
    }

    /**
     * Inserts a camera at revision 1, ACTIVE, with zero damage and zero shutter count. The
     * returned record is built from those same values rather than read back.
     */
    synchronized CameraRecord createCamera(int maxDamage) {
        UUID id = UUID.randomUUID();
        long now = System.currentTimeMillis();
        try (Connection connection = connect();
                PreparedStatement statement = connection.prepareStatement("""
                        INSERT INTO cameras(id,revision,state,damage,shutter_count,max_damage,created_at,updated_at)
                        VALUES(?,1,?,0,0,?,?,?)
                        """)) {
            statement.setString(1, id.toString());
            statement.setString(2, ACTIVE);
            statement.setInt(3, maxDamage);
            statement.setLong(4, now);
            statement.setLong(5, now);
            statement.executeUpdate();
            return new CameraRecord(id, 1, ACTIVE, 0, 0, maxDamage);
        } catch (SQLException exception) {
            throw failure("No se pudo crear la cámara", exception);
        }
    }

    /**
     * Inserts a loose roll at revision 1 with no exposures used and no camera or position.
     */
    synchronized RollRecord createRoll(int capacity) {
        UUID id = UUID.randomUUID();
        long now = System.currentTimeMillis();
        try (Connection connection = connect();
                PreparedStatement statement = connection.prepareStatement("""
                        INSERT INTO rolls(id,revision,state,exposures,capacity,camera_id,position,created_at,updated_at)
                        VALUES(?,1,?,0,?,NULL,NULL,?,?)
                        """)) {
            statement.setString(1, id.toString());
            statement.setString(2, ACTIVE);
            statement.setInt(3, capacity);
            statement.setLong(4, now);
            statement.setLong(5, now);
            statement.executeUpdate();
            return new RollRecord(id, 1, ACTIVE, 0, capacity, null, null);
        } catch (SQLException exception) {
            throw failure("No se pudo crear el rollo", exception);
        }
    }

    /**
     * Empty when no camera row has this id.
     */
    synchronized Optional<CameraRecord> camera(UUID id) {
        try (Connection connection = connect()) {
            return Optional.ofNullable(readCamera(connection, id));
        } catch (SQLException exception) {
            throw failure("No se pudo consultar la cámara", exception);
        }
    }

    /**
     * Empty when no roll row has this id.
     */
    synchronized Optional<RollRecord> roll(UUID id) {
        try (Connection connection = connect()) {
            return Optional.ofNullable(readRoll(connection, id));
        } catch (SQLException exception) {
            throw failure("No se pudo consultar el rollo", exception);
        }
    }

    /**
     * Loads a loose roll into a camera in one transaction. Expected refusals (a missing row, a
     * stale revision, a roll that is already loaded or used up, a full camera) roll back and
     * return a failure Attachment with a message. An SQL error, or a revision that changes between
     * the read and the update, rolls back and surfaces as IllegalStateException.
     */
    synchronized Attachment attach(UUID cameraId, long cameraRevision, UUID rollId, long rollRevision, int maximumRolls) {
        try (Connection connection = connect()) {
            // With auto-commit off, the reads and both updates commit or roll back as one unit.
            connection.setAutoCommit(false);
            try {
                CameraRecord camera = readCamera(connection, cameraId);
                RollRecord roll = readRoll(connection, rollId);
                if (camera == null || roll == null) {
                    return rollback(connection, Attachment.failure("El objeto ya no existe."));
                }
                if (camera.revision() != cameraRevision || roll.revision() != rollRevision) {
                    return rollback(connection, Attachment.failure("Se detectó una copia desactualizada."));
                }
                // A loaded roll has a non-null cameraId, so this also rejects a roll already in
                // this same camera.
                if (!ACTIVE.equals(roll.state()) || roll.cameraId() != null) {
                    return rollback(connection, Attachment.failure("Ese rollo ya está cargado en otra cámara."));
                }
                if (roll.exposures() >= roll.capacity()) {
                    return rollback(connection, Attachment.failure("Ese rollo ya está agotado."));
                }

                int count;
                int position;
                // The new position is one past the highest in use, or 0 for an empty camera:
                // positions 0 and 1 give count 2 and position 2. Gaps left by detach don't matter,
                // because MAX+1 is still a new highest position.
                try (PreparedStatement statement = connection.prepareStatement(
                        "SELECT COUNT(*), COALESCE(MAX(position),-1)+1 FROM rolls WHERE camera_id=?")) {
                    statement.setString(1, cameraId.toString());
                    try (ResultSet result = statement.executeQuery()) {
                        // An aggregate without GROUP BY always returns exactly one row, so next()
                        // is always true here.
                        result.next();
                        count = result.getInt(1);
                        position = result.getInt(2);
                    }
                }
                // For example, with maximumRolls 2 a camera that already holds two rolls is
                // refused, whatever their positions.
                if (count >= maximumRolls) {
                    return rollback(connection, Attachment.failure("La cámara ya tiene " + maximumRolls + " rollos."));
                }

                long now = System.currentTimeMillis();
                // The camera row's data doesn't change, but its revision goes up, so any copy
                // holding the old camera revision becomes stale once a roll is loaded.
                update(connection, "UPDATE cameras SET revision=revision+1,updated_at=? WHERE id=? AND revision=?",
                        now, cameraId.toString(), cameraRevision);
                try (PreparedStatement statement = connection.prepareStatement("""
                        UPDATE rolls SET revision=revision+1,camera_id=?,position=?,updated_at=?
                        WHERE id=? AND revision=?
                        """)) {
                    statement.setString(1, cameraId.toString());
                    statement.setInt(2, position);
                    statement.setLong(3, now);
                    statement.setString(4, rollId.toString());
                    statement.setLong(5, rollRevision);
                    // Exactly one row must change; zero means the revision moved since the read,
                    // and requireOne's SQLException sends the flow to the rollback below.
                    requireOne(statement.executeUpdate());
                }
                connection.commit();
                // Both rows are read back after the commit so the result carries the new
                // revisions, each one higher than before.
                return Attachment.success(readCamera(connection, cameraId), readRoll(connection, rollId));
            } catch (SQLException | RuntimeException exception) {
                rollbackQuietly(connection);
                throw exception;
            }
        } catch (SQLException exception) {
            throw failure("No se pudo cargar el rollo", exception);
        }
    }

    /**
     * Unloads one roll from a camera in a transaction. Only ACTIVE rolls with exposures left are
     * candidates, and the one with the highest position, the most recently loaded, is chosen.
     * Refusals roll back and return a failure Attachment. A revision race or SQL error rolls back
     * and throws.
     */
    synchronized Attachment detach(UUID cameraId, long cameraRevision) {
        try (Connection connection = connect()) {
            connection.setAutoCommit(false);
            try {
                CameraRecord camera = readCamera(connection, cameraId);
                if (camera == null) {
                    return rollback(connection, Attachment.failure("La cámara ya no existe."));
                }
                if (camera.revision() != cameraRevision) {
                    return rollback(connection, Attachment.failure("Se detectó una copia desactualizada."));
                }
                RollRecord selected = null;
                try (PreparedStatement statement = connection.prepareStatement("""
                        SELECT * FROM rolls WHERE camera_id=? AND state=? AND exposures<capacity
                        ORDER BY position DESC LIMIT 1
                        """)) {
                    statement.setString(1, cameraId.toString());
                    statement.setString(2, ACTIVE);
                    try (ResultSet result = statement.executeQuery()) {
                        if (result.next()) {
                            selected = mapRoll(result);
                        }
                    }
                }
                // A camera whose rolls are all used up, or that holds none, has nothing to unload.
                if (selected == null) {
                    return rollback(connection, Attachment.failure("La cámara no contiene rollos con exposiciones disponibles."));
                }
                long now = System.currentTimeMillis();
                // As in attach, the camera revision goes up so older copies of the camera become
                // stale.
                update(connection, "UPDATE cameras SET revision=revision+1,updated_at=? WHERE id=? AND revision=?",
                        now, cameraId.toString(), cameraRevision);
                // Clearing camera_id and position makes the roll loose again, so attach accepts it
                // and destroyRoll may delete it.
                try (PreparedStatement statement = connection.prepareStatement("""
                        UPDATE rolls SET revision=revision+1,camera_id=NULL,position=NULL,updated_at=?
                        WHERE id=? AND revision=?
                        """)) {
                    statement.setLong(1, now);
                    statement.setString(2, selected.id().toString());
                    statement.setLong(3, selected.revision());
                    requireOne(statement.executeUpdate());
                }
                connection.commit();
                return Attachment.success(readCamera(connection, cameraId), readRoll(connection, selected.id()));
            } catch (SQLException | RuntimeException exception) {
                rollbackQuietly(connection);
                throw exception;
            }
        } catch (SQLException exception) {
            throw failure("No se pudo extraer el rollo", exception);
        }
    }

    /**
     * Takes one shot in a single transaction. It validates the camera, picks the loaded roll with
     * the lowest position that has exposures left, updates the camera's damage, state and shutter
     * count, uses one exposure, reserves a photo row for that slot, and deletes the roll if that
     * was its last exposure. Refusals roll back and return a failure ShotResult with a matching
     * status; a race or SQL error rolls back and throws.
     */
    synchronized ShotResult reserveShot(UUID cameraId, long expectedRevision, boolean consumeDurability,
            UUID playerId, String playerName) {
        try (Connection connection = connect()) {
            connection.setAutoCommit(false);
            try {
                CameraRecord camera = readCamera(connection, cameraId);
                if (camera == null) {
                    return rollback(connection, ShotResult.failure(ShotStatus.UNKNOWN, "La cámara ya no existe."));
                }
                if (camera.revision() != expectedRevision) {
                    // A stale camera revision is reported as DUPLICATE, the status for a copy of
                    // the camera whose shot was already recorded.
                    return rollback(connection, ShotResult.failure(ShotStatus.DUPLICATE, "Esta copia de la cámara está desactualizada."));
                }
                // Either a full damage count or a WORN state counts as broken, so a camera whose
                // state and damage disagree is still refused.
                if (camera.damage() >= camera.maxDamage() || WORN.equals(camera.state())) {
                    return rollback(connection, ShotResult.failure(ShotStatus.WORN, "La cámara está rota."));
                }
                // Picks the roll at the lowest position, the opposite end from the one detach
                // takes.
                RollRecord roll = firstAvailableRoll(connection, cameraId);
                if (roll == null) {
                    return rollback(connection, ShotResult.failure(ShotStatus.NO_FILM, "La cámara no tiene un rollo con exposiciones disponibles."));
                }
                // Damage never exceeds maxDamage, and without consumeDurability it stays as it is.
                // With maxDamage 100 and damage 99, a consuming shot gives 100 and state WORN, so
                // the next call is refused.
                int damage = Math.min(camera.maxDamage(), camera.damage() + (consumeDurability ? 1 : 0));
                String state = damage >= camera.maxDamage() ? WORN : ACTIVE;
                long now = System.currentTimeMillis();
                UUID photoId = UUID.randomUUID();
                // Slots count from 1: a fresh roll's first shot gets slot 1. With capacity 8 and 7
                // exposures used, usedExposures is 8 and the roll counts as consumed.
                int usedExposures = roll.exposures() + 1;
                boolean rollConsumed = usedExposures >= roll.capacity();

                // shutter_count goes up on every successful shot, including shots that don't
                // consume durability.
                try (PreparedStatement statement = connection.prepareStatement("""
                        UPDATE cameras SET revision=revision+1,state=?,damage=?,shutter_count=shutter_count+1,updated_at=?
                        WHERE id=? AND revision=?
                        """)) {
                    statement.setString(1, state);
                    statement.setInt(2, damage);
                    statement.setLong(3, now);
                    statement.setString(4, cameraId.toString());
                    statement.setLong(5, expectedRevision);
                    requireOne(statement.executeUpdate());
                }
                // The exposures<capacity guard makes a roll that filled up since the read change
                // zero rows, and requireOne then aborts the whole shot.
                try (PreparedStatement statement = connection.prepareStatement("""
                        UPDATE rolls SET revision=revision+1,exposures=exposures+1,updated_at=?
                        WHERE id=? AND revision=? AND exposures<capacity
                        """)) {
                    statement.setLong(1, now);
                    statement.setString(2, roll.id().toString());
                    statement.setLong(3, roll.revision());
                    requireOne(statement.executeUpdate());
                }
                // The photo row is reserved here, with no image yet, so finishPhoto can fill it.
                try (PreparedStatement statement = connection.prepareStatement("""
                        INSERT INTO photos(id,roll_id,slot,player_uuid,player_name,created_at)
                        VALUES(?,?,?,?,?,?)
                        """)) {
                    statement.setString(1, photoId.toString());
                    statement.setString(2, roll.id().toString());
                    // The slot is the new exposure count; a second photo for the same slot breaks
                    // UNIQUE(roll_id, slot), which throws and rolls back.
                    statement.setInt(3, usedExposures);
                    statement.setString(4, playerId.toString());
                    statement.setString(5, playerName);
                    statement.setLong(6, now);
                    requireOne(statement.executeUpdate());
                }
                // The update above has already raised the roll's revision by one, so the delete
                // matches on that new value. The photo rows keep their roll_id, so finishPhoto can
                // still fill in the reserved row after the roll is gone.
                if (rollConsumed) {
                    try (PreparedStatement statement = connection.prepareStatement(
                            "DELETE FROM rolls WHERE id=? AND revision=?")) {
                        statement.setString(1, roll.id().toString());
                        statement.setLong(2, roll.revision() + 1);
                        requireOne(statement.executeUpdate());
                    }
                }
                connection.commit();
                // Built in memory rather than read back, because the row may have just been
                // deleted; cameraId and position come from the record read before the update.
                RollRecord updatedRoll = new RollRecord(
                        roll.id(), roll.revision() + 1, roll.state(), usedExposures, roll.capacity(), roll.cameraId(), roll.position());
                // The camera is read back after the commit for its new revision, damage and state.
                return ShotResult.success(photoId, readCamera(connection, cameraId), updatedRoll, rollConsumed);
            } catch (SQLException | RuntimeException exception) {
                rollbackQuietly(connection);
                throw exception;
            }
        } catch (SQLException exception) {
            throw failure("No se pudo registrar la fotografía", exception);
        }
    }

    /**
     * Sets a camera's damage and returns the updated record, or empty when the camera is missing,
     * the revision differs, or the update matches no row. No transaction is opened, but the
     * update's revision match rejects any change made between the read and the write.
     */
    synchronized Optional<CameraRecord> repair(UUID cameraId, long expectedRevision, int newDamage) {
        try (Connection connection = connect()) {
            CameraRecord camera = readCamera(connection, cameraId);
            if (camera == null || camera.revision() != expectedRevision) {
                return Optional.empty();
            }
            // newDamage is clamped to the range 0 to maxDamage: -5 becomes 0, and 150 with
            // maxDamage 100 becomes 100 and WORN. Any value below maxDamage sets a worn camera
            // back to ACTIVE.
            int damage = Math.max(0, Math.min(camera.maxDamage(), newDamage));
            String state = damage >= camera.maxDamage() ? WORN : ACTIVE;
            try (PreparedStatement statement = connection.prepareStatement("""
                    UPDATE cameras SET revision=revision+1,state=?,damage=?,updated_at=?
                    WHERE id=? AND revision=?
                    """)) {
                statement.setString(1, state);
                statement.setInt(2, damage);
                statement.setLong(3, System.currentTimeMillis());
                statement.setString(4, cameraId.toString());
                statement.setLong(5, expectedRevision);
                if (statement.executeUpdate() != 1) {
                    return Optional.empty();
                }
            }
            return Optional.ofNullable(readCamera(connection, cameraId));
        } catch (SQLException exception) {
            throw failure("No se pudo reparar la cámara", exception);
        }
    }

    /**
     * Fills in the caption and image of a photo row that reserveShot reserved. The image IS NULL
     * guard lets this happen once only; an unknown id or a second call changes no row, and
     * requireOne's exception surfaces as IllegalStateException.
     */
    synchronized void finishPhoto(UUID photoId, String caption, byte[] thumbnail) {
        try (Connection connection = connect();
                PreparedStatement statement = connection.prepareStatement(
                        "UPDATE photos SET caption=?,image=? WHERE id=? AND image IS NULL")) {
            // The column is NOT NULL with an empty default, so a null caption is stored as an
            // empty string.
            statement.setString(1, caption == null ? "" : caption);
            statement.setBytes(2, thumbnail);
            statement.setString(3, photoId.toString());
            requireOne(statement.executeUpdate());
        } catch (SQLException exception) {
            throw failure("No se pudo guardar la fotografía en el rollo", exception);
        }
    }

    /**
     * Stores a single-map original: grid 1 with its only tile at 0,0.
     */
    synchronized void savePrint(UUID photoId, int mapId, byte[] pixels) {
        savePrint(photoId, mapId, pixels, 1, 0, 0);
    }

    /**
     * Checks the pixel buffer length against MapPaletteCodec.PIXEL_COUNT and requires the tile to
     * lie inside the grid: gridSize 3 accepts tile_x and tile_y from 0 to 2. Both checks throw
     * IllegalArgumentException before the database is touched.
     */
    synchronized void savePrint(
            UUID photoId, int mapId, byte[] pixels, int gridSize, int tileX, int tileY) {
        if (pixels == null || pixels.length != MapPaletteCodec.PIXEL_COUNT) {
            throw new IllegalArgumentException("El mapa debe contener 16384 píxeles");
        }
        if (gridSize < 1
                || tileX < 0
                || tileY < 0
                || tileX >= gridSize
                || tileY >= gridSize) {
            throw new IllegalArgumentException("La posición del mapa no es válida");
        }
        try (Connection connection = connect();
                PreparedStatement statement = connection.prepareStatement("""
                        INSERT OR REPLACE INTO prints(map_id,photo_id,pixels,grid_size,tile_x,tile_y,created_at)
                        VALUES(?,?,?,?,?,?,?)
                        """)) {
            statement.setInt(1, mapId);
            statement.setString(2, photoId.toString());
            statement.setBytes(3, pixels);
            statement.setInt(4, gridSize);
            statement.setInt(5, tileX);
            statement.setInt(6, tileY);
            statement.setLong(7, System.currentTimeMillis());
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw failure("No se pudo guardar la impresión fotográfica", exception);
        }
    }

    /**
     * Returns every stored print in map id order as an unmodifiable list. A row whose pixel data
     * is missing or has the wrong length is skipped rather than failing the whole load.
     */
    synchronized List<PrintRecord> prints() {
        List<PrintRecord> prints = new ArrayList<>();
        try (Connection connection = connect();
                PreparedStatement statement = connection.prepareStatement(
                        "SELECT map_id,photo_id,pixels,grid_size,tile_x,tile_y FROM prints ORDER BY map_id");
                ResultSet result = statement.executeQuery()) {
            while (result.next()) {
                byte[] pixels = result.getBytes("pixels");
                if (pixels == null || pixels.length != MapPaletteCodec.PIXEL_COUNT) {
                    continue;
                }
                prints.add(new PrintRecord(result.getInt("map_id"),
                        UUID.fromString(result.getString("photo_id")),
                        pixels,
                        result.getInt("grid_size"),
                        result.getInt("tile_x"),
                        result.getInt("tile_y")));
            }
            return List.copyOf(prints);
        } catch (SQLException exception) {
            throw failure("No se pudieron restaurar las impresiones", exception);
        }
    }

    /**
     * Empty when the map id has no print or its stored pixel data has the wrong length.
     */
    synchronized Optional<PrintRecord> print(int mapId) {
        try (Connection connection = connect();
                PreparedStatement statement = connection.prepareStatement(
                        "SELECT map_id,photo_id,pixels,grid_size,tile_x,tile_y FROM prints WHERE map_id=?")) {
            statement.setInt(1, mapId);
            try (ResultSet result = statement.executeQuery()) {
                if (!result.next()) {
                    return Optional.empty();
                }
                byte[] pixels = result.getBytes("pixels");
                if (pixels == null || pixels.length != MapPaletteCodec.PIXEL_COUNT) {
                    return Optional.empty();
                }
                return Optional.of(new PrintRecord(result.getInt("map_id"),
                        UUID.fromString(result.getString("photo_id")),
                        pixels,
                        result.getInt("grid_size"),
                        result.getInt("tile_x"),
                        result.getInt("tile_y")));
            }
        } catch (SQLException exception) {
            throw failure("No se pudo consultar la impresión", exception);
        }
    }

    /**
     * A render must be a square of MAP_SIZE times gridSize pixels on each side, with gridSize from
     * 2 to 4. For gridSize 3 that is (MAP_SIZE·3)² bytes; any other length, or a null buffer,
     * throws IllegalArgumentException.
     */
    synchronized void saveRender(UUID photoId, int gridSize, byte[] pixels) {
        int expected = MapPaletteCodec.MAP_SIZE * gridSize * MapPaletteCodec.MAP_SIZE * gridSize;
        if (gridSize < 2 || gridSize > 4 || pixels == null || pixels.length != expected) {
            throw new IllegalArgumentException("La ampliación no tiene dimensiones válidas");
        }
        try (Connection connection = connect();
                PreparedStatement statement = connection.prepareStatement("""
                        INSERT OR REPLACE INTO photo_renders(photo_id,grid_size,pixels,created_at)
                        VALUES(?,?,?,?)
                        """)) {
            statement.setString(1, photoId.toString());
            statement.setInt(2, gridSize);
            statement.setBytes(3, pixels);
            statement.setLong(4, System.currentTimeMillis());
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw failure("No se pudo guardar la ampliación fotográfica", exception);
        }
    }

    /**
     * Returns a copy of the stored buffer, or empty when there is no row or its length doesn't
     * match the size computed from gridSize. gridSize itself isn't range-checked here; a size with
     * no stored render just finds no row.
     */
    synchronized Optional<byte[]> render(UUID photoId, int gridSize) {
        try (Connection connection = connect();
                PreparedStatement statement = connection.prepareStatement(
                        "SELECT pixels FROM photo_renders WHERE photo_id=? AND grid_size=?")) {
            statement.setString(1, photoId.toString());
            statement.setInt(2, gridSize);
            try (ResultSet result = statement.executeQuery()) {
                if (!result.next()) {
                    return Optional.empty();
                }
                byte[] pixels = result.getBytes(1);
                int expected = MapPaletteCodec.MAP_SIZE * gridSize * MapPaletteCodec.MAP_SIZE * gridSize;
                return pixels == null || pixels.length != expected
                        ? Optional.empty()
                        : Optional.of(pixels.clone());
            }
        } catch (SQLException exception) {
            throw failure("No se pudo consultar la ampliación", exception);
        }
    }

    /**
     * Returns true only when a render row for this photo and size was actually removed.
     */
    synchronized boolean deleteRender(UUID photoId, int gridSize) {
        try (Connection connection = connect();
                PreparedStatement statement = connection.prepareStatement(
                        "DELETE FROM photo_renders WHERE photo_id=? AND grid_size=?")) {
            statement.setString(1, photoId.toString());
            statement.setInt(2, gridSize);
            return statement.executeUpdate() == 1;
        } catch (SQLException exception) {
            throw failure("No se pudo consumir la ampliación", exception);
        }
    }

    /**
     * Removes the original (grid 1) print stored under a map id in one transaction. When that
     * leaves the photo with no originals, it also deletes every render of the photo. It returns
     * missing() when the map id is unknown or belongs to a tile of a larger grid.
     */
    synchronized OriginalConsumption consumeOriginal(int mapId) {
        try (Connection connection = connect()) {
            connection.setAutoCommit(false);
            try {
                UUID photoId;
                int gridSize;
                try (PreparedStatement select = connection.prepareStatement(
                        "SELECT photo_id,grid_size FROM prints WHERE map_id=?")) {
                    select.setInt(1, mapId);
                    try (ResultSet result = select.executeQuery()) {
                        if (!result.next()) {
                            return rollback(connection, OriginalConsumption.missing());
                        }
                        photoId = UUID.fromString(result.getString("photo_id"));
                        gridSize = result.getInt("grid_size");
                    }
                }
                // Tiles of an enlargement aren't originals, so they are left in place.
                if (gridSize != 1) {
                    return rollback(connection, OriginalConsumption.missing());
                }
                try (PreparedStatement delete = connection.prepareStatement(
                        "DELETE FROM prints WHERE map_id=? AND grid_size=1")) {
                    delete.setInt(1, mapId);
                    if (delete.executeUpdate() != 1) {
                        return rollback(connection, OriginalConsumption.missing());
                    }
                }
                int remaining;
                try (PreparedStatement count = connection.prepareStatement(
                        "SELECT COUNT(*) FROM prints WHERE photo_id=? AND grid_size=1")) {
                    count.setString(1, photoId.toString());
                    try (ResultSet result = count.executeQuery()) {
                        remaining = result.next() ? result.getInt(1) : 0;
                    }
                }
                boolean sourceDeleted = false;
                // For a photo with two originals, the first call leaves remaining 1 and keeps the
                // renders; the second leaves 0 and deletes every render size. sourceDeleted is
                // true only when at least one render row existed.
                if (remaining == 0) {
                    try (PreparedStatement delete = connection.prepareStatement(
                            "DELETE FROM photo_renders WHERE photo_id=?")) {
                        delete.setString(1, photoId.toString());
                        sourceDeleted = delete.executeUpdate() > 0;
                    }
                }
                connection.commit();
                return new OriginalConsumption(true, photoId, remaining, sourceDeleted);
            } catch (SQLException | RuntimeException exception) {
                rollbackQuietly(connection);
                throw exception;
            }
        } catch (SQLException exception) {
            throw failure("No se pudo consumir la Instax original", exception);
        }
    }

    /**
     * Counts only grid-1 prints of the photo; tiles of enlargements aren't counted.
     */
    synchronized int originalCount(UUID photoId) {
        try (Connection connection = connect();
                PreparedStatement statement = connection.prepareStatement(
                        "SELECT COUNT(*) FROM prints WHERE photo_id=? AND grid_size=1")) {
            statement.setString(1, photoId.toString());
            try (ResultSet result = statement.executeQuery()) {
                return result.next() ? result.getInt(1) : 0;
            }
        } catch (SQLException exception) {
            throw failure("No se pudieron contar las Instax originales", exception);
        }
    }

    /**
     * Lists the rolls loaded in the camera in position order, each with its finished photos. An
     * unknown camera gives an empty album, and loose or deleted rolls never appear.
     */
    synchronized Album album(UUID cameraId) {
        try (Connection connection = connect()) {
            CameraRecord camera = readCamera(connection, cameraId);
            if (camera == null) {
                return new Album(List.of());
            }

            List<AlbumRoll> rolls = new ArrayList<>();
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT * FROM rolls WHERE camera_id=? ORDER BY position")) {
                statement.setString(1, cameraId.toString());
                try (ResultSet result = statement.executeQuery()) {
                    while (result.next()) {
                        RollRecord roll = mapRoll(result);
                        // photos runs on the same connection while this result set is still open.
                        rolls.add(new AlbumRoll(roll, photos(connection, roll.id())));
                    }
                }
            }

            return new Album(List.copyOf(rolls));
        } catch (SQLException exception) {
            throw failure("No se pudo abrir el álbum", exception);
        }
    }


    /**
     * Adds up capacity minus exposures over the camera's ACTIVE rolls; COALESCE turns the NULL sum
     * of no rows into 0. Rolls with 8 capacity and 3 used, plus 10 capacity and 0 used, give 5 +
     * 10 = 15.
     */
    synchronized int remainingExposures(UUID cameraId) {
        try (Connection connection = connect();
                PreparedStatement statement = connection.prepareStatement(
                        "SELECT COALESCE(SUM(capacity-exposures),0) FROM rolls "
                        + "WHERE camera_id=? AND state=?")) {
            statement.setString(1, cameraId.toString());
            statement.setString(2, ACTIVE);
            try (ResultSet result = statement.executeQuery()) {
                return result.next() ? result.getInt(1) : 0;
            }
        } catch (SQLException exception) {
            throw failure("No se pudo consultar el rollo", exception);
        }
    }

    /**
     * Deletes the camera together with its loaded rolls and their photos in one transaction. The
     * camera row is deleted last and only at the expected revision; if that doesn't change exactly
     * one row, everything rolls back, the photos and rolls stay, and false is returned.
     */
    synchronized boolean destroyCamera(UUID cameraId, long expectedRevision) {
        try (Connection connection = connect()) {
            connection.setAutoCommit(false);
            try {
                try (PreparedStatement photos = connection.prepareStatement(
                        "DELETE FROM photos WHERE roll_id IN (SELECT id FROM rolls WHERE camera_id=?)")) {
                    photos.setString(1, cameraId.toString());
                    photos.executeUpdate();
                }
                try (PreparedStatement rolls = connection.prepareStatement(
                        "DELETE FROM rolls WHERE camera_id=?")) {
                    rolls.setString(1, cameraId.toString());
                    rolls.executeUpdate();
                }
                int changed;
                try (PreparedStatement camera = connection.prepareStatement(
                        "DELETE FROM cameras WHERE id=? AND revision=?")) {
                    camera.setString(1, cameraId.toString());
                    camera.setLong(2, expectedRevision);
                    changed = camera.executeUpdate();
                }
                // Zero rows means the camera is missing or its revision moved; both give false.
                if (changed != 1) {
                    connection.rollback();
                    return false;
                }
                connection.commit();
                return true;
            } catch (SQLException exception) {
                rollbackQuietly(connection);
                throw exception;
            }
        } catch (SQLException exception) {
            throw failure("No se pudo eliminar la cámara", exception);
        }
    }

    /**
     * Deletes a loose roll and its photos. It returns false when the roll is missing, loaded in a
     * camera, or at another revision. The final delete repeats the revision and loose checks, and
     * its row count decides the result.
     */
    synchronized boolean destroyRoll(UUID rollId, long expectedRevision) {
        try (Connection connection = connect()) {
            RollRecord roll = readRoll(connection, rollId);
            if (roll == null || roll.cameraId() != null || roll.revision() != expectedRevision) {
                return false;
            }
            // Runs in auto-commit mode, so the photo delete is committed on its own before the
            // roll delete runs.
            try (PreparedStatement photos = connection.prepareStatement(
                    "DELETE FROM photos WHERE roll_id=?")) {
                photos.setString(1, rollId.toString());
                photos.executeUpdate();
            }
            try (PreparedStatement statement = connection.prepareStatement(
                    "DELETE FROM rolls WHERE id=? AND revision=? AND camera_id IS NULL")) {
                statement.setString(1, rollId.toString());
                statement.setLong(2, expectedRevision);
                return statement.executeUpdate() == 1;
            }
        } catch (SQLException exception) {
            throw failure("No se pudo eliminar el rollo", exception);
        }
    }

    /**
     * Counts all rows in three tables. The third count comes from prints, so Stats.photos reports
     * stored print rows, tiles included, not rows of the photos table.
     */
    synchronized Stats stats() {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            int cameras;
            int rolls;
            int photos;
            try (ResultSet result = statement.executeQuery("SELECT COUNT(*) FROM cameras")) {
                result.next();
                cameras = result.getInt(1);
            }
            try (ResultSet result = statement.executeQuery("SELECT COUNT(*) FROM rolls")) {
                result.next();
                rolls = result.getInt(1);
            }
            try (ResultSet result = statement.executeQuery("SELECT COUNT(*) FROM prints")) {
                result.next();
                photos = result.getInt(1);
            }
            return new Stats(cameras, rolls, photos);
        } catch (SQLException exception) {
            throw failure("No se pudieron consultar las estadísticas", exception);
        }
    }

    /**
     * Returns a roll's photos in slot order. Rows still waiting for finishPhoto have a NULL image
     * and are left out, so the PhotoRecord constructor always gets a buffer.
     */
    private List<PhotoRecord> photos(Connection connection, UUID rollId) throws SQLException {
        List<PhotoRecord> photos = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT * FROM photos WHERE roll_id=? AND image IS NOT NULL ORDER BY slot")) {
            statement.setString(1, rollId.toString());
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    photos.add(new PhotoRecord(
                            UUID.fromString(result.getString("id")),
                            rollId,
                            result.getInt("slot"),
                            UUID.fromString(result.getString("player_uuid")),
                            result.getString("player_name"),
                            result.getLong("created_at"),
                            result.getString("caption"),
                            result.getBytes("image")));
                }
            }
        }
        return List.copyOf(photos);
    }

    /**
     * Returns the loaded ACTIVE roll with exposures left at the lowest position, or null when
     * there is none.
     */
    private RollRecord firstAvailableRoll(Connection connection, UUID cameraId) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT * FROM rolls WHERE camera_id=? AND state=? AND exposures<capacity
                ORDER BY position LIMIT 1
                """)) {
            statement.setString(1, cameraId.toString());
            statement.setString(2, ACTIVE);
            try (ResultSet result = statement.executeQuery()) {
                return result.next() ? mapRoll(result) : null;
            }
        }
    }

    /**
     * Returns null when there is no row; the record's id is taken from the argument.
     */
    private CameraRecord readCamera(Connection connection, UUID id) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM cameras WHERE id=?")) {
            statement.setString(1, id.toString());
            try (ResultSet result = statement.executeQuery()) {
                if (!result.next()) {
                    return null;
                }
                return new CameraRecord(id,
                        result.getLong("revision"),
                        result.getString("state"),
                        result.getInt("damage"),
                        result.getInt("shutter_count"),
                        result.getInt("max_damage"));
            }
        }
    }

    private RollRecord readRoll(Connection connection, UUID id) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM rolls WHERE id=?")) {
            statement.setString(1, id.toString());
            try (ResultSet result = statement.executeQuery()) {
                return result.next() ? mapRoll(result) : null;
            }
        }
    }

    /**
     * getInt returns 0 for SQL NULL, so position is kept only when camera_id is set; this way a
     * loose roll gets null rather than 0.
     */
    private static RollRecord mapRoll(ResultSet result) throws SQLException {
        String camera = result.getString("camera_id");
        int position = result.getInt("position");
        return new RollRecord(
                UUID.fromString(result.getString("id")),
                result.getLong("revision"),
                result.getString("state"),
                result.getInt("exposures"),
                result.getInt("capacity"),
                camera == null ? null : UUID.fromString(camera),
                camera == null ? null : position);
    }

    private Connection connect() throws SQLException {
        Connection connection = DriverManager.getConnection(jdbcUrl);
        try (Statement statement = connection.createStatement()) {
            statement.execute("PRAGMA busy_timeout=5000");
        }
        return connection;
    }


    private static void ensureColumn(
            Connection connection, String table, String column, String definition) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "PRAGMA table_info(" + table + ")")) {
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    if (column.equalsIgnoreCase(result.getString("name"))) {
                        return;
                    }
                }
            }
        }
        try (Statement statement = connection.createStatement()) {
            statement.execute("ALTER TABLE " + table + " ADD COLUMN "
                    + column + " " + definition);
        }
    }

    /**
     * Binds now, id and revision in that order, so the SQL must have exactly those three
     * placeholders in that order. Any row count other than one throws.
     */
    private static void update(Connection connection, String sql, long now, String id, long revision)
            throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, now);
            statement.setString(2, id);
            statement.setLong(3, revision);
            requireOne(statement.executeUpdate());
        }
    }

    /**
     * Turning an unexpected row count into SQLException sends it through the same rollback path as
     * a database error.
     */
    private static void requireOne(int changed) throws SQLException {
        if (changed != 1) {
            throw new SQLException("La revisión cambió durante la operación");
        }
    }

    /**
     * Returns the value so a refusal can roll back and return in one expression; the caller's
     * try-with-resources then closes the connection.
     */
    private static <T> T rollback(Connection connection, T value) throws SQLException {
        connection.rollback();
        return value;
    }

    /**
     * A failure during rollback is swallowed so the exception that caused the rollback is the one
     * that propagates.
     */
    private static void rollbackQuietly(Connection connection) {
        try {
            connection.rollback();
        } catch (SQLException ignored) {
        }
    }

    private static IllegalStateException failure(String message, SQLException exception) {
        return new IllegalStateException(message + ": " + exception.getMessage(), exception);
    }

    @Override
    public void close() {
        // Connections are opened and closed per operation, so there is nothing to release here.
    }

    /**
     * revision is the optimistic-lock counter that callers echo back; shutterCount counts every
     * successful shot.
     */
    record CameraRecord(UUID id, long revision, String state, int damage, int shutterCount, int maxDamage) {
    }

    /**
     * cameraId and position are both null for a loose roll and both set for a loaded one.
     */
    record RollRecord(UUID id, long revision, String state, int exposures, int capacity,
            UUID cameraId, Integer position) {
    }

    /**
     * The image array is copied on the way in and on every read, so neither the caller's array nor
     * a returned one shares storage with the record. A null image throws in the constructor.
     */
    record PhotoRecord(UUID id, UUID rollId, int slot, UUID playerId, String playerName,
            long createdAt, String caption, byte[] image) {
        PhotoRecord {
            image = image.clone();
        }

        @Override
        public byte[] image() {
            return image.clone();
        }
    }

    /**
     * pixels is copied in and out the same way as PhotoRecord's image, and a null buffer throws in
     * the constructor.
     */
    record PrintRecord(int mapId, UUID photoId, byte[] pixels, int gridSize, int tileX, int tileY) {
        PrintRecord {
            pixels = pixels.clone();
        }

        @Override
        public byte[] pixels() {
            return pixels.clone();
        }
    }

    /**
     * consumed is false only from missing(); remainingOriginals is the count of grid-1 prints left
     * after the delete, and sourceDeleted tells whether any render rows were removed.
     */
    record OriginalConsumption(boolean consumed, UUID photoId,
            int remainingOriginals, boolean sourceDeleted) {
        static OriginalConsumption missing() {
            return new OriginalConsumption(false, null, 0, false);
        }
    }

    record AlbumRoll(RollRecord roll, List<PhotoRecord> photos) {
    }

    record Album(List<AlbumRoll> rolls) {
    }

    record Stats(int cameras, int rolls, int photos) {
    }

    /**
     * A successful result has an empty message and both records read back after the commit; a
     * failure carries only a message and null records.
     */
    record Attachment(boolean success, String message, CameraRecord camera, RollRecord roll) {
        static Attachment success(CameraRecord camera, RollRecord roll) {
            return new Attachment(true, "", camera, roll);
        }

        static Attachment failure(String message) {
            return new Attachment(false, message, null, null);
        }
    }

    /**
     * OK marks success; each other value names one refusal in reserveShot: missing camera, stale
     * copy, broken camera, no film left.
     */
    enum ShotStatus {
        OK,
        UNKNOWN,
        DUPLICATE,
        WORN,
        NO_FILM
    }

    /**
     * On failure, photoId, camera and roll are null and rollConsumed is false. On success, roll
     * holds the in-memory state after the shot even when its row was deleted.
     */
    record ShotResult(ShotStatus status, String message, UUID photoId,
            CameraRecord camera, RollRecord roll, boolean rollConsumed) {
        static ShotResult success(UUID photoId, CameraRecord camera, RollRecord roll, boolean rollConsumed) {
            return new ShotResult(ShotStatus.OK, "", photoId, camera, roll, rollConsumed);
        }

        static ShotResult failure(ShotStatus status, String message) {
            return new ShotResult(status, message, null, null, null, false);
        }

        /**
         * Only OK counts as success; every failure status returns false.
         */
        boolean success() {
            return status == ShotStatus.OK;
        }
    }
}

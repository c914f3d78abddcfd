/*
 * Drives CameraStore directly against a temporary folder, with no server around it: cameras and
 * rolls are created, rolls are attached and detached under revision checks, shots spend exposures
 * and durability, repairs set the wear, and stored prints and renders are consumed. Each test
 * builds a fresh store and calls it in sequence. Every successful change advances the camera's
 * revision, so each call must pass the revision left by the one before it, and reordering the
 * calls changes which ones are refused.
 */
package dev.velvevia.minemories.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CameraStoreTest {
    @TempDir Path folder;

    @Test
    void rollsAttachUpToTheLimitAndStaleRevisionsAreRefused() {
        CameraStore store = new CameraStore(folder.toFile());
        CameraStore.CameraRecord camera = store.createCamera(64);
        CameraStore.RollRecord first = store.createRoll(12);
        CameraStore.RollRecord second = store.createRoll(12);
        // The first attach uses the fresh revisions of camera and roll (both 1) and succeeds. The
        // next call passes the new revision 2 but is refused because one roll is already loaded
        // with a final argument of 1. The call after that passes a final argument of 2 but also
        // the stale revision 1, and the stale revision is what gets reported.
        CameraStore.Attachment attached = store.attach(camera.id(), 1, first.id(), 1, 1);
        assertTrue(attached.success());
        assertEquals(2, attached.camera().revision());
        assertEquals("La cámara ya tiene 1 rollos.", store.attach(camera.id(), 2, second.id(), 1, 1).message());
        assertEquals("Se detectó una copia desactualizada.", store.attach(camera.id(), 1, second.id(), 1, 2).message());
        // Only the first roll is attached, so the 12 remaining exposures are its own; the refused
        // second roll adds nothing.
        assertEquals(12, store.remainingExposures(camera.id()));

        // Detaching at revision 2 returns the first roll with its camera link cleared, and the
        // camera's revision advances to 3. A second detach at revision 3 finds no roll with
        // exposures left.
        CameraStore.Attachment detached = store.detach(camera.id(), 2);
        assertEquals(first.id(), detached.roll().id());
        assertEquals(null, detached.roll().cameraId());
        assertEquals("La cámara no contiene rollos con exposiciones disponibles.", store.detach(camera.id(), 3).message());
    }

    @Test
    void aShotUsesDurabilityAndTheLastExposureConsumesTheRoll() {
        UUID alex = UUID.randomUUID();
        CameraStore store = new CameraStore(folder.toFile());
        CameraStore.CameraRecord camera = store.createCamera(8);
        CameraStore.RollRecord roll = store.createRoll(2);
        // A two-exposure roll and a camera of durability 8 make the second shot the last one on
        // the roll.
        store.attach(camera.id(), 1, roll.id(), 1, 3);
        // With the boolean false, the shot leaves damage at 0. The reserved photo gets slot 1, and
        // finishPhoto later adds its caption and bytes, which the album then shows.
        CameraStore.ShotResult spared = store.reserveShot(camera.id(), 2, false, alex, "Alex");
        assertEquals(0, spared.camera().damage());
        assertFalse(spared.rollConsumed());
        store.finishPhoto(spared.photoId(), "Playa", new byte[] {1, 2});
        CameraStore.PhotoRecord photo = store.album(camera.id()).rolls().get(0).photos().get(0);
        assertEquals(List.of(spared.photoId(), 1, "Alex", "Playa"), List.of(photo.id(), photo.slot(), photo.playerName(), photo.caption()));
        // This shot passes revision 3 and true: damage rises to 1, the shutter count reaches 2,
        // and the emptied roll is deleted from the store.
        CameraStore.ShotResult last = store.reserveShot(camera.id(), 3, true, alex, "Alex");
        assertEquals(1, last.camera().damage());
        assertEquals(2, last.camera().shutterCount());
        assertTrue(last.rollConsumed());
        assertTrue(store.roll(roll.id()).isEmpty());
        assertEquals(CameraStore.ShotStatus.NO_FILM, store.reserveShot(camera.id(), 4, true, alex, "Alex").status());
        // Repeating the revision of an earlier shot yields DUPLICATE, while the next revision, 4,
        // yields NO_FILM because the roll is gone.
        assertEquals(CameraStore.ShotStatus.DUPLICATE, store.reserveShot(camera.id(), 3, true, alex, "Alex").status());
    }

    @Test
    void repairsAreClampedAndTiedToTheRevision() {
        CameraStore store = new CameraStore(folder.toFile());
        CameraStore.CameraRecord camera = store.createCamera(100);
        // Repair values are clamped to 0 through the durability: 130 on a 100-durability camera
        // gives damage 100 and WORN, and -5 gives 0 and ACTIVE. Reusing revision 2 afterwards
        // returns empty.
        CameraStore.CameraRecord worn = store.repair(camera.id(), 1, 130).orElseThrow();
        assertEquals(100, worn.damage());
        assertEquals(CameraStore.WORN, worn.state());
        CameraStore.CameraRecord fixed = store.repair(camera.id(), 2, -5).orElseThrow();
        assertEquals(0, fixed.damage());
        assertEquals(CameraStore.ACTIVE, fixed.state());
        assertTrue(store.repair(camera.id(), 2, 10).isEmpty());
    }

    @Test
    void consumingTheLastOriginalDropsItsRenders() {
        CameraStore store = new CameraStore(folder.toFile());
        UUID photo = UUID.randomUUID();
        byte[] pixels = new byte[16384];
        // Three prints of 16384 bytes share one photo. The third is saved with extra arguments,
        // and consumeOriginal refuses it. Consuming 1 leaves 1 original. Consuming 2 removes the
        // last one, deletes the source and drops the photo's render, and consuming 2 again is
        // refused.
        store.savePrint(photo, 1, pixels);
        store.savePrint(photo, 2, pixels);
        store.savePrint(photo, 3, pixels, 2, 1, 1);
        store.saveRender(photo, 2, new byte[256 * 256]);
        CameraStore.OriginalConsumption first = store.consumeOriginal(1);
        assertTrue(first.consumed());
        assertEquals(1, first.remainingOriginals());
        assertTrue(store.render(photo, 2).isPresent());
        assertFalse(store.consumeOriginal(3).consumed());
        CameraStore.OriginalConsumption last = store.consumeOriginal(2);
        assertTrue(last.sourceDeleted());
        assertTrue(store.render(photo, 2).isEmpty());
        assertFalse(store.consumeOriginal(2).consumed());
    }
}

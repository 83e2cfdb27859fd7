/*
 * Checks how SelfDefinedPathStorage adds, removes and keeps paths in the default shared
 * preferences, and how it parses a stored string. restart clears the private static thisInstance
 * by reflection, so getInstance builds a new storage from the preferences, as a new start of the
 * app would. list writes each path's six fields joined by commas, with one space-ended token per
 * path.
 */
package com.lantelix.android.roadcam;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lantelix.android.roadcam.SelfDefinedPathStorage.SelfDefinedPath;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelfDefinedPathStorageTest {

	final Application app = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/** The storage as a new start of the app reads it from the preferences. */
	SelfDefinedPathStorage restart() throws Exception {
		Field instance = SelfDefinedPathStorage.class.getDeclaredField("thisInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		return SelfDefinedPathStorage.getInstance(app);
	}

	static String list(SelfDefinedPathStorage storage) {
		StringBuilder s = new StringBuilder();
		for (SelfDefinedPath p : storage.getSelfDefinedPaths())
			s.append(p.id).append(',').append(p.routeId).append(',').append(p.refCamId).append(',').append(p.name)
					.append(',').append(p.camSelectType).append(',').append(p.camNo).append(' ');
		return s.toString();
	}

	@Test
	public void pathsAreAddedRemovedAndKept() throws Exception {
		SelfDefinedPathStorage storage = restart();
		// With nothing stored, a default path with id 1 is present.
		assertEquals("1,N1,3?A41,161,7|115&161_7_1039,林口北上,0,10 ", list(storage));
		// addPath returns the id it gave the new path, 2.
		assertEquals(2, storage.addPath("F74", "0?F74-E-9", "港區", 1, 5));
		assertEquals("林口北上", storage.removePath(0).name);
		// removePath with an index returns the removed path, or null when no path has that index.
		assertNull(storage.removePath(5));

		storage = restart();
		assertEquals("2,F74,0?F74-E-9,港區,1,5 ", list(storage));
		// ids are not reused
		assertEquals(3, storage.getNextId());
		// Removing by object returns true. After the restart the list is empty, so the removal was
		// stored and the default did not come back.
		assertTrue(storage.removePath(storage.getSelfDefinedPath(0)));
		assertEquals("", list(restart()));
	}

	@Test
	public void storedRecordsLoadWithoutTheDefault() throws Exception {
		// The stored string begins with #9, and records are split by ";" with fields split by "$".
		// The second record has "bad" where a number belongs.
		prefs.edit().putString("selfDefinedPath", "#9;4$N1$A41$北上$0$10;5$F74$1?F74-E-3$港$bad$1").commit();
		SelfDefinedPathStorage storage = restart();
		// a bare camera id gets meta 0; the record after a bad one is dropped
		assertEquals("4,N1,0?A41,北上,0,10 ", list(storage));
		// The next id is the 9 taken from the stored string's header.
		assertEquals(9, storage.getNextId());
	}
}

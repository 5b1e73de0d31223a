/*
 * Checks that CacheManager writes a string into the app's internal storage and reads it back
 * unchanged, quotes and newline included. It also checks that reading a file never written gives
 * an empty string and leaves that file created.
 */
package com.velvira.framework.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {

	@Test
	public void textIsKeptInInternalStorageAsWrittenAndAMissingFileStartsEmpty() {
		Context context = RuntimeEnvironment.getApplication();

		CacheManager.writeDataIntoInternal(context, "shops.json", "[\"Utrecht\",\n\"Zwolle\"]");

		assertEquals("[\"Utrecht\",\n\"Zwolle\"]", CacheManager.readDataFromInternal(context, "shops.json"));
		assertEquals("", CacheManager.readDataFromInternal(context, "new.json"));
		assertTrue(context.getFileStreamPath("new.json").exists());
	}
}

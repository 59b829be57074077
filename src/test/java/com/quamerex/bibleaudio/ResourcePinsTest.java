/*
 * Checks that the app's generated R class gives the same integer ids as the
 * com.telmerix.mylibraries R class for two view ids, two attributes, a drawable and a string; one
 * mismatch fails the whole test.
 */
package com.quamerex.bibleaudio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The app's resources keep the ids that the first commit's com.telmerix.mylibraries.R gives. */
public class ResourcePinsTest {

	@Test
	public void appResourcesMatchTheWidgetLibraryIds() {
		// The library's id is passed first as the expected value, so a failure message reports it
		// as expected and the app's id as actual.
		assertEquals(com.telmerix.mylibraries.R.id.panelHandle, R.id.panelHandle);
		assertEquals(com.telmerix.mylibraries.R.id.panelContent, R.id.panelContent);
		assertEquals(com.telmerix.mylibraries.R.attr.position, R.attr.position);
		assertEquals(com.telmerix.mylibraries.R.attr.progressIndicator, R.attr.progressIndicator);
		assertEquals(com.telmerix.mylibraries.R.drawable.progress_indicator, R.drawable.progress_indicator);
		assertEquals(com.telmerix.mylibraries.R.string.controls, R.string.controls);
	}
}

package com.pelberen.nexttransityorkviva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

	@Test
	public void firstStartSetsUpTheDatabaseUnderTheOverlayThenShowsFourTabs() {
		controller = Robolectric.buildActivity(NextTransitActivity.class).setup();
		app = controller.get();
		ProgressDialog progress = (ProgressDialog) latestDialog();
		assertTrue(progress.isShowing());
		assertTrue(app.findViewById(R.id.first_run_button).isShown());

		settle();
		assertFalse(progress.isShowing());
		assertEquals(4, app.getSupportActionBar().getTabCount());
		assertEquals("No favourites yet", text(tab(0), R.id.message_title));
		assertTrue(app.findViewById(R.id.first_run_button).isShown());

		app.findViewById(R.id.first_run_button).performClick();
		assertNull(app.findViewById(R.id.first_run_button));

		ViewPager pager = (ViewPager) app.findViewById(R.id.pager);
		selectTab(3);
		assertEquals(3, pager.getCurrentItem());
		pager.setCurrentItem(2);
		settle();
		assertEquals(2, app.getSupportActionBar().getSelectedNavigationIndex());
		assertEquals(View.GONE, app.findViewById(R.id.adView).getVisibility());
	}
}

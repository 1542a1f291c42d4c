package com.pelberen.nexttransityorkviva;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelberen.nexttransityorkviva.database.DatabaseHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the app as a user does and runs its background work to the end, step by step.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected PausedExecutorService background;
	protected ActivityController<NextTransitActivity> controller;
	protected NextTransitActivity app;

	@Before
	public void setUpHost() throws Exception {
		resetDatabaseHelper();
		background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	@After
	public void tearDownHost() throws Exception {
		background.shutdownNow();
		resetDatabaseHelper();
	}

	/** The helper is a process-wide singleton: each test starts with a new one. */
	protected static void resetDatabaseHelper() throws Exception {
		Field instance = DatabaseHelper.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		DatabaseHelper helper = (DatabaseHelper) instance.get(null);
		if (helper != null) {
			helper.close();
		}
		instance.set(null, null);
	}

	/** A first start on a fresh install, the first-run overlay dismissed. */
	protected NextTransitActivity startApp() {
		controller = Robolectric.buildActivity(NextTransitActivity.class).setup();
		app = controller.get();
		settle();
		View overlayButton = app.findViewById(R.id.first_run_button);
		if (overlayButton != null) {
			overlayButton.performClick();
		}
		return app;
	}

	/** Runs queued background tasks and main-thread messages until none are left. */
	protected void settle() {
		do {
			background.runAll();
			shadowOf(Looper.getMainLooper()).idle();
		} while (background.hasQueuedTasks());
	}

	/** Types the term in the box and sends the keyboard's search action. */
	protected void search(View tab, String term) {
		EditText box = (EditText) tab.findViewById(R.id.next_bus_input);
		box.setText(term);
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		settle();
	}

	protected void click(View root, int id) {
		root.findViewById(id).performClick();
		settle();
	}

	protected void selectTab(int position) {
		app.getSupportActionBar().setSelectedNavigationItem(position);
		settle();
	}

	/** The view of the tab fragment at this position. */
	protected View tab(int position) {
		return ((android.support.v4.app.Fragment) ((NextTransitActivity.NTSectionsPagerAdapter)
				((android.support.v4.view.ViewPager) app.findViewById(R.id.pager)).getAdapter())
				.getItem(position)).getView();
	}

	/** The first text of every row the list shows, header rows left out. */
	protected static List<String> rows(ListView list) {
		List<String> texts = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = list.getHeaderViewsCount(); adapter != null && i < adapter.getCount(); i++) {
			texts.add(texts((ViewGroup) adapter.getView(i, null, list)).get(0));
		}
		return texts;
	}

	/** All texts of a row, in order. */
	protected static List<String> texts(ViewGroup group) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof TextView) {
				texts.add(((TextView) child).getText().toString());
			} else if (child instanceof ViewGroup) {
				texts.addAll(texts((ViewGroup) child));
			}
		}
		return texts;
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static boolean shown(View root, int id) {
		return root.findViewById(id).getVisibility() == View.VISIBLE;
	}

	protected static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	protected static <T extends Activity> T started(Class<T> type, Activity from) {
		return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
	}
}

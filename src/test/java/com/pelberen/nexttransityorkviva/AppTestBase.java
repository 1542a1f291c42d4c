package com.pelberen.nexttransityorkviva;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.pelberen.nexttransityorkviva.database.DatabaseHelper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the app as a user does and runs its background work to the end, step by step.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected PausedExecutorService background;
	protected ActivityController<NextTransitActivity> controller;
	protected NextTransitActivity app;
	protected IntentForResult request;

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

	/** Starts the app, with this intent if any, on the app data as it stands; its background tasks wait for settle(). */
	protected void launch(Intent intent) {
		controller = Robolectric.buildActivity(NextTransitActivity.class, intent).setup();
		app = controller.get();
	}

	/** A first start on a fresh install, the first-run overlay dismissed. */
	protected NextTransitActivity startApp() {
		launch(null);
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

	/** The tab fragment at this position. */
	protected Fragment fragment(int position) {
		return ((NextTransitActivity.NTSectionsPagerAdapter) ((ViewPager) app.findViewById(R.id.pager))
				.getAdapter()).getItem(position);
	}

	protected View tab(int position) {
		return fragment(position).getView();
	}

	/** The first text of every row the list shows, header and footer rows left out. */
	protected static List<String> rows(ListView list) {
		List<String> texts = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = list.getHeaderViewsCount(); adapter != null && i < adapter.getCount() - list.getFooterViewsCount(); i++) {
			texts.add(row(list, i).get(0));
		}
		return texts;
	}

	/** All texts of the row at this list position. */
	protected static List<String> row(ListView list, int position) {
		return texts((ViewGroup) list.getAdapter().getView(position, null, list));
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

	/** A tap on the row at this list position. */
	protected void tap(ListView list, int position) {
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
		settle();
	}

	/** A finger held on the row at this list position until its context menu pops up: the menu's list. */
	protected static ListView contextMenu(ListView list, int position) {
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		touch(list, MotionEvent.ACTION_DOWN, x, y);
		idle(1000);
		touch(list, MotionEvent.ACTION_UP, x, y);
		return ShadowListPopupWindow.getLatestListPopupWindow().getListView();
	}

	/** A tap on the clear icon at the right end of the tab's search box. */
	protected void clearBox(View tab) {
		TextView box = (TextView) tab.findViewById(R.id.next_bus_input);
		float x = box.getWidth() - box.getPaddingRight() - 2;
		touch(box, MotionEvent.ACTION_DOWN, x, box.getHeight() / 2f);
		touch(box, MotionEvent.ACTION_UP, x, box.getHeight() / 2f);
		settle();
	}

	protected static void touch(View view, int action, float x, float y) {
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
	}

	protected static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The screen the app started for a result, set up. */
	protected <T extends Activity> T startedForResult(Class<T> type) {
		request = shadowOf(app).getNextStartedActivityForResult();
		T activity = Robolectric.buildActivity(type, request.intent).setup().get();
		settle();
		return activity;
	}

	/** Hands the finished screen's result back to the app. */
	protected void returnFrom(Activity screen) {
		assertTrue(screen.isFinishing());
		shadowOf(app).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		settle();
	}

	protected static GoogleMap map(Map map) {
		return ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	protected static List<ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE))
				.getScheduledAlarms();
	}

	protected static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	protected static <T extends Activity> T started(Class<T> type, Activity from) {
		return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
	}
}

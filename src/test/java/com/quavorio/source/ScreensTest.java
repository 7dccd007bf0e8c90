/*
 * Robolectric tests that walk the app's screens in the order the app links them: the launcher's
 * intro video, the four-page guide, the home screen, settings with its EULA, privacy and guide
 * pages, and the upload page. Each test builds its activities through Robolectric's lifecycle and
 * then checks views, visibility, finishing and the next started intent. State between screens
 * lives in the "HARMAN" shared preferences, whose "RUN" and "ISOK" flags pick the branch a screen
 * takes. The first test relies on the guide's own lifecycle to change what the launcher opens
 * next.
 */
package com.quavorio.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.quavorio.jblsmartbase.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Each screen as the app joins them, from the launcher on. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Robolectric gives each test a fresh application, so preferences written in one test do not
	 * carry into the next.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * setup() runs create, start and resume, so views exist and listeners are attached before a
	 * test clicks anything.
	 */
	private static <T extends Activity> T open(Class<T> c) {
		return Robolectric.buildActivity(c).setup().get();
	}

	/**
	 * The id must name a TextView in the activity; otherwise the cast or the lookup throws.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The launcher's screen, its intro played to the end; returns the screen it opens. */
	private Intent launchAndPlayIntro() throws Exception {
		// The launcher activity is resolved from the manifest rather than named, so the test
		// follows whichever activity the manifest marks as the launcher.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity welcome = Robolectric.buildActivity(c, launch).setup().get();
		VideoView video = (VideoView) welcome.findViewById(R.id.video);
		// The video must be the raw "welcome" resource, addressed by its numeric resource id.
		assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.welcome, shadowOf(video).getVideoPath());
		// Robolectric plays no media, so completion is fired by hand; the listener receives a null
		// player and must finish the screen and start the next one.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertTrue(welcome.isFinishing());
		return shadowOf(welcome).getNextStartedActivity();
	}

	@Test
	public void launchPlaysTheIntroThenOpensTheGuideOnFirstRunAndHomeLater() throws Exception {
		assertEquals(GuidePageAty.class.getName(), launchAndPlayIntro().getComponent().getClassName());
		Robolectric.buildActivity(GuidePageAty.class).setup().destroy();
		assertEquals(HomeMainActivity.class.getName(), launchAndPlayIntro().getComponent().getClassName());
	}

	@Test
	public void backPressedTwiceOnTheIntroClosesIt() {
		WelcomeAty welcome = open(WelcomeAty.class);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		welcome.dispatchKeyEvent(back);
		// The two presses are sent back to back with no time between them.
		welcome.dispatchKeyEvent(back);
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void guideShowsFourPagesWithDotsAndSkipOnTheLastThenStartGoesHome() {
		GuidePageAty guide = open(GuidePageAty.class);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.pager);
		LinearLayout dots = (LinearLayout) guide.findViewById(R.id.dot);
		View skip = guide.findViewById(R.id.del_relat);
		// Four pages and one dot per page; on page 0 only the first dot is enabled, and skip is
		// hidden on a first run.
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(4, dots.getChildCount());
		assertTrue(dots.getChildAt(0).isEnabled());
		assertFalse(dots.getChildAt(1).isEnabled());
		assertEquals(View.INVISIBLE, skip.getVisibility());

		// setCurrentItem notifies the page listener at once, so the dots and skip are updated
		// before the next assertion.
		pager.setCurrentItem(3);
		assertEquals(View.VISIBLE, skip.getVisibility());
		assertTrue(dots.getChildAt(3).isEnabled());
		assertFalse(dots.getChildAt(0).isEnabled());

		// The start button is looked up inside the pager, so it belongs to the last page's layout,
		// which exists once page 3 is current.
		pager.findViewById(R.id.start).performClick();
		assertEquals(HomeMainActivity.class.getName(),
				shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
		assertTrue(guide.isFinishing());
	}

	@Test
	public void guideOnLaterRunsShowsSkipExceptOnTheLastPage() {
		// Writing RUN=false before opening makes this a later run, where skip visibility is the
		// reverse of a first run: shown from page 0, hidden on the last page.
		app.getSharedPreferences("HARMAN", 0).edit().putBoolean("RUN", false).commit();
		GuidePageAty guide = open(GuidePageAty.class);
		View skip = guide.findViewById(R.id.del_relat);
		assertEquals(View.VISIBLE, skip.getVisibility());
		((ViewPager) guide.findViewById(R.id.pager)).setCurrentItem(3);
		assertEquals(View.INVISIBLE, skip.getVisibility());
		((ViewPager) guide.findViewById(R.id.pager)).setCurrentItem(1);
		// Skip from a middle page also goes straight home.
		skip.performClick();
		assertEquals(HomeMainActivity.class.getName(),
				shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void homeShowsTheRecordingStatusAndTheVersion() {
		HomeMainActivity home = open(HomeMainActivity.class);
		// Without ISOK the status reads "no"; the version label is followed by a full-width colon
		// and the hard-coded "1.0.0".
		assertEquals(app.getString(R.string.jbl_record_no), text(home, R.id.tv_record));
		assertEquals(app.getString(R.string.jbl_version_btn) + "：1.0.0", text(home, R.id.tv_vis));

		// The flag is written after the first home is built, so a fresh home is opened to show the
		// recorded state.
		app.getSharedPreferences("HARMAN", 0).edit().putBoolean("ISOK", true).commit();
		assertEquals(app.getString(R.string.jbl_record_yes), text(open(HomeMainActivity.class), R.id.tv_record));
	}

	@Test
	public void settingsFromHomeOpensTheEulaPrivacyAndGuidePages() {
		HomeMainActivity home = open(HomeMainActivity.class);
		home.findViewById(R.id.title_searche_layout).performClick();
		Intent toSettings = shadowOf(home).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), toSettings.getComponent().getClassName());

		// Settings is built from the captured intent, so any extras home put in it reach settings.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, toSettings).setup().get();
		int[] ids = { R.id.eula, R.id.privacy, R.id.tutorial };
		Class<?>[] pages = { EndUserActivity.class, PrivacyActivity.class, GuidePageAty.class };
		// getNextStartedActivity removes one intent per call, so each click must start exactly its
		// matching page, in this order.
		for (int i = 0; i < ids.length; i++) {
			settings.findViewById(ids[i]).performClick();
			assertEquals(pages[i].getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		}
		settings.findViewById(R.id.close_layout).performClick();
		assertTrue(settings.isFinishing());
	}

	@Test
	public void eulaAndPrivacyPagesShowTheirAssetTextAndClose() {
		ActivityController<EndUserActivity> eula = Robolectric.buildActivity(EndUserActivity.class).setup();
		// Both texts are checked only by their opening words, so the rest of each text can change
		// freely.
		assertTrue(text(eula.get(), R.id.text_view).startsWith("License agreement"));
		ActivityController<PrivacyActivity> privacy = Robolectric.buildActivity(PrivacyActivity.class).setup();
		assertTrue(text(privacy.get(), R.id.text_view).startsWith("Privacy policy"));
		privacy.get().findViewById(R.id.close_btn).performClick();
		assertTrue(privacy.get().isFinishing());
	}

	@Test
	public void uploadPageShowsTheVersionAndGoesBack() {
		UpLoadAty page = open(UpLoadAty.class);
		assertEquals("1.0.0", text(page, R.id.tv_version));
		assertEquals(app.getString(R.string.jbl_setting_btn), text(page, R.id.tv_titles));
		// The header layout acts as the back control and finishes the page.
		page.findViewById(R.id.head_layout).performClick();
		assertTrue(page.isFinishing());
	}
}

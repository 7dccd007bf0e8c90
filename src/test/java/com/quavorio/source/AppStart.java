package com.quavorio.source;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as its host does: the launch intent that the package manager gives for the
 * package, with the host's part of the intro video (it plays to its end). It prints the screen
 * that then shows and its title. The README's start command runs it; a plain "mvn test" leaves it
 * out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = launch(intent);
		System.out.println("Launched " + screen.getClass().getSimpleName() + ", playing the intro");
		VideoView video = find(screen.getWindow().getDecorView());
		if (video != null) {
			shadowOf(video).getOnCompletionListener().onCompletion(null);
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next != null)
				screen = launch(next);
		}
		System.out.println("Showing " + screen.getClass().getSimpleName() + ": \"" + screen.getTitle() + "\"");
	}

	@SuppressWarnings("unchecked")
	private static Activity launch(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	private static VideoView find(View v) {
		if (v instanceof VideoView)
			return (VideoView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				VideoView found = find(((ViewGroup) v).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}
}

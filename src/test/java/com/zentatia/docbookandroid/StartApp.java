/*
 * Drives the app through up to eight screens in Robolectric. It first builds the launcher activity
 * resolved from the package manager. Each loop pass lets the main looper run, prints the visible
 * texts, writes a 480x800 PNG and, once only, fills and submits the login form. A screen that
 * finishes hands its result back to the screen that started it, which becomes current again.
 * Otherwise the next started intent is built as the new current screen, and the walk stops when no
 * such intent appears.
 */
package com.zentatia.docbookandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zentatia.docbookandroid.activities.LoginActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the app in Robolectric from the launcher activity its manifest declares and follows the
 * screens it opens, printing each one and saving a screenshot to target/screens. With
 * -Demail=... -Dpassword=... it logs in on the login screen (the server must be running).
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
		// Only the first activity the launcher query returns is used; an empty result throws here.
		Class<? extends Activity> first = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);
		Activity current = Robolectric.buildActivity(first, launch).setup().get();
		Activity caller = null;
		String email = System.getProperty("email");
		// The screen counter grows on every pass, including returns to a caller, so at most eight
		// screens are printed in all.
		for (int screen = 1; screen <= 8 && current != null; screen++) {
			Activity shown = settle(current);
			print(screen, shown);
			// email is cleared after the first attempt, so the form is filled only once even if
			// the login screen comes back.
			if (shown instanceof LoginActivity && email != null && !shown.isFinishing()) {
				((EditText) shown.findViewById(R.id.emailEditView)).setText(email);
				((EditText) shown.findViewById(R.id.passwordEditView)).setText(System.getProperty("password", ""));
				shown.findViewById(R.id.btnLogin).performClick();
				email = null;
				// The loop runs up to 200 idle steps of at least 50 ms each, about 10 s, for the
				// login to finish the screen.
				for (int i = 0; i < 200 && !shown.isFinishing(); i++) {
					idle();
				}
			}
			ShadowActivity shadow = shadowOf(shown);
			// Only one caller is remembered. After a return, caller is null, so a later finish
			// falls through to waiting for a started screen.
			if (shown.isFinishing() && caller != null) {
				shadowOf(caller).receiveResult(shown.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
				current = caller;
				caller = null;
				continue;
			}
			Intent next = shadow.getNextStartedActivity();
			// The loop waits up to 400 steps of at least 50 ms, about 20 s, for the screen to
			// start another one.
			for (int i = 0; i < 400 && next == null; i++) {
				idle();
				next = shadow.getNextStartedActivity();
			}
			if (next == null) {
				break;
			}
			// A screen that is already finishing when it starts the next one is not kept as a
			// caller, so nothing returns to it.
			if (!shown.isFinishing()) {
				caller = shown;
			}
			current = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
	}

	private static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(50);
	}

	private static Activity settle(Activity a) throws InterruptedException {
		// Twenty idle steps, at least one second, let posted work reach the screen before it is
		// printed.
		for (int i = 0; i < 20; i++) {
			idle();
		}
		return a;
	}

	private static void print(int n, Activity a) throws Exception {
		System.out.println("== Screen " + n + ": " + a.getClass().getSimpleName() + " (" + a.getTitle() + ")");
		View root = a.getWindow().getDecorView();
		printTexts(root, "   ");
		// Measuring and laying out at exactly 480 by 800 gives the decor view a size, so it can be
		// drawn into a bitmap of the same size.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		File png = new File(dir, n + "-" + a.getClass().getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   screenshot: " + png.getPath());
	}

	private static void printTexts(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			// The line shows the text, or the hint in brackets when the text is empty; a view with
			// neither prints nothing. Views that are not visible are skipped along with all their
			// children, and every line has the same indent whatever its depth.
			String text = t.getText().length() > 0 ? t.getText().toString() : (t.getHint() != null ? "[" + t.getHint() + "]" : "");
			if (text.length() > 0) {
				System.out.println(indent + v.getClass().getSimpleName() + ": " + text);
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				printTexts(g.getChildAt(i), indent);
			}
		}
	}
}

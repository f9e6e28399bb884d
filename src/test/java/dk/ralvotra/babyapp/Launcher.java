/*
 * Boots the app under Robolectric from SplashScreen and waits for the first BabyAppActivity it
 * reaches. It then prints that screen's visible texts and the message of any dialog still showing,
 * and saves a PNG of the window. Two system properties are read before the splash starts: one sets
 * whether an SD card is present, the other sets the server URL.
 */
package dk.ralvotra.babyapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start command (README): runs the app from its launcher SplashScreen under Robolectric, with the
 * host's part only, and reports the screen reached: its visible texts and target/screen.png.
 * -Dbabyapp.server=URL points the app at a running stub server; -Dbabyapp.sdcard=false starts without SD card.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void start() throws Exception {
		// The SD card is present unless the property is exactly "false", so a missing property
		// means the card is there.
		Host.device(!"false".equals(System.getProperty("babyapp.sdcard")), true);
		String url = System.getProperty("babyapp.server");
		if (url != null && !url.isEmpty()) {
			Utilities.serverUrl = url.endsWith("/") ? url : url + "/";
		}
		Robolectric.buildActivity(SplashScreen.class).setup();
		Activity screen = Host.next(BabyAppActivity.class);
		report(screen);
	}

	static void report(Activity screen) throws Exception {
		System.out.println("Screen reached: " + screen.getClass().getSimpleName());
		texts(screen.getWindow().getDecorView());
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog: " + shadowOf(dialog).getMessage());
		}
		View root = screen.getWindow().getDecorView();
		// Each side is at least 1 because Bitmap.createBitmap rejects a zero width or height,
		// which a window that was never laid out would report.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Relative to the working directory, so the target directory must already exist or the
		// FileOutputStream throws.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screen.png");
	}

	static void texts(View v) {
		// A view that is not VISIBLE is skipped together with its whole subtree, so texts inside a
		// hidden container are never printed.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}

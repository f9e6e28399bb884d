package dk.ralvotra.babyapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/** The host's part of a device under Robolectric: data folder, SD card, wifi, tabs, threads, stub server. */
public final class Host {
	static final String SDCARD = "/sdcard";
	static final String DB = "/data/data/dk.ralvotra.babyapp/databases/BabyAppDB";
	static Process server;

	private Host() {}

	/** Data folder, mounted SD card with free space at /sdcard (and /mnt/sdcard), wifi connected. */
	public static void device(boolean sdCard, boolean wifi) throws Exception {
		new File("/data/data/dk.ralvotra.babyapp/databases").mkdirs();
		new File(DB).delete();
		deleteTree(new File(SDCARD));
		new File(SDCARD).mkdirs();
		Path mnt = Paths.get("/mnt/sdcard");
		if (!Files.isSymbolicLink(mnt)) {
			new File("/mnt").mkdirs();
			Files.deleteIfExists(mnt);
			Files.createSymbolicLink(mnt, Paths.get(SDCARD));
		}
		ShadowEnvironment.setExternalStorageDirectory(Paths.get(SDCARD));
		ShadowEnvironment.setExternalStorageState(sdCard ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
		ShadowStatFs.registerStats(SDCARD, 100000, 100000, 100000);
		setWifi(wifi);
	}

	public static void setWifi(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	/** Starts stubs/server.py on a free port and points the app at it. */
	public static void startServer() throws Exception {
		stopServer();
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		server = new ProcessBuilder("python3", "stubs/server.py", String.valueOf(port)).inheritIO().start();
		Utilities.serverUrl = "http://localhost:" + port + "/";
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("localhost", port)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("stub server did not start");
	}

	public static void stopServer() throws Exception {
		if (server != null) {
			server.destroy();
			server.waitFor();
			server = null;
		}
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper and waits for AsyncTasks until nothing is left, or until cond holds. */
	public static void settle(BooleanSupplier cond, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		int quiet = 0;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond != null ? cond.getAsBoolean() : (pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
					&& shadowOf(Looper.getMainLooper()).isIdle() && ++quiet > 3)) {
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
			Thread.sleep(50);
		}
		if (cond != null) {
			throw new AssertionError("condition not reached in " + millis + " ms");
		}
	}

	public static void settle() throws InterruptedException {
		settle(null, 60000);
	}

	/** Waits for the next activity the app starts. */
	public static Intent nextIntent() throws InterruptedException {
		Intent[] found = new Intent[1];
		settle(() -> (found[0] = shadowOf(app()).getNextStartedActivity()) != null, 60000);
		return found[0];
	}

	/** Waits for the next activity the app starts and builds it, as Android would. */
	public static <T extends Activity> T next(Class<T> type) throws InterruptedException {
		Intent intent = nextIntent();
		if (!intent.getComponent().getClassName().equals(type.getName())) {
			throw new AssertionError("started " + intent.getComponent().getClassName());
		}
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		settle();
		return activity;
	}

	/** Starts the app from its launcher and returns the screen after the splash. */
	public static BabyAppActivity start() throws InterruptedException {
		Robolectric.buildActivity(SplashScreen.class).setup();
		return next(BabyAppActivity.class);
	}

	public static void type(Activity a, int id, String text) {
		((android.widget.EditText) a.findViewById(id)).setText(text);
	}

	public static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** A new user signs up from the start screen; returns the screen the sync opens (welcome). */
	public static BabyAppActivity signUp(String mail, String pass) throws InterruptedException {
		BabyAppActivity start = start();
		click(start, R.id.btnNewUser);
		type(start, R.id.txtEmail, mail);
		type(start, R.id.txtPassword, pass);
		type(start, R.id.txtRePassword, pass);
		click(start, R.id.btnSignUp);
		return next(BabyAppActivity.class);
	}

	/** A user signs in from the start screen; returns the intent the sync starts (MainActivity). */
	public static Intent signIn(String mail, String pass) throws InterruptedException {
		BabyAppActivity start = start();
		click(start, R.id.btnExistingUser);
		type(start, R.id.txtEmail, mail);
		type(start, R.id.txtPassword, pass);
		click(start, R.id.btnSignIn);
		return nextIntent();
	}

	/** A signed-up user with synced content and one child, stored and made active as the app does; returns its id. */
	public static int userWithChild(String mail, String name, int gender, String dob) throws Exception {
		signUp(mail, "hemmelig");
		DataBaseHelper db = new DataBaseHelper(app());
		db.openDataBase();
		db.insertIntoChildren(1, "", name, gender, dob, 3500.0, 52.0, 2);
		int id = new Utilities().getLastIntegerRecordFromCursor(db.selectChildIdByName(name), 0);
		db.close();
		prefs().edit().putString("active_child", String.valueOf(id)).commit();
		return id;
	}

	/** Opens the tabs (MainActivity) with the given intent's extras and builds the selected tab. */
	public static Activity main(Intent intent) throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		settle();
		return tab(main);
	}

	/** Builds the selected tab's activity with the tab activity as its parent, as LocalActivityManager does. */
	public static Activity tab(MainActivity main) throws Exception {
		TabHost host = main.getTabHost();
		TabSpec spec = shadowOf(host).getCurrentTabSpec();
		Intent intent = shadowOf(spec).getContentAsIntent();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		org.robolectric.android.controller.ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent);
		shadowOf(c.get()).setParent(main);
		Activity child = c.setup().get();
		settle();
		return child;
	}

	public static File sd(String path) {
		return new File(SDCARD + "/BabyApp/" + path);
	}

	static void deleteTree(File f) {
		File[] kids = f.listFiles();
		if (kids != null && !Files.isSymbolicLink(f.toPath())) {
			for (File k : kids) {
				deleteTree(k);
			}
		}
		f.delete();
	}

	public static String text(Activity a, int id) {
		return ((android.widget.TextView) a.findViewById(id)).getText().toString();
	}

	/** The message of the latest dialog, "" when none. */
	public static String dialogMessage() {
		android.app.Dialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
		return d instanceof android.app.AlertDialog && shadowOf((android.app.AlertDialog) d).getMessage() != null
				? shadowOf((android.app.AlertDialog) d).getMessage().toString() : "";
	}

	public static android.content.SharedPreferences prefs() {
		return app().getSharedPreferences("customPreferences", 0);
	}

	/** Rows the query finds in the app's database. */
	public static int count(String sql) {
		android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(DB, null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
		android.database.Cursor c = db.rawQuery(sql, null);
		int n = c.getCount();
		c.close();
		db.close();
		return n;
	}
}

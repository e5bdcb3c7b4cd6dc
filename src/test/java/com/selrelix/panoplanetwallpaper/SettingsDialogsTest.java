/*
 * Robolectric tests that start the wallpaper service and its preview engine, open the settings
 * activity, tap a preference entry by its position and then click rows in the ListView of the
 * dialog that opens. The helpers share one flow: image writes 2:1 PNG files into a fresh temporary
 * folder, openSettings and idle run the main looper by hand, and waitFor polls until background
 * loaders have posted their results. The server tests serve that folder with PanoPlanetServer on a
 * free loopback port and reach it through the JVM's HTTP proxy properties. The stop method clears
 * those properties after each test. Preferences are read and written through
 * WallpaperTest.prefs().
 */
package com.selrelix.panoplanetwallpaper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.DialogPreference;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.PanoPlanetServer;

/** The settings screen's dialogs, opened from their entries and clicked as a person does. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDialogsTest {
	/**
	 * Positions of the entries on the preference screen. StartTest checks that 5 is a Browser, 6 a
	 * URLBrowser and 8 a ChangeLog.
	 */
	private static final int SD_CARD = 5, SERVER = 6, CHANGE_LOG = 8;
	private PanoPlanetWallpaper wallpaper;
	private LiveWallpaperSettings settings;
	private File folder;
	private HttpServer server;

	@Before
	public void startWallpaper() throws Exception {
		// The chooser runs the wallpaper's preview engine before its settings open.
		wallpaper = Robolectric.buildService(PanoPlanetWallpaper.class).create().get();
		wallpaper.onCreateEngine();
		// Each test gets its own folder, so one test's files never show up in another test's
		// listing.
		folder = Files.createTempDirectory("panoramas").toFile();
	}

	@After
	public void stop() {
		if (server != null) server.stop(0);
		// Proxy properties are JVM-wide, so they are cleared here to keep later tests from sending
		// HTTP to a stopped or closed port.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private File image(String path) throws Exception {
		return image(path, 200);
	}

	/**
	 * The height is half the width, the 2:1 shape of a panorama: a width of 2000 gives a 2000x1000
	 * bitmap.
	 */
	private File image(String path, int width) throws Exception {
		File file = new File(folder, path);
		// Creates subfolders named in the path, such as "sub" or ".hidden", before the file is
		// written.
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, width / 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	private void openSettings() {
		settings = Robolectric.buildActivity(LiveWallpaperSettings.class).setup().get();
		// Runs whatever the activity posted while it was set up.
		idle();
	}

	private static void idle() {
		// Robolectric's main looper here runs posted work only when it is idled, so each tap is
		// followed by a call to this.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls at most 500 times with 10 ms sleeps, which is about 5 s. It idles each time so
		// that results that workers post to the main looper get delivered.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		// A timeout fails here; the final idle runs anything that the last check's delivery
		// posted.
		assertTrue(done.getAsBoolean());
		idle();
	}

	/** Taps the settings entry at position, then returns the list in the dialog that it opens. */
	private ListView open(int position) {
		// The position doubles as the row id; no row view is passed.
		settings.getListView().performItemClick(null, position, position);
		idle();
		// Looks the dialog up through its preference after the tap, then searches its decor view
		// for the list.
		return find(dialog(position).getWindow().getDecorView(), ListView.class);
	}

	private Dialog dialog(int position) {
		// getDialog gives null once the dialog is dismissed, which the tests use to check that a
		// pick closed it.
		return ((DialogPreference) settings.getPreferenceScreen().getPreference(position)).getDialog();
	}

	/**
	 * Depth-first search in child order that counts the view itself. It returns the first match,
	 * or null when there is none.
	 */
	private static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view)) return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) return found;
			}
		return null;
	}

	private static void click(ListView list, int row) {
		list.performItemClick(null, row, row);
		idle();
	}

	private static String label(ListView list, int row) {
		View view = list.getAdapter().getView(row, null, list);
		TextView label = view.findViewById(R.id.label);
		// A row without an R.id.label child is taken to be a TextView itself.
		return (label != null ? label : (TextView) view).getText().toString();
	}

	private static Bitmap thumb(ListView list, int row) {
		ImageView icon = list.getAdapter().getView(row, null, list).findViewById(R.id.icon);
		return ((BitmapDrawable) icon.getDrawable()).getBitmap();
	}

	private static ArrayList<String> labels(ListView list) {
		ArrayList<String> labels = new ArrayList<>();
		for (int row = 0; row < list.getAdapter().getCount(); row++) labels.add(label(list, row));
		return labels;
	}

	private String imagePath() {
		return WallpaperTest.prefs().getString("image_path", null);
	}

	private void decodedImageIsFresh() throws Exception {
		// Decodes the file "image" in the app's private storage. Tests delete it before a pick, so
		// a 1024x512 result shows the pick wrote it again.
		Bitmap image = BitmapFactory.decodeStream(wallpaper.openFileInput("image"));
		assertEquals(1024, image.getWidth());
		assertEquals(512, image.getHeight());
	}

	@Test
	public void sdCardBrowserEntersFoldersAndPicksAFile() throws Exception {
		image("b.jpg");
		image("a.png");
		File picked = image("sub/c.jpeg");
		image(".hidden/d.png");
		new File(folder, "notes.txt").createNewFile();
		// The browser starts in images_path, set here before the settings open.
		WallpaperTest.prefs().edit().putString("images_path", folder.getPath()).commit();
		openSettings();

		ListView list = open(SD_CARD);
		MyArrayAdapter adapter = (MyArrayAdapter) list.getAdapter();
		waitFor(() -> adapter.thumbs.size() == 2);
		// The hidden folder and notes.txt are absent. ".." comes first, then folders, then files
		// by name.
		assertEquals(Arrays.asList("..", "sub", "a.png", "b.jpg"), labels(list));
		// The 200 px wide thumbnail of a.png is shown 72 px wide.
		assertEquals(72, thumb(list, 2).getWidth());

		// Row 1 is "sub"; its one image gives one thumbnail.
		click(list, 1);
		waitFor(() -> adapter.thumbs.size() == 1);
		assertEquals(Arrays.asList("..", "c.jpeg"), labels(list));
		// Row 0, "..", goes back up to the folder shown before.
		click(list, 0);
		assertEquals(Arrays.asList("..", "sub", "a.png", "b.jpg"), labels(list));
		click(list, 1);

		wallpaper.deleteFile("image");
		// Back inside sub, row 1 is c.jpeg.
		click(list, 1);
		assertEquals(picked.getAbsolutePath(), imagePath());
		assertNull(dialog(SD_CARD));
		decodedImageIsFresh();
	}

	@Test
	public void sdCardThumbnailsStayWithTheFolderShown() throws Exception {
		// Twenty 2000x1000 images load slowly enough that the click into sub lands while the first
		// folder's thumbnails are still being made.
		File big = image("0.png", 2000);
		for (int i = 1; i < 20; i++) Files.copy(big.toPath(), new File(folder, i + ".png").toPath());
		image("sub/c.jpeg");
		WallpaperTest.prefs().edit().putString("images_path", folder.getPath()).commit();
		openSettings();

		ListView list = open(SD_CARD);
		MyArrayAdapter adapter = (MyArrayAdapter) list.getAdapter();
		click(list, 1); // into sub while the first folder's thumbnails still load
		waitFor(() -> adapter.thumbs.size() >= 1);
		Thread.sleep(1000); // time for the first folder's loader to add what it would
		// Only c.jpeg's thumbnail may remain. One left over from the first folder would make the
		// count larger than 1.
		assertEquals(1, adapter.thumbs.size());
	}

	private void proxyTo(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	@Test
	public void serverBrowserFollowsTheCatalogue() throws Exception {
		image("a.jpg");
		image("b.png");
		image("city/c.jpg");
		server = PanoPlanetServer.start(folder, 0);
		proxyTo(server.getAddress().getPort());
		openSettings();

		ListView list = open(SERVER);
		URLArrayAdapter adapter = (URLArrayAdapter) list.getAdapter();
		// Three thumbnails: a.jpg, b.png and the city folder's, which the catalogue takes from its
		// first image.
		waitFor(() -> adapter.urlThumb.size() == 3 && adapter.thumbs.size() == 3);
		assertEquals(Arrays.asList("..", "city", "a.jpg", "b.png"), labels(list));
		assertEquals(72, thumb(list, 3).getWidth());

		// No idle here, so the worker's result is not yet delivered when the counts are compared.
		list.performItemClick(null, 1, 1); // into city, loaded on a worker while the list shows the root
		// Gives the worker up to 300 ms while the adapter still holds the root's 4 rows.
		for (int i = 0; i < 30 && adapter.getCount() == 4; i++) Thread.sleep(10);
		// The list must report the adapter's count even before the main looper is idled.
		assertEquals(list.getCount(), adapter.getCount());
		waitFor(() -> adapter.urlThumb.size() == 1 && adapter.thumbs.size() == 1);
		assertEquals(Arrays.asList("..", "c.jpg"), labels(list));
		click(list, 0);
		waitFor(() -> adapter.urlThumb.size() == 3 && adapter.thumbs.size() == 3);
		assertEquals(Arrays.asList("..", "city", "a.jpg", "b.png"), labels(list));

		wallpaper.deleteFile("image");
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/b.png";
		click(list, 3);
		// The download runs in the background, so the test polls until the preference holds the
		// URL.
		waitFor(() -> url.equals(imagePath()));
		decodedImageIsFresh();
		assertNull(dialog(SERVER));
	}

	@Test
	public void serverDownOffersARetry() throws Exception {
		image("a.jpg");
		int closed;
		// Binds a free port and then closes it, so a connection to it is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		proxyTo(closed);
		openSettings();

		ListView list = open(SERVER);
		URLArrayAdapter adapter = (URLArrayAdapter) list.getAdapter();
		// Reads row 1 only when it exists; its text is the error row that offers a retry.
		waitFor(() -> "can't connect to server ...\nCLICK TO RETRY".equals(adapter.getCount() > 1 ? label(list, 1) : null));

		server = PanoPlanetServer.start(folder, 0);
		proxyTo(server.getAddress().getPort());
		// With a server now listening behind the proxy, clicking the error row loads the catalogue
		// again.
		click(list, 1);
		waitFor(() -> adapter.thumbs.size() == 1);
		assertEquals(Arrays.asList("..", "a.jpg"), labels(list));
	}

	@Test
	public void changeLogShowsFormattedText() {
		openSettings();
		open(CHANGE_LOG);
		// The change log's text is in the dialog's standard message view.
		CharSequence text = ((TextView) dialog(CHANGE_LOG).findViewById(android.R.id.message)).getText();
		assertTrue(text instanceof Spanned);
		// Spans and no "<" mean the markup was rendered rather than shown as text.
		assertTrue(((Spanned) text).getSpans(0, text.length(), Object.class).length > 0);
		assertFalse(text.toString().contains("<"));
		assertTrue(text.toString().startsWith("1.0"));
	}

	@Test
	public void getImagesListsTheImagesOfTheFolder() throws Exception {
		image("b.JPG");
		image("a.png");
		image("c.jpeg");
		image("sub/d.png");
		new File(folder, "notes.txt").createNewFile();
		openSettings();
		// Sets the static folder path directly instead of going through the preference.
		LiveWallpaperSettings.images_path = folder.getPath();
		ArrayList<CharSequence>[] images = settings.getImages();
		// images[1] holds the names sorted, and the uppercase extension counts. The subfolder and
		// the text file are left out.
		assertEquals(Arrays.asList("a.png", "b.JPG", "c.jpeg"), images[1]);
		// images[0] holds the full paths, in the same order.
		assertEquals(new File(folder, "a.png").getPath(), images[0].get(0));

		LiveWallpaperSettings.images_path = new File(folder, "missing").getPath();
		// A missing folder gives null, not empty lists.
		assertNull(settings.getImages());
	}
}

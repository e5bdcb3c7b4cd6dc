/*
 * Robolectric tests that start each entry point as Android would: the launcher activity, the
 * wallpaper service with its GL engine, and the settings activity.
 */
package com.selrelix.panoplanetwallpaper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;

import net.rbgrn.gl.GLWallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Each entry point, started as its Android host starts it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherOpensTheWallpaperChooserAndFinishes() {
		Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, next.getAction());
		// The launcher also shows the R.string.scroll toast before finishing.
		assertEquals(launcher.getString(R.string.scroll), ShadowToast.getTextOfLatestToast());
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void wallpaperStartsExpiredWithTheDefaultPanorama() throws Exception {
		PanoPlanetWallpaper service = Robolectric.buildService(PanoPlanetWallpaper.class).create().get();
		GLWallpaperService.GLEngine engine = (GLWallpaperService.GLEngine) service.onCreateEngine();
		assertEquals("NEW VERSION AVAILABLE ON MARKET", ShadowToast.getTextOfLatestToast());
		// On engine creation the default panorama is decoded into the private file "image" at
		// 1024x512.
		Bitmap image = BitmapFactory.decodeStream(service.openFileInput("image"));
		assertEquals(1024, image.getWidth());
		assertEquals(512, image.getHeight());

		// Cleared first so that only this run's onSurfaceChanged can set it. The GL thread renders
		// on its own thread, so the test polls for up to 2 s.
		Sphere.newTexture = false;
		engine.onCreate(null);
		engine.onSurfaceCreated(null);
		engine.onSurfaceChanged(null, 0, 480, 800);
		for (int i = 0; i < 200 && !Sphere.newTexture; i++) Thread.sleep(10);
		assertTrue("the renderer's onSurfaceChanged ran", Sphere.newTexture);

		AtomicInteger calls = new AtomicInteger();
		// A GL10 proxy that counts every call and returns null.
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(p, m, a) -> { calls.incrementAndGet(); return null; });
		((GLRenderer) WallpaperTest.field(service, "renderer")).onDrawFrame(gl);
		// No GL calls means onDrawFrame drew nothing in this state.
		assertEquals(0, calls.get());
		// Stops the engine's GL thread and waits for it to end.
		engine.onDestroy();
	}

	@Test
	public void settingsScreenListsEveryEntry() {
		LiveWallpaperSettings settings = Robolectric.buildActivity(LiveWallpaperSettings.class).setup().get();
		PreferenceScreen root = settings.getPreferenceScreen();
		for (String key : new String[] { "preference_input", "multitouch_zoom", "image_quality", "proj_quality", "image_path" })
			assertTrue(key, root.findPreference(key) instanceof ListPreference);
		// Nine entries in all. The positions match the ones that SettingsDialogsTest taps.
		assertEquals(9, root.getPreferenceCount());
		assertTrue(root.getPreference(5) instanceof Browser);
		assertTrue(root.getPreference(6) instanceof URLBrowser);
		assertTrue(root.getPreference(8) instanceof ChangeLog);
	}
}

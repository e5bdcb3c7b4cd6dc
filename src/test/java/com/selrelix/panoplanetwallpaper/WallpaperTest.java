/*
 * Robolectric tests that drive PanoPlanetWallpaper through its service controller, its engine's
 * touch and offset events, and preference writes. Results are read from the renderer's statics,
 * the decoded "image" file, toasts, the sensor manager, and private fields reached by reflection.
 * Each test creates the service, then the engine. The @After method destroys the last engine,
 * which ends its GL thread. The field and prefs helpers are shared with the other test classes.
 */
package com.selrelix.panoplanetwallpaper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;

import java.io.OutputStream;
import java.lang.reflect.Field;

import net.rbgrn.gl.GLWallpaperService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

/** The running wallpaper, driven through its engine and its preferences as Android drives them. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
	/**
	 * Kept so tests can destroy the service itself, apart from its engine.
	 */
	private ServiceController<PanoPlanetWallpaper> controller;
	private PanoPlanetWallpaper service;
	private GLWallpaperService.GLEngine engine;

	private void create() {
		controller = Robolectric.buildService(PanoPlanetWallpaper.class).create();
		service = controller.get();
	}

	private void startEngine() {
		engine = (GLWallpaperService.GLEngine) service.onCreateEngine();
	}

	@After
	public void endEngine() {
		if (engine != null) engine.onDestroy();
	}

	/**
	 * getDeclaredField looks only at the object's own class, not at its superclasses.
	 */
	static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	static SharedPreferences prefs() {
		// The same file and mode as the service's PREFERENCES.
		return RuntimeEnvironment.getApplication().getSharedPreferences(PanoPlanetWallpaper.PREFERENCES, Context.MODE_PRIVATE);
	}

	private static void set(String key, String value) {
		// commit writes before returning, so the next step sees the value.
		prefs().edit().putString(key, value).commit();
	}

	private Bitmap image() throws Exception {
		return BitmapFactory.decodeStream(service.openFileInput("image"));
	}

	private static MotionEvent touch(int action, float y) {
		// One pointer at x 100 and the given y.
		return MotionEvent.obtain(0, 0, action, 100, y, 0);
	}

	private static MotionEvent twoFingers(int action, int firstId, float x2) {
		MotionEvent.PointerProperties[] p = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] c = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		p[0].id = firstId;
		p[1].id = firstId + 1;
		c[0].x = 100;
		c[1].x = x2;
		// Two pointers with ids firstId and firstId + 1, at x 100 and x2, both at y 0.
		return MotionEvent.obtain(0, 0, action, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchAndScrollMoveTheView() throws Exception {
		create();
		startEngine();
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 200, 0));
		assertEquals(30, GLRenderer.y, 0.01); // 100 px at angle 120: 50 * 120 / 200
		// The 100 px leftward drag moves x by the same 30, with a minus sign.
		assertEquals(-30, GLRenderer.x, 0.01);

		// A second finger joins at index 1, 100 px from the first, which sets the starting spread.
		engine.onTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 0, 200));
		engine.onTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 0, 400));
		assertEquals(100, GLRenderer.angle, 0.01); // spread by 200 px: 20 degrees in
		// A third finger came and the first one left: ids 1 and 2 at indexes 0 and 1.
		engine.onTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 1, 300));
		assertEquals(110, GLRenderer.angle, 0.01); // closed by 100 px: 10 degrees out
		// A finger down at index 0, below the id held, sets the baseline: 300 px.
		engine.onTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN, 0, 400));
		engine.onTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 0, 400));
		assertEquals(110, GLRenderer.angle, 0.01);

		set(PanoPlanetWallpaper.PREFERENCE_MULTITOUCH, "tap");
		engine.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
		engine.onTouchEvent(touch(MotionEvent.ACTION_UP, 100));
		engine.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
		engine.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 180));
		assertEquals(120, GLRenderer.angle, 0.01); // slid down 80 px: 10 degrees out
		assertEquals(-30, GLRenderer.x, 0.01);

		set(PanoPlanetWallpaper.PREFERENCE_INPUT, "Screen");
		engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, -480, 0);
		assertEquals(192, ((GLRenderer) field(service, "renderer")).screenY); // 480 / 3 * 120 / 100
	}

	@Test
	public void positionIsSavedOnDestroyAndRestored() {
		create();
		startEngine();
		GLRenderer.x = 12;
		GLRenderer.y = 34;
		GLRenderer.angle = 56;
		controller.destroy();
		// Zeroed after the save, so values read back can only come from the restore.
		GLRenderer.x = GLRenderer.y = GLRenderer.angle = 0;
		// Ends the old engine before the new service starts.
		engine.onDestroy();
		create();
		startEngine();
		assertEquals(12, GLRenderer.x, 0);
		assertEquals(34, GLRenderer.y, 0);
		assertEquals(56, GLRenderer.angle, 0);
	}

	@Test
	public void aCrashOnTheLastDecodeDropsTheQuality() throws Exception {
		// Set before creation, as if the last decode had crashed. The test expects half the
		// default size, 512x256, and the flag cleared.
		prefs().edit().putBoolean(PanoPlanetWallpaper.CRASH_TEST, true).commit();
		create();
		startEngine();
		assertTrue(ShadowToast.showedToast("CRASH DETECTED"));
		assertEquals(512, image().getWidth());
		assertEquals(256, image().getHeight());
		assertFalse(prefs().getBoolean(PanoPlanetWallpaper.CRASH_TEST, true));
	}

	@Test
	public void settingChangesReachTheRunningWallpaper() throws Exception {
		create();
		startEngine();
		set(PanoPlanetWallpaper.PREFERENCE_IMAGE_QUALITY, "2048x1024");
		assertEquals(2048, image().getWidth());
		assertEquals(1024, image().getHeight());

		// Deleted, so a 2048 width below shows that the new choice was decoded at the quality
		// already set.
		service.deleteFile("image");
		set(PanoPlanetWallpaper.PREFERENCE_IMAGE_PATH, "default3");
		assertEquals(2048, image().getWidth());

		set(PanoPlanetWallpaper.PREFERENCE_PROJECTION, "3");
		// The projection value reaches the sphere's sphereQuality field, read by nested
		// reflection.
		assertEquals(3, field(field(service, "sphere"), "sphereQuality"));
	}

	@Test
	public void qualityOfADownloadedImageAppliesOnTheNextDownload() throws Exception {
		create();
		// A 64x32 JPEG stands as the downloaded image, with an http path chosen.
		try (OutputStream out = service.openFileOutput("image", 0)) {
			Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		}
		set(PanoPlanetWallpaper.PREFERENCE_IMAGE_PATH, "http://localhost/pano.jpg");
		startEngine();
		set(PanoPlanetWallpaper.PREFERENCE_IMAGE_QUALITY, "2048x1024");
		// Only the re_download toast shows; the image stays 64 wide until the next download.
		assertEquals(service.getString(R.string.re_download), ShadowToast.getTextOfLatestToast());
		assertEquals(64, image().getWidth());
	}

	@Test
	public void orientationInputRunsTheSensors() {
		create();
		// Sensors are added before the engine starts so that Orientation input can register with
		// them.
		ShadowSensorManager sensorManager = shadowOf((SensorManager) service.getSystemService(Context.SENSOR_SERVICE));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		sensorManager.addSensor(accelerometer);
		sensorManager.addSensor(magnetic);
		startEngine();

		set(PanoPlanetWallpaper.PREFERENCE_INPUT, "Orientation");
		assertEquals(service.getString(R.string.battery), ShadowToast.getTextOfLatestToast());
		assertTrue(GLRenderer.orientation);
		assertTrue(sensorManager.hasListener(PanoPlanetWallpaper.sensors, accelerometer));
		assertTrue(sensorManager.hasListener(PanoPlanetWallpaper.sensors, magnetic));

		// Lying flat, top towards the magnetic north: no rotation.
		sensorManager.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, 9.81f }).build());
		sensorManager.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[] { 0, 20, -40 }).build());
		// r is a 4x4 matrix; indexes 0, 5 and 10 are its diagonal, all 1 when there is no
		// rotation.
		float[] r = new float[16];
		assertTrue(Sensors.getRotationMatrix(r, null));
		assertEquals(1, r[0], 1e-4);
		assertEquals(1, r[5], 1e-4);
		assertEquals(1, r[10], 1e-4);

		// The preview's engine goes, the set wallpaper's comes with Orientation already running.
		Sensors preview = PanoPlanetWallpaper.sensors;
		engine.onDestroy();
		startEngine();
		// The old engine's listener was unregistered when it was destroyed.
		assertFalse(sensorManager.hasListener(preview));
		assertTrue(sensorManager.hasListener(PanoPlanetWallpaper.sensors, accelerometer));

		set(PanoPlanetWallpaper.PREFERENCE_INPUT, "Touch");
		// Switching to Touch unregisters the sensors and clears the orientation flag.
		assertFalse(sensorManager.hasListener(PanoPlanetWallpaper.sensors));
		assertFalse(GLRenderer.orientation);

		set(PanoPlanetWallpaper.PREFERENCE_INPUT, "Orientation");
		// Destroying the service unregisters the sensors even with Orientation still chosen.
		controller.destroy();
		assertFalse(sensorManager.hasListener(PanoPlanetWallpaper.sensors));
	}

	@Test
	public void aMissingOrBrokenImageFileResetsTheImageChoice() throws Exception {
		create();
		startEngine();
		set(PanoPlanetWallpaper.PREFERENCE_IMAGE_PATH, "default2");
		// With the file gone, setBitmap fails, sets the choice back to default1 and shows "ERROR".
		service.deleteFile("image");
		assertFalse(Sphere.setBitmap());
		assertEquals("default1", prefs().getString(PanoPlanetWallpaper.PREFERENCE_IMAGE_PATH, null));
		assertEquals("ERROR", ShadowToast.getTextOfLatestToast());

		set(PanoPlanetWallpaper.PREFERENCE_IMAGE_PATH, "default2");
		// Bytes that are not an image, so decoding gives null.
		try (OutputStream out = service.openFileOutput("image", 0)) {
			out.write("not an image".getBytes());
		}
		ShadowBitmapFactory.setAllowInvalidImageData(false); // decodes as Android does: null
		assertFalse(Sphere.setBitmap());
		assertEquals("default1", prefs().getString(PanoPlanetWallpaper.PREFERENCE_IMAGE_PATH, null));
	}
}

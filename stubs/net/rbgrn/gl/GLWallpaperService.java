/*
 * Stand-in for the GL wallpaper engine library that the wallpaper was built on, which no registry
 * serves: a WallpaperService whose engine hands the host's surface, touch and scroll events to a
 * Renderer drawn by a GLThread. Only the members that the app and the Android host call.
 */
package net.rbgrn.gl;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

public abstract class GLWallpaperService extends WallpaperService {

	/** The GLSurfaceView.Renderer calls, plus the wallpaper's scroll, thread and touch ones. */
	public interface Renderer extends GLSurfaceView.Renderer {
		void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep,
				int xPixelOffset, int yPixelOffset);

		void sendGlThread(GLThread glThread);

		void onTouchEvent(MotionEvent e);
	}

	public class GLEngine extends Engine {
		private Renderer renderer;
		private GLThread glThread;

		public void setRenderer(Renderer renderer) {
			this.renderer = renderer;
			glThread = new GLThread(renderer);
			renderer.sendGlThread(glThread);
			glThread.start();
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			setTouchEventsEnabled(true);
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			glThread.surfaceCreated();
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			glThread.onWindowResize(width, height);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			glThread.surfaceDestroyed();
			super.onSurfaceDestroyed(holder);
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			renderer.onTouchEvent(event);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep,
				float yOffsetStep, int xPixelOffset, int yPixelOffset) {
			renderer.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset,
					yPixelOffset);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			glThread.requestExitAndWait();
		}
	}
}

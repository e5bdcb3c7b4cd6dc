/*
 * Stand-in for the GL wallpaper engine's render thread. The GPU is a device that this host lacks,
 * so the renderer gets a GL10 that draws nothing, and a frame takes one display refresh, as a
 * buffer swap would. The thread's rules are the real ones: onSurfaceCreated once a surface exists,
 * onSurfaceChanged on each new size, then onDrawFrame every frame when rendering continuously, and
 * when dirty only as setRenderMode or a surface change asks.
 */
package net.rbgrn.gl;

import android.opengl.GLSurfaceView;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

public class GLThread extends Thread {
	private static final long FRAME_MS = 16;

	private final GLWallpaperService.Renderer renderer;
	private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] { GL10.class }, (proxy, method, args) -> method.getReturnType() == int.class ? 0
					: method.getReturnType() == boolean.class ? Boolean.FALSE : null);

	private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
	private boolean hasSurface, created, sizeChanged, requestRender, exit;
	private int width, height;

	public GLThread(GLWallpaperService.Renderer renderer) {
		super("GLThread");
		this.renderer = renderer;
	}

	public synchronized void setRenderMode(int renderMode) {
		if (this.renderMode != renderMode) {
			this.renderMode = renderMode;
			requestRender = true;
			notifyAll();
		}
	}

	public synchronized void surfaceCreated() {
		hasSurface = true;
		created = false;
		notifyAll();
	}

	public synchronized void onWindowResize(int width, int height) {
		this.width = width;
		this.height = height;
		sizeChanged = true;
		notifyAll();
	}

	public synchronized void surfaceDestroyed() {
		hasSurface = false;
		notifyAll();
	}

	public void requestExitAndWait() {
		synchronized (this) {
			exit = true;
			notifyAll();
		}
		try {
			join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void run() {
		try {
			while (true) {
				boolean create, change;
				int w, h;
				synchronized (this) {
					while (!exit && !(hasSurface && (!created || sizeChanged || requestRender
							|| renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY))) {
						wait();
					}
					if (exit) {
						return;
					}
					create = !created;
					change = sizeChanged || create;
					created = true;
					sizeChanged = false;
					requestRender = false;
					w = width;
					h = height;
				}
				if (create) {
					renderer.onSurfaceCreated(gl, null);
				}
				if (change) {
					renderer.onSurfaceChanged(gl, w, h);
				}
				renderer.onDrawFrame(gl);
				Thread.sleep(FRAME_MS);
			}
		} catch (InterruptedException e) {
			// Ends the thread.
		}
	}
}

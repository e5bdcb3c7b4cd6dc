package com.selrelix.panoplanetwallpaper;

import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import net.rbgrn.gl.GLThread;
import net.rbgrn.gl.GLWallpaperService;

/**
 * Android uses openGL ES 1.0 . 
 * 
 * It draws the sphere given through setSphere, either in polar view (moved by touch)
 * or in orientation view (moved by the sensors).
 */
public class GLRenderer  implements  GLSurfaceView.Renderer, GLWallpaperService.Renderer{

	/**
	 * Must stay above zero, since onDrawFrame divides 1000 by it. At 30, each frame takes at least
	 * 33 ms.
	 */
	public static int FPS = 30 ;           // The maximum number of frames drawn per second
	public static float x = 0 ;            // The rotation on x axis.
	public static float y = 0 ;            // The rotation on y axis.
	public static float z = 0 ;			   // The rotation on z axis.
	public static float angle = 140 ;	   // The zoom on the image.
	public static boolean orientation = true ; // If true, the sensors sill be used for rotation alone.
	public static boolean touch = true ;       //If true, it will be possible to move the image with touch screen.
	public static boolean multitouch = true ;  //If true, the image will zoom in/out
	public static boolean tapNSlide = true ;	// If true, you can zoom in/out by a double tap. If you're using the Tap'n slide, you can't use the simple touch function.
	public static boolean screen = true ;		// If true, the screen is scrolleable and the wallpaper will be bigger than the screen. If false, it will be strict.

	public static GLThread glThread;
	
	/**
	 * Example: a moving frame sets 2, then still frames give 1, 0 and -1, so the switch happens on
	 * the third still frame.
	 */
	public static short noChangeCounter = 0; //Set to 2 whenever the camera moves, decreased on each still frame. Below 0 outside orientation view, the renderer goes to render when dirty mode.
	private Sphere sphere;
	private float distance = -9.9f; // The default distance of the sphere.
	  private float ratio;
	  private float oldX = x ;    // The x coordinate on previous frame
	  private float oldY = y ;    // The y coordinate on previous frame
	  float[] R = new float[16];  // The orientation matrix.
	  private float oldAngle = angle; // The angle on previous frame
	  boolean landscape = false ;     // Boolean to know if we are in landscape mode.
	  double lastTouchSpace, lastTouchX, lastTouchY ; //Variables needed to keep trac of the last touch event
	  boolean left = false ;		 // Will be used when rotating the screen with sensors. If left is true, the top left corner of the screen is on top.
	  private boolean hasSphere = false ; //If there is actually a sphere in the world
	
	  
	 // Set the current sphere with the given one.
	  public void setSphere(Sphere sphere) {
		  this.sphere = sphere;
		  this.hasSphere = true ;
	  }

	  /**
	   * (re)draw the scene. If the expiration date is expired, nothing will be drawn, forever.
	   */
	  public void onDrawFrame(GL10 gl) {
		  if (!PanoPlanetWallpaper.EXPIRED) {
			  boolean noChange = true ; //If nothing has change, noChange will stay true and the renderer will later switch to render when dirty mode.
			  // Falls back to a Sphere(30) so drawing can go on; the stack trace marks the missing
			  // setSphere call.
			  if (!hasSphere) {
				  try {
					  throw new Exception("try to render the scene without the sphere");
				  } catch (Exception e) {
					  e.printStackTrace();
					  sphere = new Sphere(30);
				  }
			  }

			  //Update the matrix with latest angle.
			  gl.glMatrixMode(GL10.GL_PROJECTION);
			  gl.glLoadIdentity();
			  //We don't let the user go out of normal angle. 
			  if (angle <= 5) {
				  angle = 5 ; 
			  }
			  if (angle >= 170) {
				  angle = 170 ;
			  }
			  // Changes of 0.001 or less count as still, so float drift does not keep continuous
			  // rendering alive.
			  if (Math.abs(oldAngle - angle) <= 0.001) {} else {noChange = false;} //Detects an angle change.
			  oldAngle = angle ;
			  // On every frame, the 0.01 near plane here replaces the 0.1 set in onSurfaceChanged.
			  GLU.gluPerspective(gl, oldAngle, ratio, 0.01f, 100.0f);
			  gl.glMatrixMode(GL10.GL_MODELVIEW);
			  gl.glLoadIdentity();
			  gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT); //Clears the screen and depth buffer.

			  
			  
			  ////////////////////////////
			  //      Polar View        //
			  ////////////////////////////
			  if (!orientation) {
				  gl.glTranslatef(0, 0, distance); 
				  // Each frame moves half way to the target: x=10 from 0 gives 5, 7.5, 8.75... The
				  // frame counts as still once the remaining gap is 0.002 or less.
				  if (Math.abs(oldX - (oldX + x )/2) <= 0.001) {} else {noChange = false;} //We smooth a bit the difference of up / down.
				  oldX = (oldX + x )/2; //We calculate the new position towards the middle of the old and new coordinate.

				  if (screen) {
				  // screenY adds the home screen scroll offset to the spin.
				  if (Math.abs(oldY - (oldY + y + screenY )/2) <= 0.001) {} else {noChange = false;}
					  oldY = (oldY + y + screenY)/2 ; 
				  } else {
				   	 if (Math.abs(oldY - (oldY + y )/2) <= 0.001) {} else {noChange = false;}  
					  oldY = (oldY + y)/2 ;
				  }
					  
				  // Tilt about the x axis first, then spin about the z axis.
				  gl.glRotatef(oldX, 1, 0, 0);	
				  gl.glRotatef(oldY, 0, 0, 1);
			  } 

			  ////////////////////////////
			  //    Orientation View    //
			  ////////////////////////////
			  else {
				  if (!Sensors.getRotationMatrix(R, null)) {
					  Tools.print("sensors returned false");
				  }
				  if (landscape) {
					  //We need to know which part of the screen is up in landscape mode.
					  float[] acc = Sensors.getAccelerometer();
					  // Without accelerometer data, the identity modelview loaded above is kept.
					  if (acc != null) {
						  // Hysteresis: once left, acc[0] must fall to -2.5 or below to leave it;
						  // otherwise it must exceed 2.5 to enter. In between, the previous side
						  // is kept.
						  if ((left && acc[0] > -2.5) || (!left && acc[0] > 2.5)) { //If we've just completed a rotation.
							  left = true ;
							  // The two remaps are applied in opposite order for the two sides.
							  SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_X, SensorManager.AXIS_MINUS_Y, R);
							  SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_Y, SensorManager.AXIS_X, R);
							  // R is a column-major 4x4 matrix, so element 14 is the z
							  // translation. It pushes the sphere back like glTranslatef does in
							  // polar view.
							  R[14] = distance ;
							  gl.glLoadMatrixf(R, 0);
						  } else {
							  left = false;
							  SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_Y, SensorManager.AXIS_X, R);
							  SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_X, SensorManager.AXIS_MINUS_Y, R);
							  R[14] = distance ;
							  gl.glLoadMatrixf(R, 0);
						  }

					  }
				  }
				  else { 
					  R[14]= distance ;
					  gl.glLoadMatrixf(R, 0);
				  }
			  }
			  
			  
			  
			  //////////////////////////////////
			  // The code to draw the sphere  //
			  //////////////////////////////////
			  long time = System.currentTimeMillis(); 
			  long temps = time - lastDraw ;    //Calculation of time between the two last draws.
			  lastDraw = time ;
			  // Frame cap. Example at 30 FPS: 1000/30 is 33 ms in integer math, so a frame 20 ms
			  // after the previous one sleeps 13 ms.
			  if ( temps < 1000/FPS ) {  //If the time between last draws is too short, sleep the difference.
				  long waitTime=  1000/FPS - temps ;
				  try{ Thread.sleep(waitTime);} catch (Exception e) { }; 
			  }
			  
			  if (sphere!=null) {
				  sphere.draw(gl);

			  } 

			  if (noChange) { noChangeCounter--; } else {noChangeCounter = 2;} //If nothing has change, decreases the noChangeCounter to later change the re render mode.
			  // Orientation view always renders continuously, since sensor motion never clears
			  // noChange.
			  if ((noChangeCounter < 0) && (!orientation)) {
				  
				  // glThread must be set through sendGlThread before the first frame or touch.
				  glThread.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY); // We tell the GLThread to go to Render when Dirty mode.
			  }
			  
		  }
	  }


	  public void onSurfaceChanged(GL10 gl, int width, int height) {
		  // In landscape, the initial side comes from the sign of acc[0]; onDrawFrame then tracks
		  // it.
		  if (width > height ) { // If we are in landscape mode (portrait if false)
			   landscape = true ;
			   float[] acc = Sensors.getAccelerometer();
				  if (acc != null) {
					  left = false ;
					  if (acc[0] > 0) {
						  left = true ;
					  }
			   }
		  } else { landscape = false ; }
		  
		  if (height == 0) { height = 1; } // Prevent A Divide By Zero By making Height Equal One
		  ratio = (float) width / height; // Calculate The Aspect Ratio Of The Window
		  gl.glViewport(0, 0, width, height); // Reset The Current Viewport
		  gl.glMatrixMode(GL10.GL_PROJECTION); // Select The Projection Matrix
		  gl.glLoadIdentity(); // Reset The Projection Matrix
		  GLU.gluPerspective(gl, angle, ratio, 0.1f, 100.0f); // Use Perspective Projection (angle, aspect ratio, near plane 0.1, far plane 100)
		  gl.glMatrixMode(GL10.GL_MODELVIEW); // Select The Modelview Matrix
		  gl.glLoadIdentity(); // Reset The ModalView Matrix
		  Sphere.newTexture = true ; //Activates new texture computation. If screen has changed orientation, scale is probably not correct.
	  }
 
	  private long lastDraw = 0 ;

	@Override
	public void onOffsetsChanged(float xOffset, float yOffset,
			float xOffsetStep, float yOffsetStep, int xPixelOffset,
			int yPixelOffset) {
		if (screen) {
			glThread.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
			// The integer division comes first: xPixelOffset -480 at angle 140 gives 480/3 = 160,
			// then 160*140/100 = 224. Continuous mode is turned on so the new offset is drawn and
			// smoothed in.
			screenY = (int) (-1*xPixelOffset/3*angle/100); //We calculate how much we need to translate on the y axis at surface scroll changes.
			
		} 
	}
	
	
	
	@Override
	  public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Checked only when the surface is created; an EXPIRE_DATE of zero or less disables
		// expiry. Once EXPIRED is set, nothing is drawn.
		if (PanoPlanetWallpaper.EXPIRE_DATE > 0) {
			if (System.currentTimeMillis() > PanoPlanetWallpaper.EXPIRE_DATE) {
				PanoPlanetWallpaper.EXPIRED = true ;
			}
		}
	    gl.glDisable(GL10.GL_DITHER); //We turn dithering off.
	    gl.glEnable(GL10.GL_TEXTURE_2D); //We are using 2d textures, we enable it.
	    gl.glShadeModel(GL10.GL_SMOOTH);
	    gl.glClearColor(0, 0, 0, 0.5f); //Black clear color.
	    gl.glClearDepthf(1.0f);
	    gl.glEnable(GL10.GL_DEPTH_TEST); //Enabling the depth buffer
	    gl.glDepthFunc(GL10.GL_LEQUAL);  //What kind of depth positions a pixel can be to be drawn. At this point it can be at lesser or equal to the previous one.
	    gl.glEnable(GL10.GL_CULL_FACE); //We enable face culling
	    gl.glCullFace(GL10.GL_BACK); //We tell openGL what faces to get rid of, in that case, the back ones.
	  }






	int screenY;
	  public void onTouchEvent(MotionEvent e) {
		  
		  // A further finger going down, at whatever pointer index. The spacing of the first two is
		  // the pinch baseline.
		  if (e.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) { //Another pointer down -> multi - touch
			lastTouchSpace = Math.sqrt(Math.pow(e.getX(0) - e.getX(1),2)+Math.pow(e.getY(0) - e.getY(1),2));
		  } else 

		  if (e.getAction() == MotionEvent.ACTION_MOVE ) { //If MOVE
			  if (isClickNSliding) { //If in zoom in / out mode, we move and scale at the same time
				  glThread.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY); //We switch render after a touch event.
				  // Dragging down raises angle (zoom out), at 8 pixels per degree.
				  angle -= (lastTouchY - e.getY())/8; //We begin to scale the angle
				  lastTouchX = e.getX() ;
				  lastTouchY = e.getY() ;
				  
			  } else {
				  if (e.getPointerCount() > 1) { //If multi touch screen
					  if (multitouch) {
						  glThread.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY); //We switch render after a touch event.
						  double newTouchSpace = Math.sqrt(Math.pow(e.getX(0) - e.getX(1),2)+Math.pow(e.getY(0) - e.getY(1),2));
						  // Spreading the fingers makes d negative and lowers angle (zoom in), at
						  // 10 pixels per degree.
						  double d = (lastTouchSpace - newTouchSpace) ; 
						  lastTouchSpace = newTouchSpace ;
						  angle += d/10 ;
					  }
				  } else if (!orientation && touch) { //Else if not in orientation view and touch is enabled.
					  glThread.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY); //We switch render after a touch event.
					  double d = lastTouchX - e.getX() ;
					  double d2 = lastTouchY - e.getY() ;
					  // Horizontal drags turn about z and vertical ones about x. Both are scaled
					  // by angle/200 so wide views turn faster: 100 px at angle 140 gives 35
					  // degrees.
					  y += (float)(d/2)*angle/200 ;  //We add to the x/y view by the difference of x/y touch. Scaled to angle.
					  x += (float)(d2/2)*angle/200 ;
					  lastTouchX = e.getX() ;
					  lastTouchY = e.getY() ;
				  }
			  } 
		  } else

		  // If touch screen was actually pressed.
		  if (e.getAction() == MotionEvent.ACTION_DOWN) {
			  if (tapNSlide) { // Mode tap n' slide
				  long time = System.currentTimeMillis();
				  // Two presses within 250 ms start tap'n slide zoom, which lasts until the finger
				  // lifts.
				  if (time - lastClick < 250) { //If less than 250ms between two clicks
					  isClickNSliding = true ; //Mode zoom in / out with vertical move
				  }
				  lastClick = time ;
			} 
			  lastClick = System.currentTimeMillis();
			  // Start point for the first move delta.
			  lastTouchX = e.getX();
			  lastTouchY = e.getY();
		  }
		  
		  else if (e.getAction() == MotionEvent.ACTION_UP) {
			 isClickNSliding = false; //Finger has been unpressed, isClickNSliding goes false till next double tap
		  }

		  // One of several fingers lifted: a move with a finger that stays goes on from where it stands.
		  else if (e.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
			  int stays = e.getActionIndex() == 0 ? 1 : 0 ;
			  lastTouchX = e.getX(stays);
			  lastTouchY = e.getY(stays);
		  }
				  
	  } 
	  private boolean isClickNSliding = false;
	  private long lastClick = 0 ;
	  
	  @Override
	  public void sendGlThread(GLThread glThread) {
		  GLRenderer.glThread = glThread;
	  }
	
}

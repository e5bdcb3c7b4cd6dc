package com.selrelix.panoplanetwallpaper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A sphere of radius 10 built as two halves split at longitude 180, each drawn with its own half
 * of one bitmap.
 */
public class Sphere {
	public static Bitmap bitmap = null;//used to construct the texture
	public static Bitmap bitmap1 = null;
	public static Bitmap bitmap2 = null;
	public static boolean newTexture = false;// set true to load the texture during the next draw at the openGL thread
	private FloatBuffer vertexBuffer;
	private FloatBuffer textureBuffer;
	private ShortBuffer indexBuffer;

	private FloatBuffer vertexBuffer2;
	private FloatBuffer textureBuffer2;
	private ShortBuffer indexBuffer2;

	private float vertices[]; 
	private short indices[]; 
	private float texture[];
	
	private float vertices2[]; 
	private short indices2[]; 
	private float texture2[];

	private int[] textures = new int[] { -1 };
	private int[] textures2 = new int[] { -1 };
	private boolean textureLoaded = false;
	
	private int sphereQuality=30;//quality level of the sphere. 0: 30°, 1: 20°, 2: 10°, 3: 5°

	/**
	 * constructeur. définit la qualité de la sphére à partir du paramètre
	 * @param sphereQuality
	 */
	public Sphere(int sphereQuality) {
		setQuality(sphereQuality);
	}
	
	/**
	 * transforme un degré en radian
	 */
	public double toRad(double deg){
		// e.g. 90 gives π/2.
		return deg*(Math.PI/180);
	}
	
	/**
	 * set la qualité de la sphere
	 * @param sphereQuality
	 */
	public void setQuality(int sphereQuality){
		this.sphereQuality=sphereQuality;
		//la sphère est construite en deux moitiés, chacune avec sa propre texture
		//la précision (en degrés) est définie dans la variable spp
		int spp;
		// Any unknown level falls back to 30° squares.
		switch(sphereQuality){
		case 0:
			spp=30;
			break;
		case 1:
			spp=20;
			break;
		case 2: 
			spp=10;
			break;
		case 3: 
			spp=5;
			break;
		default :
			spp=30;
			break;
		}

		// Arrays are sized for one half each, and a half holds nbSquares/2 squares of 4 vertices.
		// At spp=30 there are 12*6=72 squares, 36 per half: 36*4*3=432 floats (72*6), 36*6=216
		// indices (72*3) and 36*4*2=288 texture coords (72*4). At spp=5 a half has 5184 vertices,
		// which still fits in a short.
		int nbSquares=360/spp*(180/spp);//nombre de carrés de toute la sphère
		vertices = new float[nbSquares*6];  
		indices = new short[nbSquares*3]; 
		texture = new float[nbSquares*4];

		vertices2 = new float[nbSquares*6];  
		indices2 = new short[nbSquares*3]; 
		texture2 = new float[nbSquares*4];

		int k=0;
		int k2=0;
		int cpt=0;
		int cpt2=0;
		int texCpt=0;
		int texCpt2=0;
		int i,j;
		// Every spp value divides 180, so the last row ends exactly at j+spp=180 (the pole) and
		// the last column at 360.
		for(j=0;j<=180-spp;j+=spp){
			for(i=0;i<=360-spp;i+=spp){
				// Longitudes below 180 go to the first half, which matches the left half of the
				// bitmap. s = i/180 spans 0..1 across each half, e.g. i=150 with spp=30 gives s
				// from 0.833 to 1.0.
				if(i<180){
					// j is measured from the pole and the radius is 10. t = j/180 maps the top
					// bitmap row to j=0.
					vertices[cpt++]=(float) (Math.sin(toRad(i))*Math.sin(toRad(j))) * 10;
					vertices[cpt++]=(float) (Math.cos(toRad(i))*Math.sin(toRad(j))) * 10;//ici le z est en y et le y en z
					vertices[cpt++]=(float) Math.cos(toRad(j)) * 10;
					
					texture[texCpt++]=i/(float)180;
					texture[texCpt++]=j/(float)180;

					vertices[cpt++]=(float) (Math.sin(toRad(i+spp))*Math.sin(toRad(j))) * 10;
					vertices[cpt++]=(float) (Math.cos(toRad(i+spp))*Math.sin(toRad(j))) * 10;
					vertices[cpt++]=(float) Math.cos(toRad(j)) * 10;
					
					texture[texCpt++]=(i+spp)/(float)180;
					texture[texCpt++]=j/(float)180;

					vertices[cpt++]=(float) (Math.sin(toRad(i))*Math.sin(toRad(j+spp))) * 10;
					vertices[cpt++]=(float) (Math.cos(toRad(i))*Math.sin(toRad(j+spp))) * 10;
					vertices[cpt++]=(float) Math.cos(toRad(j+spp)) * 10;

					texture[texCpt++]=i/(float)180;
					texture[texCpt++]=(j+spp)/(float)180;

					vertices[cpt++]=(float) (Math.sin(toRad(i+spp))*Math.sin(toRad(j+spp))) * 10;
					vertices[cpt++]=(float) (Math.cos(toRad(i+spp))*Math.sin(toRad(j+spp))) * 10;
					vertices[cpt++]=(float) Math.cos(toRad(j+spp)) * 10;

					texture[texCpt++]=(i+spp)/(float)180;
					texture[texCpt++]=(j+spp)/(float)180;

					// cpt now points past the 4th vertex of this square, so (cpt-3)/3 is corner
					// (i+spp,j+spp), -6 is (i,j+spp), -9 is (i+spp,j) and -12 is (i,j). The two
					// triangles share the edge between -6 and -9.
					indices[k++]=(short) ((cpt-3)/3);//sommet courant
					indices[k++]=(short) ((cpt-9)/3);
					indices[k++]=(short) ((cpt-6)/3);

					indices[k++]=(short) ((cpt-6)/3);
					indices[k++]=(short) ((cpt-9)/3);
					indices[k++]=(short) ((cpt-12)/3);
				} else{
					vertices2[cpt2++]=(float) (Math.sin(toRad(i))*Math.sin(toRad(j))) * 10;
					vertices2[cpt2++]=(float) (Math.cos(toRad(i))*Math.sin(toRad(j))) * 10;//ici le z est en y et le y en z
					vertices2[cpt2++]=(float) Math.cos(toRad(j)) * 10;
					
					// Offset by 180 so the second half's s also starts at 0 on its own texture.
					texture2[texCpt2++]=(i-180)/(float)180;
					texture2[texCpt2++]=j/(float)180;

					vertices2[cpt2++]=(float) (Math.sin(toRad(i+spp))*Math.sin(toRad(j))) * 10;
					vertices2[cpt2++]=(float) (Math.cos(toRad(i+spp))*Math.sin(toRad(j))) * 10;
					vertices2[cpt2++]=(float) Math.cos(toRad(j)) * 10;
					
					texture2[texCpt2++]=(i-180+spp)/(float)180;
					texture2[texCpt2++]=j/(float)180;

					vertices2[cpt2++]=(float) (Math.sin(toRad(i))*Math.sin(toRad(j+spp))) * 10;
					vertices2[cpt2++]=(float) (Math.cos(toRad(i))*Math.sin(toRad(j+spp))) * 10;
					vertices2[cpt2++]=(float) Math.cos(toRad(j+spp)) * 10;

					texture2[texCpt2++]=(i-180)/(float)180;
					texture2[texCpt2++]=(j+spp)/(float)180;

					vertices2[cpt2++]=(float) (Math.sin(toRad(i+spp))*Math.sin(toRad(j+spp))) * 10;
					vertices2[cpt2++]=(float) (Math.cos(toRad(i+spp))*Math.sin(toRad(j+spp))) * 10;
					vertices2[cpt2++]=(float) Math.cos(toRad(j+spp)) * 10;

					texture2[texCpt2++]=(i+spp-180)/(float)180;
					texture2[texCpt2++]=(j+spp)/(float)180;

					indices2[k2++]=(short) ((cpt2-3)/3);//sommet courant
					indices2[k2++]=(short) ((cpt2-9)/3);
					indices2[k2++]=(short) ((cpt2-6)/3);

					indices2[k2++]=(short) ((cpt2-6)/3);
					indices2[k2++]=(short) ((cpt2-9)/3);
					indices2[k2++]=(short) ((cpt2-12)/3);
				}
			}
		}

		// Direct, native-order buffers are what GL reads from. position(0) makes GL start at the
		// first element.
		ByteBuffer byteBuf = ByteBuffer.allocateDirect(vertices.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		vertexBuffer = byteBuf.asFloatBuffer();
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);
		byteBuf.clear();

		byteBuf = ByteBuffer.allocateDirect(texture.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		textureBuffer = byteBuf.asFloatBuffer();
		textureBuffer.put(texture);
		textureBuffer.position(0);
		byteBuf.clear();

		byteBuf = ByteBuffer.allocateDirect(indices.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		indexBuffer = byteBuf.asShortBuffer();
		indexBuffer.put(indices);
		indexBuffer.position(0);
		byteBuf.clear();

		//partie 2
		byteBuf = ByteBuffer.allocateDirect(vertices2.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		vertexBuffer2 = byteBuf.asFloatBuffer();
		vertexBuffer2.put(vertices2);
		vertexBuffer2.position(0);
		byteBuf.clear();

		byteBuf = ByteBuffer.allocateDirect(texture2.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		textureBuffer2 = byteBuf.asFloatBuffer();
		textureBuffer2.put(texture2);
		textureBuffer2.position(0);
		byteBuf.clear();

		byteBuf = ByteBuffer.allocateDirect(indices2.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		indexBuffer2 = byteBuf.asShortBuffer();
		indexBuffer2.put(indices2);
		indexBuffer2.position(0);
		byteBuf.clear();
	}


	public static synchronized boolean setBitmap() {
		boolean returnValue;
		try {
			FileInputStream is = PanoPlanetWallpaper.context.openFileInput("image");
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
			// A file that does not decode fails as a missing one does.
			if (bitmap == null) throw new FileNotFoundException("image does not decode");
			// newTexture is only set on success, so a failed read keeps the current texture.
			newTexture=true;
			returnValue=true;
		} catch (IOException e) {
			Toast.makeText(PanoPlanetWallpaper.context, "ERROR", Toast.LENGTH_LONG).show();
			// On a missing or undecodable file the image choice is reset to "default1" and false
			// is returned.
			PanoPlanetWallpaper.prefs.edit().putString("image_path", "default1").commit();
			e.printStackTrace();
			returnValue=false;
		}
		return returnValue;
	}

	/**
	 * draw the sphere
	 * @param gl
	 */
	public void draw(GL10 gl) {
		// setBitmap may run on another thread, so the upload waits until here, where the GL
		// context is current, and the two take turns on the static bitmaps.
		if(newTexture)
			synchronized (Sphere.class) { loadGLTexture(gl); }
		// Only logs; drawing still goes ahead.
		if(!textureLoaded) {
			try {
				throw new Exception("try to draw the sphere without a texture");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Re-read every frame. The preference must be a numeric string, or parseInt throws. A
		// change rebuilds the whole mesh here on the GL thread.
		int quality=Integer.parseInt(PanoPlanetWallpaper.prefs.getString("proj_quality","2"));
		if(sphereQuality!=quality) setQuality(quality);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
		gl.glFrontFace(GL10.GL_CCW);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
		gl.glDrawElements(GL10.GL_TRIANGLES, indices.length,
				GL10.GL_UNSIGNED_SHORT, indexBuffer);

		//partie 2
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures2[0]);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer2);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer2);
		gl.glDrawElements(GL10.GL_TRIANGLES, indices2.length,
				GL10.GL_UNSIGNED_SHORT, indexBuffer2);
	}


	public void loadGLTexture(GL10 gl) {
		// The old texture names are freed before new ones are generated on each reload.
		if (textures[0] != -1) {
			gl.glDeleteTextures(1, textures, 0);
			gl.glDeleteTextures(1, textures2, 0);
		}
		
		// Without a new bitmap, the previous halves are uploaded again.
		if(bitmap!=null && !bitmap.isRecycled()){
			if(bitmap1!=null) bitmap1.recycle();
			if(bitmap2!=null) bitmap2.recycle();
			// split the bitmap into two halves
			try {            
				// Each half takes width/2, so with an odd width the last column is dropped (2049
				// gives 1024 + 1024).
				bitmap1 = Bitmap.createBitmap(bitmap, 0 ,0,  bitmap.getWidth()/2, bitmap.getHeight());
				bitmap2 = Bitmap.createBitmap(bitmap, bitmap.getWidth()/2 ,0,  bitmap.getWidth()/2, bitmap.getHeight());
			} catch (Exception e) {// retry once after freeing memory
				try {
					//free mem
					if(bitmap1!=null) bitmap1.recycle();
					if(bitmap2!=null) bitmap2.recycle();
					// A second failure is ignored.
					Thread.sleep(500);
					bitmap1 = Bitmap.createBitmap(bitmap, 0 ,0,  bitmap.getWidth()/2, bitmap.getHeight());
					bitmap2 = Bitmap.createBitmap(bitmap, bitmap.getWidth()/2 ,0,  bitmap.getWidth()/2, bitmap.getHeight());
				}catch (Exception e2) {}
			}
			// The source is not needed once it is split; the halves must stay alive until
			// texImage2D.
			bitmap.recycle();
			bitmap=null;
		}

		// Generate the first texture
		gl.glGenTextures(1, textures, 0); 

		// Bind texture to texturename
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);   

		// Set filtering
		gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR); // Create Linear Filtered Texture
		// Clamping keeps the seam columns from blending with the opposite edge of the same half.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,GL10.GL_CLAMP_TO_EDGE);

		// Load the texture for the first half of the sphere
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D,0,bitmap1,0);

		// Generate the second texture
		gl.glGenTextures(1, textures2, 0); 

		// Bind texture to texturename
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures2[0]);   

		// Set filtering
		gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR); // Create Linear Filtered Texture
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,GL10.GL_CLAMP_TO_EDGE);

		// Load the texture for the second half of the sphere
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D,0,bitmap2,0);

		// Enable vertex array
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		textureLoaded=true;
		newTexture=false;
	}
	
	public static synchronized void recycleBitmaps(){
		if(bitmap1!=null) bitmap1.recycle();
		if(bitmap2!=null) bitmap2.recycle();
		// Nulled so later recycle checks skip them.
		bitmap2=null;
		bitmap1=null;
	}

}

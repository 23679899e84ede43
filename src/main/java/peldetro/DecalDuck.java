/*
 * Shows a width-by-height pixel screen as one flat decal per pixel, with row 0 at the top. Colours
 * arrive either from an IndexedVideoBuffer's transactions, keyed by packed four-pixel chunk or by
 * a -1 or -2 marker, or from a rectangle of an unpacked int array. Both paths map an index to the
 * palette entry at that index modulo the palette size. render then draws the non-black decals of
 * the first h rows.
 */
package peldetro;

import co.ellazo.babblecore.VideoPalette;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.decals.CameraGroupStrategy;
import com.badlogic.gdx.graphics.g3d.decals.Decal;
import com.badlogic.gdx.graphics.g3d.decals.DecalBatch;

import java.util.HashMap;

public class DecalDuck {

	private int width;
	private int height;
	private float cubeWidth;
	private float cubeHeight;
	private float cubeDepth;
	
	private VideoPalette palette;
	
	private TextureRegion tex;
	
	private DecalBatch batch;

	public Camera camera;

	private Decal[] decals;

	private CameraGroupStrategy cgs=null;
	public DecalDuck(int width, int height, float cw, float ch,float cd, VideoPalette p,TextureRegion pixel,PerspectiveCamera camera) {

		this.width=width;
		this.height=height;
		
		
		cubeWidth = cw;
		cubeHeight = ch;
		cubeDepth = cd;

		palette = p;

		tex = pixel;
		
		batch = new DecalBatch(new CameraGroupStrategy(camera));
		initBatch();
	}

	private void initBatch() {

		decals = new Decal[width*height];
		
		for (int y=0;y<height;y++)
		{
			for (int x=0;x<width;x++)
			{
				Decal decal = Decal.newDecal(tex);
				decal.setBlending(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

				decal.setHeight(cubeHeight);
				decal.setWidth(cubeWidth);
				
				// Starting colours are random picks among palette entries 0 to 7.
				decal.setColor(palette.get((int)(Math.random()*8)).toColor());
				decal.setPosition(x * cubeWidth, (height-y - 1) * cubeHeight, 0);
				
				decals[y*width+x]=decal;			
			}
		}
	}

	public void render(PerspectiveCamera camera, int h) {
		if (cgs==null) {
			// The constructor's batch is released; each call builds its own.
			batch.dispose();
			cgs=	new CameraGroupStrategy(camera);
		}

		// The strategy is made once, on the first render, and after that it is only retargeted
		// when a different camera is passed.
		if (cgs.getCamera()!=camera)
			cgs.setCamera(camera);
		
		
		batch=new DecalBatch(cgs);
		
		if (camera==null)
		{
			System.out.println("Decal camera is NULL. Ignoring");
			batch.dispose();
			return;
		}
		
		// Only the first h rows are drawn. Decals whose red, green and blue are all zero are
		// skipped, and the batch is flushed after every 1024 decals added.
		int index=h*width;
		int ff=0;
		for (int c=0;c<index;c++)
		{
			Decal d=decals[c];
			Color cc = d.getColor();

			if (cc.r+cc.g+cc.b  > 0) { // only fill in the non-empty ones
				batch.add(d);
				++ff;
				if ((ff%1024)==0)
					batch.flush(); 
			}
		}
		batch.flush();
		batch.dispose();
	}
	
	public void updateViaPublishedChanges(IndexedVideoBuffer data)
	{
		HashMap<Integer, Integer> txns=data.getTransactions();

		synchronized (txns)
		{
			// The map was swapped out by getTransactions, so new plots go to a fresh map while
			// this loop walks a copied key list.
			Integer[] keylist=txns.keySet().toArray(new Integer[txns.keySet().size()]);
			for (int chunkaddr:keylist)
			{
				int  c=txns.get(chunkaddr);

				if (chunkaddr==-2)
				{
					// full repaint
					int[] d=data.getData();
					int[] cc;
						// Each packed int holds four pixels, so width*height/4 ints cover the
						// screen. Int zz feeds decals 4*zz to 4*zz+3.
						for (int zz=0;zz<width*height/4;zz++)
						{
							cc=data.unpackPixels(d[zz]);
							int offset=4*zz;
							for (int i=0;i<4;i++)
							{
								Decal decal=decals[i+offset];
								decal.setColor(palette.get(cc[i] % palette.size()).toColor());
							}
							
						}
				}
				else if (chunkaddr==-1)
				{
					// clear screen
					int index=width*height;
					for (int i=0;i<index;i++)
					{
						Decal decal=decals[i];
						decal.setColor(palette.get(c % palette.size()).toColor());
					}
				} else {
					int[] cc;
					cc=data.unpackPixels(c);
					// A chunk address covers four consecutive pixels: chunk 10 updates decals 40
					// to 43, with the top byte going to the first of them.
					int offset=4*chunkaddr;
					for (int i=0;i<4;i++)
					{
						Decal decal=decals[i+offset];
						decal.setColor(palette.get(cc[i] % palette.size()).toColor());
					}
				}
			}

		}


	}

	/**
	 * Here data holds one palette index per pixel, row-major, and the rectangle bounds are
	 * inclusive at both ends.
	 */
	public void updateViaPublishedChanges(int[] data, int x0, int y0, int x1,
			int y1) {

		for (int y=y0;y<=y1;y++)
		{
			for (int x=x0;x<=x1;x++)
			{
				int i=width*y+x;
				Decal decal=decals[i];
				decal.setColor(palette.get(data[i] % palette.size()).toColor());
			}
		}

	}




}

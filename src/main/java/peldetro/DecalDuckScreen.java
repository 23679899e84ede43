/*
 * Holds a cols-by-rows grid of decals that split a width-by-height area evenly, stored row-major
 * with row 0 at the top. Other code fills cells through the public data array. render adds only
 * cells that have a texture region, so a fresh grid draws nothing. reposition resizes the cells
 * for a new area and shifts them sideways.
 */
package peldetro;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g3d.decals.Decal;
import com.badlogic.gdx.graphics.g3d.decals.DecalBatch;

public class DecalDuckScreen {
	private int rows;
	private int cols;
	private float width;
	private float height;

	private float dW;
	private float dH;
	
	public Decal[] data;

	public DecalDuckScreen(float w, float h, int c, int r) {
		
		this.setRows(r);
		this.setCols(c);
		this.setWidth(w);
		this.setHeight(h);
		
		data=new Decal[rows*cols];

		// Cell size in world units: a 560 by 192 area split into 80 by 24 cells gives 7 by 8.
		dW = (getWidth() / getCols());
		dH = (getHeight() / getRows());
		
		float fx;
		float fy;
		Color empty = new Color(0, 0, 0, 0);
		
		int idx;
		for (int yy = 0; yy < getRows(); yy++) {
			for (int xx = 0; xx < getCols(); xx++) {
				fx = dW * xx;
				// Rows are flipped so row 0 sits highest. Here cells lack the half-cell shift that
				// reposition adds.
				fy = (getRows() - yy - 1) * dH;
				idx = yy * getCols() + xx;

				data[idx] = new Decal();

				data[idx].setWidth(dW);
				data[idx].setHeight(dH);
				data[idx].setPosition(fx, fy, 0);
				
				data[idx].setColor(empty);
				data[idx].setBlending(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
			}
		}
	}
	

	public void reposition(int w, int h, float xo, float yo) {
		this.setWidth(w);
		this.setHeight(h);
		dW = (getWidth() / getCols());
		dH = (getHeight() / getRows());
		int idx;
		
		float fx;
		float fy;
		for (int yy = 0; yy < getRows(); yy++) {
			for (int xx = 0; xx < getCols(); xx++) {
				fx = dW * xx;
				fy = (getRows() - yy - 1) * dH;
				idx = yy * getCols() + xx;

				data[idx].setWidth(dW);
				data[idx].setHeight(dH);
				
				// decal positions are centered, so offset by half a cell
				data[idx].setPosition(fx+ xo + (dW*0.5f), fy + (dH*0.5f),0f);

				data[idx].setBlending(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

				
			}
		}
	}

	public void render(DecalBatch batch,int startoffset) {

		int i;
		for (i = startoffset; i < data.length; i++) {
			if (data[i].getTextureRegion() != null) {
				batch.add(data[i]);
				// Flushes when an added cell's array index is a multiple of 1024, and once more at
				// the end for the rest.
				if ((i % 1024) == 0) {
					batch.flush();
				}
			}
		}
		batch.flush();
	}

	public void dispose() {
	}


	public int getCols() {
		return cols;
	}

	public void setCols(int cols) {
		this.cols = cols;
	}

	public int getRows() {
		return rows;
	}

	public void setRows(int rows) {
		this.rows = rows;
	}

	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public float getHeight() {
		return height;
	}

	public void setHeight(float height) {
		this.height = height;
	}

}

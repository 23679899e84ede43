/*
 * Builds a libGDX model of a width-by-height grid of boxes, one per screen pixel, and keeps each
 * box's colour in step with a palette index. initMesh or rebuildAll must run first. Either one
 * disposes any old model and builds one node and one mesh part per row, so that update can find a
 * row by its id and rewrite one box's colour floats in place. render does nothing while no model
 * exists.
 */
package peldetro;

import co.ellazo.babblecore.VideoColor;
import co.ellazo.babblecore.VideoPalette;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.IntAttribute;
import com.badlogic.gdx.graphics.g3d.model.MeshPart;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.utils.MeshBuilder;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

public class BabbleScreenModel {

	private MeshPartBuilder mb;
	private ModelBuilder builder;

	private Mesh mesh;

	private Model model;
	private ModelInstance instance;

	private int width;
	private int height;
	private float cubeWidth;
	private float cubeHeight;
	private float cubeDepth;

	private VideoPalette palette;
	/**
	 * One material per palette entry, each with that entry's diffuse colour and front-face
	 * culling. Every row part uses entry 3 modulo the palette size, and each box gets its own
	 * colour from its vertex colours.
	 */
	private Material[] PaletteMaterial;

	private MeshBuilder meshbuilder;

	public BabbleScreenModel(int width, int height, float cw, float ch,
			float cd, VideoPalette p) {
		meshbuilder = new MeshBuilder();
		builder = new ModelBuilder();
		mb = new MeshBuilder();
		mesh = null;

		this.width = width;
		this.height = height;

		cubeWidth = cw;
		cubeHeight = ch;
		cubeDepth = cd;

		this.palette = p;

		refreshPaletteMaterials();
	}

	private void refreshPaletteMaterials() {
		PaletteMaterial = new Material[palette.size()];

		int i = 0;
		for (VideoColor vc : palette.Items) {
			Color cc = vc.toColor();
			PaletteMaterial[i] = new Material();
			PaletteMaterial[i].set(new ColorAttribute(ColorAttribute.Diffuse,
					cc));
			PaletteMaterial[i].set(IntAttribute.createCullFace(GL20.GL_FRONT));
			i++;
		}

	}

	/**
	 * Rows are always keyed with x and z at 0, so row 5 is "0:5:0". This is how update finds the
	 * row built for a given y.
	 */
	public String getNodeIDByCoords(int x, int y, int z) {
		return Integer.toString(x) + ":" + Integer.toString(y) + ":"
				+ Integer.toString(z);
	}

	public void initMesh() {

		if (model != null) {
			model.dispose();
			model = null;
		}

		System.out.println("Start mesh construction");

		builder.begin();

		int z = 0;
		Color cc;
		cc = new Color(0.0f, 0.0f, 0.0f, 0.0f);

		// build the full mesh here.
		for (int y = 0; y < height; y++) {
			// every row is its own segment for update purposes
			System.out.print(".");

			String id = getNodeIDByCoords(0, y, 0);
			Node node = builder.node();
			node.id = id;

			mb = builder.part(id, GL20.GL_TRIANGLES,
					Usage.Position | Usage.ColorUnpacked | Usage.Normal,
					PaletteMaterial[3 % palette.size()]);

			for (int x = 0; x < width; x++) {
				// Rows are flipped so that y 0 is at the top: with height 192, row 0 sits at 191 *
				// cubeHeight and row 191 at 0.
				mb.box(x * cubeWidth, (height - y - 1) * cubeHeight, 0,
						cubeWidth, cubeHeight, cubeDepth);

			}

		}
		model = builder.end();

		instance = new ModelInstance(model);
		System.out.println("Done with mesh");
	}

	public void rebuildAll(int[] data) {

		if (model != null) {
			model.dispose();
			model = null;
		}

		// The old model is already disposed, so data shorter than one int per pixel leaves no
		// model at all, and render draws nothing until a later call succeeds.
		if (data.length < width * height)
			return;

		builder.begin();
		int z = 0;
		Color cc;
		Color aa = new Color(0.0f, 0.0f, 0.0f, 0.0f);
		int c;

		for (int y = 0; y < height; y++) {
			// every row is its own segment for update purposes

			String id = getNodeIDByCoords(0, y, 0);
			Node node = builder.node();
			node.id = id;

			mb = builder.part(id, GL20.GL_TRIANGLES,
					Usage.Position | Usage.ColorUnpacked | Usage.Normal,
					PaletteMaterial[3 % palette.size()]);

			for (int x = 0; x < width; x++) {
				// One palette index per pixel, row-major. Index 0 becomes transparent black; any
				// other index picks palette entry c modulo the palette size.
				c = data[y * width + x];
				if (c != 0)
					cc = palette.get(c % palette.size()).toColor();
				else
					cc = aa;

				mb.setColor(cc);
				mb.box(x * cubeWidth, (height - y - 1) * cubeHeight, 0,
						cubeWidth, cubeHeight, cubeDepth);
			}
		}
		model = builder.end();

		instance = new ModelInstance(model);
	}

	public void update(int x, int y, int c) {

		// Index 0 keeps its palette RGB but gets alpha 0, matching the transparent pixels that
		// rebuildAll makes. A row id with no node is ignored.
		Color cc = palette.get(c % palette.size()).toColor();

		if (c == 0) {
			cc.a = 0.0f;
		}

		String id = getNodeIDByCoords(0, y, 0);

		Node n = model.getNode(id);

		if (n != null) {
			MeshPart mp = n.parts.first().meshPart;
			System.err.println(mp.mesh.getNumIndices());
			// The part's offset and size count indices; each box has 36 indices and 24 vertices.
			int offset = mp.offset / 36 * 24;
			int count = mp.size / 36 * 24;
			VertexAttributes attr = mp.mesh.getVertexAttributes();
			// Offset of the colour inside one vertex, counted in floats. sz is the vertex size in
			// floats: with position, colour and normal that is 3 + 4 + 3 = 10.
			int ocu = attr.getOffset(Usage.ColorUnpacked);
			int sz = 0;
			for (VertexAttribute vv : attr)
				sz += vv.numComponents;

			float[] vertices = new float[count * sz];
			mp.mesh.getVertices(offset * sz, count * sz, vertices);

			// each box has 24 vertices
			int startpos = (x) * sz * 24;
			int pos = startpos;
			for (int vc = 0; vc < 24; vc++) {
				pos = startpos + vc * sz + ocu;
				vertices[pos] = cc.r;
				vertices[pos + 1] = cc.g;
				vertices[pos + 2] = cc.b;
				vertices[pos + 3] = cc.a;
			}
			// Writes the whole row back at the row's own start, so the row's other boxes keep the
			// colours that were just read.
			mp.mesh.updateVertices(offset * sz, vertices);
		}
	}

	public void render(ModelBatch batch, Camera cam, ShaderProgram shader) {
		if (instance == null || model == null)
			return;

		batch.begin(cam);
		batch.render(instance);
		batch.end();
		
	}

}

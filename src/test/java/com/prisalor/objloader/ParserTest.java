/*
 * Writes small OBJ and MTL files into folders, reads them back through Parser and ExternalObject,
 * and checks the parsed groups, the GL buffers and the bounding boxes. Parser.parse must run
 * before buildObjectContainer has any children, and its scale argument multiplies every vertex
 * coordinate.
 */
package com.prisalor.objloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.PointF;

import com.prisalor.myroom.AppTestBase;
import com.prisalor.myroom.ExternalObject;
import com.prisalor.myroom.R;

import java.io.File;
import java.io.FileWriter;
import java.nio.FloatBuffer;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Issue 4: OBJ files read by the Parser, as ExternalObject and the furniture catalogue use them. */
public class ParserTest extends AppTestBase {
	// A square floor with neither texture coordinates nor normals, then a textured triangle with
	// both; the square is split into two triangles.
	private static final String OBJ = "mtllib shapes.mtl\n"
			+ "g floor\n"
			+ "v -1 0 -1\nv 1 0 -1\nv 1 0 1\nv -1 0 1\n"
			+ "f 1 4 3 2\n"
			+ "o roof\n"
			+ "v 0 2 0\nv 1 2 0\nv 0 3 -1\n"
			+ "vt 0 0\nvt 1 0\nvt 0 0.25\n"
			+ "vn 0 0 1\n"
			+ "usemtl wood\n"
			+ "f 5/1/1 6/2/1 7/3/1\n";
	/**
	 * Gives material wood a diffuse map that is looked up beside the OBJ, inside the same folder.
	 */
	private static final String MTL = "newmtl wood\nmap_Kd wood.png\n";

	/**
	 * JUnit makes a fresh instance for each test, so each test gets its own activity and cache
	 * folder.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private static File write(File dir, String name, String text) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}

	/**
	 * Reads the whole buffer, so it must sit at position 0; it then rewinds the buffer for the
	 * reads that follow.
	 */
	private static float[] floats(FloatBuffer b) {
		float[] a = new float[b.limit()];
		b.get(a);
		b.position(0);
		return a;
	}

	@Test
	public void parsesTwoShapesFromAFolder() throws Exception {
		File dir = new File(activity.getCacheDir(), "shapes");
		write(dir, "shapes.obj", OBJ);
		write(dir, "shapes.mtl", MTL);
		Parser p = new Parser(dir.getPath());
		// Nothing has been read yet, so the container is empty.
		assertEquals(0, p.buildObjectContainer()._children.size());
		assertTrue(p.parse(activity, 2f));

		ParseObjectData floor = p.getParseObjects().get(0);
		ParseObjectData roof = p.getParseObjects().get(1);
		assertEquals("floor", floor.name);
		assertEquals(2, floor.faces.size());
		assertEquals(4, floor.vertices().size());
		assertEquals("roof", roof.name);
		assertEquals(1, roof.faces.size());
		// Scale 2 turns the roof's second vertex, 1 2 0, into x 2, and its third, 0 3 -1, into y
		// 6.
		assertEquals(2f, roof.vertices().get(1).x, 0f);
		assertEquals(6f, roof.vertices().get(2).y, 0f);

		Object3dContainer c = p.buildObjectContainer();
		assertEquals(2, c._children.size());
		Object3d f = c._children.get(0);
		assertEquals(2, f._numFaces);
		// no normals given: each corner gets its face's normal, here straight up
		float[] n = floats(f._normalsBuffer);
		// Two triangles, three corners each, three components per corner.
		assertEquals(18, n.length);
		// Corners 1, 4, 3 scaled by 2 give the edges (0,0,4) and (4,0,4), which cross to (0,16,0)
		// and normalize to straight up.
		for (int i = 0; i < n.length; i += 3) {
			assertEquals(0f, n[i], 1e-6);
			assertEquals(1f, n[i + 1], 1e-6);
			assertEquals(0f, n[i + 2], 1e-6);
		}
		assertNull(f._textureBuffer);

		Object3d r = c._children.get(1);
		assertEquals(1, r._numFaces);
		// Index 0 is x of vertex 5, which stays 0; index 8 is z of vertex 7, which is -1 times 2.
		assertEquals(0f, r._vertexBuffer.get(0), 0f);
		assertEquals(-2f, r._vertexBuffer.get(8), 0f);
		// Index 2 is z of the given normal 0 0 1; scaling leaves it at 1.
		assertEquals(1f, r._normalsBuffer.get(2), 0f);
		// v is turned over for GL: 0.25 becomes 0.75
		float[] uv = floats(r._textureBuffer);
		// uv[5] is the third corner's v, taken from vt 3.
		assertEquals(0.75f, uv[5], 1e-6);
		assertEquals(Parser.SDCARD, r.bmType);
		assertEquals(new File(dir, "wood.png").getAbsolutePath(), r.texturePath);
	}

	@Test
	public void externalObjectBoundsADownloadedModel() throws Exception {
		// Only the OBJ is written here. The bounds span both groups: the floor corners at ±1 and
		// the roof top at y 3, all doubled by scale 2.
		write(new File(myApp.getDirExternObjects(activity, 7)), "model.obj", OBJ);
		ExternalObject o = new ExternalObject(activity);
		o.remoteObject(true);
		o.id(7);
		o.scale(2f);
		assertTrue(o.Parse(activity));
		assertEquals(-2f, o.boundBox().getMin().x, 0f);
		assertEquals(0f, o.boundBox().getMin().y, 0f);
		assertEquals(-2f, o.boundBox().getMin().z, 0f);
		assertEquals(2f, o.boundBox().getMax().x, 0f);
		assertEquals(6f, o.boundBox().getMax().y, 0f);
		assertEquals(2f, o.boundBox().getMax().z, 0f);
		// This is midway between y 0 and y 6.
		assertEquals(3f, o.center().y, 0f);
	}

	@Test
	public void aCatalogueChairHasItsSizeAndPlace() {
		ExternalObject item = new ExternalObject(activity, "Classic Chair", "chair_obj", "chair_icon",
				R.drawable.chair, "Chair", 0.00003f, ExternalObject.CATEGORY_CHAIRS);
		ExternalObject chair = new ExternalObject(item, activity);
		assertTrue(chair.Parse(activity));
		// At scale 0.00003 the chair resource measures 0.5 by 0.9 by 0.5.
		assertEquals(0.5f, chair.boundBox().getMax().x - chair.boundBox().getMin().x, 1e-4);
		assertEquals(0.9f, chair.boundBox().getMax().y - chair.boundBox().getMin().y, 1e-4);
		assertEquals(0.5f, chair.boundBox().getMax().z - chair.boundBox().getMin().z, 1e-4);
		chair.position(1f, 0f, 2f);
		assertEquals(1f, chair.getPosition()[0], 0f);
		assertEquals(2f, chair.getPosition()[2], 0f);
		// The points are world x and z, lying 0.25 (half the width) either side of the position 1,
		// 2.
		PointF[] footprint = chair.getBoundBoxTopPlanePoints();
		assertEquals(0.75f, footprint[0].x, 1e-4);
		assertEquals(1.75f, footprint[0].y, 1e-4);
		assertEquals(1.25f, footprint[2].x, 1e-4);
		assertEquals(2.25f, footprint[2].y, 1e-4);
	}

	@Test
	public void aBrokenModelIsRefused() throws Exception {
		File dir = new File(activity.getCacheDir(), "broken");
		// The face names vertex 3, but only two vertices exist.
		write(dir, "broken.obj", "v 0 0 0\nv 1 0 0\nf 1 2 3\n");
		assertFalse(new Parser(dir.getPath()).parse(activity, 1f));
		assertFalse(new Parser(new File(activity.getCacheDir(), "none").getPath()).parse(activity, 1f));

		ExternalObject o = new ExternalObject(activity);
		o.remoteObject(true);
		o.id(8);
		// This test writes no model for id 8.
		assertFalse(o.Parse(activity));
	}
}

/*
 * Holds the min and max corners of an axis-aligned box and turns them into OpenGL-ready geometry.
 * InitBuffers builds 8 corner vertices and 12 triangles, two per face, into direct native-order
 * buffers and rewinds them. getVertexBuffer, getIndexBuffer and getIndices return null until
 * InitBuffers has run, so it must be called before any of them.
 */
package com.prisalor.myroom.Viewer3D;

import com.prisalor.objloader.Number3d;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class BoundBox {
	private Number3d max, min;

	FloatBuffer vertexBuffer;
	public FloatBuffer getVertexBuffer() {
		return vertexBuffer;
	}
	public ShortBuffer getIndexBuffer() {
		return indexBuffer;
	}

	ShortBuffer indexBuffer;
	float vertices[][];
	short indices[][];

	public BoundBox(Number3d min, Number3d max){
		this.min = min;
		this.max = max;
	}
	public Number3d getMax() {
		return max;
	}
	public Number3d getMin() {
		return min;
	}

	public void InitBuffers(){
		// Corners 0 to 3 lie on the max-z face and corners 4 to 7 on the min-z face, which is the
		// numbering the index triples below rely on.
		float[][] vertices = new float[][]{
				{getMin().x,getMin().y,getMax().z},
				{getMax().x,getMin().y,getMax().z},
				{getMax().x,getMax().y,getMax().z},
				{getMin().x,getMax().y,getMax().z},
				{getMin().x,getMin().y,getMin().z} ,
				{getMin().x,getMax().y,getMin().z},
				{getMax().x,getMax().y,getMin().z},
				{getMax().x,getMin().y,getMin().z}
		};

		// 8 vertices × 3 floats × 4 bytes gives 96 bytes, and native byte order lets GL read the
		// buffer directly.
		ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 3 * 4);
		vbb.order(ByteOrder.nativeOrder());
		vertexBuffer = vbb.asFloatBuffer();
		for (int i = 0; i < vertices.length; i++) {
			for (int j = 0; j < 3; j++)
				vertexBuffer.put(vertices[i][j]);
		}
		((Buffer) vertexBuffer).position(0);


		// Each pair of triples covers one face; for example {0,1,3} and {3,1,2} together form the
		// max-z quad.
		indices = new short[][] { { 0, 1, 3 }, { 3, 1, 2 }, {0, 3, 4}, {4, 3, 5}, {4, 5, 7}, {7, 5, 6}, {1, 7, 2}, {2, 7, 6}, {3, 2, 5}, {5, 2, 6}, {0, 4, 1}, {1, 4, 7}};

		// 12 triangles × 3 indices × 2 bytes per short gives 72 bytes.
		ByteBuffer ibb = ByteBuffer.allocateDirect(indices.length * 3 * 2);
		ibb.order(ByteOrder.nativeOrder());
		indexBuffer = ibb.asShortBuffer();
		for (int i = 0; i < indices.length; i++) {
			for (int j = 0; j < 3; j++)
				indexBuffer.put(indices[i][j]);
		}
		((Buffer) indexBuffer).position(0);
	}

	public short[][] getIndices() {
		return indices;
	}
}

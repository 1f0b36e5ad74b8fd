/*
 * Extends Mesh with a second geometry used for drawing. The constructor reads door size from
 * Settings and builds the face; setPositionVertical moves the corners through Mesh and rebuilds
 * it; draw sends the built arrays to GL. initVertices cuts the face at hole edges, addQuad emits
 * each solid piece into shared arrays, and toBuffer turns them into direct buffers.
 * updateDoorsInMesh only swaps the inputs, so a setPositionVertical call must follow before the
 * change appears.
 */
package com.prisalor.myroom.Viewer3D;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.GLES20;

import com.prisalor.myroom.Settings;
import com.prisalor.myroom.TextureContent;
import com.prisalor.myroom.util.Utils;
import com.prisalor.utils.Scene;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

/**
 * One side face of a wall that has holes. m_vertices keep the four outer corners in Mesh strip
 * order, so picking and the plane equation work as for a plain wall. The face drawn is built
 * apart from them, as triangles around the holes: a door runs from the floor up to the door
 * height, a window is a square whose top lies 20% of the wall height below the wall top.
 */
public class Door extends Mesh {

    /**
     * Texture coordinates of the same six vertices, scratch space reused by every addQuad call.
     */
    private final float[][] m_planesTextureVertices;
    /**
     * Scratch positions of one piece's six vertices, reused by every addQuad call.
     */
    private final float[][] m_holesVertices;
    private Vector<HoleInfo> m_holes;
    private Context m_context;
    private PointF[] mWallPoints;

    private MyApplication myApp;
    private float m_height;
    private float mThick;
    private int m_material;
    private int m_iPlane;
    private int WallID;
    private TextureContent m_textureContent;
    /**
     * Width used for holes whose own width is not positive.
     */
    private float m_holeWidth;
    private float m_doorHeight;
    private float windowDistanceFromTop;

    /**
     * The wall points and the holes vector are kept by reference, so later changes made by the
     * caller show up in this mesh.
     */
    public Door(Context context, PointF[] in_outerWallPoints, TextureContent textureContent, int in_iWall, int iPlane, float height, Vector<HoleInfo> holes, float thick, int in_material) {
        super(context, in_outerWallPoints, textureContent, in_iWall, iPlane, height, in_material);
        m_context = context;

        m_textureContent = textureContent;

        myApp = MyApplication.getInstance();
        WallID = in_iWall;
        m_height = height;
        m_iPlane = iPlane;
        m_material = in_material;
        mThick = thick;
        // Door size comes from Settings each time a mesh is built.
        m_holeWidth = Settings.getDoorWidth(m_context);
        m_doorHeight = Settings.getDoorHeight(m_context);

        // the door can't be taller than the wall
        m_doorHeight = Math.min(m_doorHeight, m_height);
        mWallPoints = in_outerWallPoints;
        // Windows sit below a gap of 20% of the wall height. For example, a 2.5 wall gives a 0.5
        // gap.
        windowDistanceFromTop = 0.2f * m_height;

        m_holes = holes;

        // Fixed storage: six vertices with three coordinates each, and six texture coordinates
        // with two values each.
        m_holesVertices = new float[6][3];
        m_planesTextureVertices = new float[6][2];

        // m_movingFlag is still 0 at this point, so the first build measures holes from vertex 0.
        initVertices();
    }

    // 1 when the wall's end point stayed and its start moved: holes are then measured from the end.
    private int m_movingFlag = 0;
    /**
     * Direct buffers of the built face (positions, texture coordinates, normals), each with
     * m_faceVertexCount entries.
     */
    private FloatBuffer m_faceVertices;
    private FloatBuffer m_faceTexture;
    private FloatBuffer m_faceNormals;
    private int m_faceVertexCount = 0;
    private boolean m_isTextureLoaded = false;
    private int m_specularColor;
    private int m_ambientColor;
    private int m_diffuseColor;

    /**
     * Builds the face around the holes from the outer corners. The face is cut at every hole edge
     * along the wall; each piece is then filled from the floor to the wall top, leaving out the
     * height ranges of the holes that cover it.
     */
    private void initVertices() {
        // Corners 0 and 1 are the face's ends along the floor, and only their x and z are used;
        // topAt reads the tops from corners 2 and 3.
        float x0 = m_vertices[0][0];
        float z0 = m_vertices[0][2];
        float x1 = m_vertices[1][0];
        float z1 = m_vertices[1][2];
        float length = Utils.getLength(x1 - x0, z1 - z0);
        // A zero-length face gets no direction, so every piece collapses onto vertex 0.
        float dirX = length > 0 ? (x1 - x0) / length : 0;
        float dirZ = length > 0 ? (z1 - z0) / length : 0;

        // Each hole as {start, end} along the face from vertex 0, then {bottom, top}.
        int nHoles = m_holes.size();
        float[][] holeSpans = new float[nHoles][4];
        // Two cuts per hole plus the two face ends. Example: length 4 and one door centred at 1.5
        // with width 0.9 give cuts 0, 4, 1.05, 1.95, which sort to 0, 1.05, 1.95, 4.
        float[] cuts = new float[2 * nHoles + 2];
        cuts[0] = 0;
        cuts[1] = length;
        for (int i = 0; i < nHoles; i++) {
            HoleInfo hole = m_holes.get(i);
            PointF pos = hole.getRelativePosition();
            float center;
            // Both branches give the hole centre's distance from vertex 0 along the face; with
            // flag 1 it is measured back from vertex 1 and subtracted from length.
            if (m_movingFlag == 1)
                center = length - ((x1 - pos.x) * dirX + (z1 - pos.y) * dirZ);
            else
                center = (pos.x - x0) * dirX + (pos.y - z0) * dirZ;
            float width = hole.getHoleWidth() > 0 ? hole.getHoleWidth() : m_holeWidth;
            // Spans are clamped to the face, so a hole reaching past an end is cut off there.
            // Example: centre 0.2 and width 0.9 give the span 0 to 0.65.
            holeSpans[i][0] = Math.min(length, Math.max(0, center - width / 2));
            holeSpans[i][1] = Math.min(length, Math.max(0, center + width / 2));
            // Example for a window: height 2.5 and width 1 give a top of 2.0 and a bottom of 1.0.
            if (hole instanceof WindowInfo) {
                holeSpans[i][3] = m_height - windowDistanceFromTop;
                holeSpans[i][2] = Math.max(0, holeSpans[i][3] - width);
            } else {
                holeSpans[i][2] = 0;
                holeSpans[i][3] = m_doorHeight;
            }
            cuts[2 + 2 * i] = holeSpans[i][0];
            cuts[3 + 2 * i] = holeSpans[i][1];
        }
        // Adjacent sorted cuts bound the strips; equal cuts give zero-width strips, which are
        // skipped below.
        Arrays.sort(cuts);

        // Upper bound: 2n+1 strips, each split by at most n holes into n+1 solid pieces, with 18
        // position floats and 12 texture floats per piece. Example: one hole gives 3 * 2 = 6
        // pieces.
        int maxQuads = (2 * nHoles + 1) * (nHoles + 1);
        float[] positions = new float[maxQuads * 18];
        float[] texCoords = new float[maxQuads * 12];
        int nVertices = 0;
        // Reused for each strip to collect the spans of the holes covering it.
        float[][] ranges = new float[nHoles][];
        for (int k = 0; k + 1 < cuts.length; k++) {
            float a = cuts[k];
            float b = cuts[k + 1];
            // Zero-width strips from equal cuts draw nothing.
            if (b <= a)
                continue;
            float topA = topAt(a, length);
            float topB = topAt(b, length);
            // The lower of the two tops bounds the holes, so hole openings stay under the wall at
            // both sides of the strip.
            float wallTop = Math.min(topA, topB);
            int nRanges = 0;
            for (int i = 0; i < nHoles; i++) {
                // Strips lie between consecutive cuts, so a hole either covers a whole strip or
                // none of it.
                if (holeSpans[i][0] <= a && holeSpans[i][1] >= b)
                    ranges[nRanges++] = holeSpans[i];
            }
            // Sorted by bottom so the loop walks up the strip from the floor.
            Arrays.sort(ranges, 0, nRanges, new Comparator<float[]>() {
                @Override
                public int compare(float[] r1, float[] r2) {
                    return Float.compare(r1[2], r2[2]);
                }
            });
            // y is the height filled or opened so far. Example: a door up to 2.0 and a window from
            // 1.0 to 2.0 over one strip: the door leaves nothing below it and y becomes 2.0, the
            // window adds nothing, and the rest is filled from 2.0 up.
            float y = 0;
            for (int r = 0; r < nRanges; r++) {
                float bottom = Math.min(ranges[r][2], wallTop);
                if (bottom > y)
                    nVertices = addQuad(positions, texCoords, nVertices, a, b, y, bottom, bottom, length, dirX, dirZ);
                // max keeps y from dropping when a hole with a lower top comes after a taller one.
                y = Math.max(y, Math.min(ranges[r][3], wallTop));
            }
            // The last piece reaches the real top at each end, keeping a sloped top edge.
            if (y < wallTop)
                nVertices = addQuad(positions, texCoords, nVertices, a, b, y, topA, topB, length, dirX, dirZ);
        }

        // One normal for the whole face, from the outer corners as Mesh does.
        float[] normal = new float[3];
        // All vertices share this normal, since the face is flat.
        Utils.calcNormal(new float[][] { m_vertices[0], m_vertices[1], m_vertices[2] }, normal);
        float[] normals = new float[nVertices * 3];
        for (int i = 0; i < nVertices; i++) {
            normals[i * 3] = normal[0];
            normals[i * 3 + 1] = normal[1];
            normals[i * 3 + 2] = normal[2];
        }

        // Only the used part of each array is copied; the count falls below the bound when strips
        // or pieces are skipped.
        m_faceVertices = toBuffer(positions, nVertices * 3);
        m_faceTexture = toBuffer(texCoords, nVertices * 2);
        m_faceNormals = toBuffer(normals, nVertices * 3);
        m_faceVertexCount = nVertices;
    }

    // Height of the wall top at distance d from vertex 0; the top may slope between the ends.
    private float topAt(float d, float length) {
        // Without length, the top of corner 2 serves for the whole face.
        if (length <= 0)
            return m_vertices[2][1];
        // Linear between the tops of corners 2 and 3. Example: tops 2.5 and 3.0, length 4 and d 2
        // give 2.75.
        return m_vertices[2][1] + (m_vertices[3][1] - m_vertices[2][1]) * d / length;
    }

    /**
     * Appends the piece from a to b along the face, from bottom up to topA at a and topB at b, as
     * two triangles wound like Mesh's strip. Returns the new vertex count.
     */
    private int addQuad(float[] positions, float[] texCoords, int nVertices, float a, float b,
            float bottom, float topA, float topB, float length, float dirX, float dirZ) {
        // Gives the triangles (a,bottom)-(b,bottom)-(a,topA) and (a,topA)-(b,bottom)-(b,topB).
        float[] along = { a, b, a, a, b, b };
        float[] heights = { bottom, bottom, topA, topA, bottom, topB };
        for (int i = 0; i < 6; i++) {
            m_holesVertices[i][0] = m_vertices[0][0] + dirX * along[i];
            m_holesVertices[i][1] = heights[i];
            m_holesVertices[i][2] = m_vertices[0][2] + dirZ * along[i];
            // As Mesh: s runs 0 to 1 from vertex 0 to vertex 1 (mirrored on plane 0), t is 1 at the
            // floor and 0 at the wall top.
            float s = length > 0 ? along[i] / length : 0;
            m_planesTextureVertices[i][0] = mReverse ? 1 - s : s;
            float top = topAt(along[i], length);
            // Example: a top of 2.5 and a height of 1.0 give t = 0.6; a top of zero maps to 1.
            m_planesTextureVertices[i][1] = top > 0 ? 1 - heights[i] / top : 1;
            // Each vertex goes into the scratch rows first and is then copied to this piece's
            // offset in the output arrays.
            System.arraycopy(m_holesVertices[i], 0, positions, (nVertices + i) * 3, 3);
            System.arraycopy(m_planesTextureVertices[i], 0, texCoords, (nVertices + i) * 2, 2);
        }
        return nVertices + 6;
    }

    private static FloatBuffer toBuffer(float[] values, int count) {
        // At least four bytes, so a face with no pieces still gets a buffer.
        ByteBuffer bb = ByteBuffer.allocateDirect(Math.max(1, count) * 4);
        // Native order, because GL reads the floats straight from this memory.
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer buffer = bb.asFloatBuffer();
        buffer.put(values, 0, count);
        // Rewound so readers start at the first float.
        buffer.position(0);
        return buffer;
    }

    /**
     * Takes the current hole list and face points of the plane; the face is rebuilt by the next
     * setPositionVertical.
     */
    public void updateDoorsInMesh(Vector<HoleInfo> holes, PointF[] planePoints) {
        m_holes = holes;
        mWallPoints = planePoints;
    }

    /**
     * Moves the outer corners as Mesh.setPositionVertical does and rebuilds the face around the
     * holes. movingFlag 0: both ends moved; 2: the start stayed; 1: the end stayed, so the holes
     * are measured from the end.
     */
    public void setPositionVertical(float x0, float y0, float z0, float x1, float y1, float z1, int movingFlag) {
        // Stored first, because initVertices reads it.
        m_movingFlag = movingFlag;
        // Mesh updates m_vertices here and initVertices builds from those corners, so this call
        // must come first.
        super.setPositionVertical(x0, y0, z0, x1, y1, z1);
        initVertices();
    }

    @Override
    public void setColor(int specularColor, int ambientColor, int diffuseColor) {
        super.setColor(specularColor, ambientColor, diffuseColor);
        // Kept here because draw sets its own materials instead of calling Mesh.draw.
        m_specularColor = specularColor;
        m_ambientColor = ambientColor;
        m_diffuseColor = diffuseColor;
    }

    /**
     * Draws the face around the holes with the same program, texture and materials as Mesh.draw.
     * The texture is loaded by the first draw.
     */
    public void draw(int wallId, Context context) {
        setWallID(wallId);
        FloatBuffer vertices = m_faceVertices;
        FloatBuffer texture = m_faceTexture;
        FloatBuffer normals = m_faceNormals;
        int count = m_faceVertexCount;
        // A face fully covered by holes draws nothing, and no texture is loaded for it.
        if (count == 0)
            return;

        GLES20.glUseProgram(Scene.mProgram);
        if (!m_isTextureLoaded) {
            // m_isTextureLoaded copies m_hasTexture, so a load that gives no texture is tried
            // again on the next draw.
            loadTexture(tileTexture);
            m_isTextureLoaded = m_hasTexture;
        }

        int u_hasTexture = GLES20.glGetUniformLocation(Scene.mProgram, "u_hasTexture");
        int textureAttrHandle = GLES20.glGetAttribLocation(Scene.mProgram, "a_TexCoordinate");
        if (m_hasTexture) {
            // In this shader's uniform, 0 means textured and 1 means untextured.
            GLES20.glUniform1i(u_hasTexture, 0);
            texture.position(0);
            GLES20.glVertexAttribPointer(textureAttrHandle, 2, GLES20.GL_FLOAT, false, 0, texture);
            GLES20.glEnableVertexAttribArray(textureAttrHandle);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_textureIds[0]);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(Scene.mProgram, "u_Texture"), 0);
        } else {
            GLES20.glUniform1i(u_hasTexture, 1);
            // This face has more vertices than the arrays other meshes may have left enabled.
            if (textureAttrHandle >= 0)
                GLES20.glDisableVertexAttribArray(textureAttrHandle);
        }
        int colorAttrHandle = GLES20.glGetAttribLocation(Scene.mProgram, "a_Color");
        // The face has no per-vertex colours, so a colour array left enabled by another mesh is
        // switched off before drawing.
        if (colorAttrHandle >= 0)
            GLES20.glDisableVertexAttribArray(colorAttrHandle);

        int positionHandle = GLES20.glGetAttribLocation(Scene.mProgram, "a_Position");
        vertices.position(0);
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, vertices);
        GLES20.glEnableVertexAttribArray(positionHandle);

        int normalHandle = GLES20.glGetAttribLocation(Scene.mProgram, "a_Normal");
        normals.position(0);
        GLES20.glVertexAttribPointer(normalHandle, 3, GLES20.GL_FLOAT, false, 0, normals);
        GLES20.glEnableVertexAttribArray(normalHandle);

        setMaterial("u_MaterialDiffuse", m_diffuseColor);
        setMaterial("u_MaterialSpecular", m_specularColor);
        setMaterial("u_MaterialAmbient", m_ambientColor);

        // Clockwise front faces, matching the winding addQuad gives its triangles.
        GLES20.glFrontFace(GLES20.GL_CW);
        // Plain triangles, six vertices per piece, rather than a strip.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, count);
    }

    // Colour channels 0-255 are passed as 0-1, as in Mesh.draw.
    private void setMaterial(String uniform, int color) {
        // Example: 0xFF808080 gives about 0.5 for each colour channel and 1 for alpha.
        GLES20.glUniform4f(GLES20.glGetUniformLocation(Scene.mProgram, uniform),
                Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f,
                Color.alpha(color) / 255f);
    }
}

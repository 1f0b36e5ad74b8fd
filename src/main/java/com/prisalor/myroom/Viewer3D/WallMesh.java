package com.prisalor.myroom.Viewer3D;

import android.content.Context;
import android.graphics.PointF;

import com.prisalor.myroom.Settings;
import com.prisalor.myroom.TextureContent;

import java.util.Vector;

public class WallMesh {

    private final float[][] m_planesTextureVertices;
    private final float[][] m_holesVertices;
    private final Vector<HoleInfo> m_holes;
    private Context m_context;
    private PointF[] mWallPoints;

    private MyApplication myApp;
    private float m_height;
    private float mThick;
    private int m_material;
    private int m_iPlane;
    private int WallID;
    private TextureContent m_textureContent;
    private float m_holeWidth;
    private float m_doorHeight;
    private float windowDistanceFromTop;

    /**
     * The wall points and the holes vector are kept by reference, so later changes made by the
     * caller show up in this mesh.
     */
    WallMesh(Context context, PointF[] in_outerWallPoints, TextureContent textureContent, int in_iWall, int iPlane, float height, Vector<HoleInfo> holes, float thick, int in_material) {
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

        initVertices();
    }

    private void initVertices() {
    }
}

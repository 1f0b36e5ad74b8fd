/*
 * Base of the two wall faces. Create derives the normal and half thickness, which subclasses use
 * to offset their own face points. The holes, texture, canvas content and colour live beside the
 * geometry and survive later Create calls. SaveXMLData pairs with LoadXMLData, and SaveData with
 * LoadData; each loader must read fields in the order its saver wrote them, and LoadData relies on
 * planeIndex to know which face it is.
 */
package com.prisalor.myroom;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import com.prisalor.myroom.Viewer3D.HoleInfo;
import com.prisalor.myroom.Viewer3D.MyApplication;
import com.prisalor.myroom.util.Utils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Vector;

import org.xmlpull.v1.XmlSerializer;

/**
 * One face of a wall, built from the wall's centre line points[0]-points[1] (PointF.y holds z).
 * N = (Nx, Ny) is the unit normal (dz, -dx) / length of that line, and m_thick is half the wall
 * thickness, so the two side faces lie m_thick to either side of the centre line. Example: points
 * (0,0)-(4,0) and thickness 0.2 give N = (0,-1) and m_thick = 0.1. Each face keeps its holes, its
 * texture, its canvas content and its colour; Create only rebuilds the geometry.
 */
public abstract class Plane {

	/**
	 * The two end points of this face's edge in plan; set by Create and replaced by subclasses.
	 */
	PointF[] mPoints;
	float Nx;
	float Ny;
	float m_thick;
	/**
	 * Viewpoint in plan for this face; subclasses set it in Create, and it stays at (0,0)
	 * otherwise.
	 */
	PointF m_eye = new PointF();
	/**
	 * Holes on this face; RightPlane keeps them sorted after each add.
	 */
	Vector<HoleInfo> mHoles = new Vector<HoleInfo>();
	private TextureContent m_texture = new TextureContent();
	/**
	 * Set by putAndCopyCanvasContent or LoadData.
	 */
	private CanvasContent m_canvas = null;
	/**
	 * 0 until setColor is called; Create does not reset it.
	 */
	private int m_color = 0;

	/**
	 * Sets the normal and half thickness; mPoints starts as a copy of points, which subclasses
	 * replace with their own face.
	 */
	public void Create(Context ctx, PointF[] points, float thick) {
		float dx = points[1].x - points[0].x;
		float dy = points[1].y - points[0].y;
		// Example: points (0,0)-(0,3) give dx 0, dy 3, length 3 and N = (1, 0).
		float length = Utils.getLength(dx, dy);
		// A wall without length has no direction, so its faces stay on the centre line.
		Nx = length > 0 ? dy / length : 0;
		Ny = length > 0 ? -dx / length : 0;
		m_thick = thick / 2;
		// New PointF objects, so later changes to the caller's points do not move this face.
		mPoints = new PointF[] { new PointF(points[0].x, points[0].y), new PointF(points[1].x, points[1].y) };
	}

	/**
	 * Adds the hole to this face.
	 */
	public abstract void setDoor(HoleInfo door);

	/**
	 * Where a hole centred at doorCenterPos on the centre line lies on this face.
	 */
	public abstract PointF calcRelativePositionOfDoor(PointF doorCenterPos);

	/**
	 * The live list, so changes made by the caller change this face.
	 */
	public Vector<HoleInfo> getHoles() {
		return mHoles;
	}

	public void clearDoors() {
		mHoles.clear();
	}

	public PointF[] getWallPoints() {
		return mPoints;
	}

	public TextureContent getTextureContent() {
		return m_texture;
	}

	public Bitmap getTextureBitmap(Context context) {
		return m_texture.getBitmap(context);
	}

	/**
	 * Writes the bitmap to this face's file in the auto-save folder and makes it the texture. If
	 * writing fails, the exception is only printed and the current texture is kept.
	 */
	public void putTexture(Context context, Bitmap bitmap, int iWall, int iRoom, int iPlane) {
		String bmpPath = MyApplication.getInstance().getTempTextureContentPath(context, iWall, iRoom, iPlane);
		try {
			Utils.writeBitmap(bitmap, bmpPath, null);
			m_texture.putBmpPath(bmpPath, TextureContent.BmpType.SDCARD);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void ZeroTextureContent() {
		// Replaces the object rather than clearing it, so a TextureContent obtained earlier from
		// getTextureContent keeps its old data.
		m_texture = new TextureContent();
	}

	/**
	 * Null until canvas content has been stored.
	 */
	public CanvasContent getCanvasContent() {
		return m_canvas;
	}

	/**
	 * Keeps a copy, so later changes to content do not change this face.
	 */
	public void putAndCopyCanvasContent(CanvasContent content) {
		m_canvas = new CanvasContent(content);
	}

	public int getColor() {
		return m_color;
	}

	public void setColor(int color) {
		m_color = color;
	}

	/**
	 * Writes a dict with the texture file name; the caller has written the key.
	 */
	public void SaveXMLData(Activity context, XmlSerializer serializer, int iWall, int iRoom,
			int iPlane, String folderPath) throws Exception {
		MyXML.startTag(serializer, "dict");
		m_texture.SaveXMLData(context, serializer, iWall, iRoom, iPlane, folderPath);
		MyXML.endTag(serializer, "dict");
	}

	/**
	 * Reads the dict written by SaveXMLData. The caller has already swapped the faces of an old
	 * model.
	 */
	public void LoadXMLData(Activity context, HashMap<String, Object> xmlPlane, int modelType,
			boolean isOldModel) {
		m_texture.LoadXMLData(context, xmlPlane, modelType);
	}

	/**
	 * Binary form: the texture, then the canvas content (its items up to archive version 7, then
	 * the finger painter).
	 */
	public void SaveData(Context context, ObjectOutputStream out, int iWall, int iRoom, int iPlane,
			int arcVersion) throws IOException {
		m_texture.SaveData(context, out, iWall, iPlane, iRoom, arcVersion);
		// A face with no canvas content still writes an empty CanvasContent, so LoadData can read
		// one after the texture in every case.
		CanvasContent canvas = (m_canvas != null) ? m_canvas : new CanvasContent();
		canvas.SaveData(context, out, iWall, iPlane, arcVersion);
	}

	/**
	 * Reads what SaveData wrote. The face index comes from planeIndex, since the stream does not
	 * hold it.
	 */
	public void LoadData(Context context, ObjectInputStream in, int iWall, int arcVersion,
			int modelType) throws IOException {
		int iPlane = planeIndex();
		m_texture.LoadData(context, in, iWall, iPlane, arcVersion, modelType);
		// A fresh object replaces any earlier canvas, so every face has canvas content after
		// loading.
		m_canvas = new CanvasContent();
		if (arcVersion <= 7)
			m_canvas.LoadData(context, in, iWall, iPlane, arcVersion);
		else
			m_canvas.LoadFingerPainter(context, in, iWall, iPlane, arcVersion);
	}

	/**
	 * Index of this face in WallLocation's planes; 0 unless a subclass says otherwise. Only the
	 * left (0) and right (1) faces are saved in binary form.
	 */
	int planeIndex() {
		return 0;
	}
}

/*
 * Holds what is drawn on one plane: a list of canvas items plus a finger painter, and streams both
 * to and from an archive. SaveData and LoadData must stay in lockstep: an item count and the item
 * records for versions up to 7, then the painter record. The copy constructor duplicates each item
 * and the painter. setCanvasItems and getCanvasItems hand over the live vector itself, so callers
 * share it.
 */
package com.prisalor.myroom;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

public class CanvasContent {
	
	Vector<CanvasItem> m_VecCanvasItems = new Vector<CanvasItem>();
	FingerPainter mFingerPainter = new FingerPainter();
	
	public CanvasContent() {	
	}
	
	public CanvasContent(CanvasContent src) {	
		int nItems = src.m_VecCanvasItems.size();
		for(int i=0; i<nItems; i++) {
			CanvasItem item = src.m_VecCanvasItems.get(i);
			m_VecCanvasItems.add(new CanvasItem(item));
		}
		mFingerPainter = new FingerPainter(src.mFingerPainter);
	}
	
	/**
	 * Copies each item but keeps the default empty finger painter rather than taking one from
	 * anywhere.
	 */
	public CanvasContent(Vector<CanvasItem> vecCanvasItems) {	
		for(int i=0; i<vecCanvasItems.size(); i++) {
			CanvasItem item = vecCanvasItems.get(i);
			m_VecCanvasItems.add(new CanvasItem(item));
		}
	}
	
	public void setCanvasItems(Vector<CanvasItem> vecCanvasItems) {
		m_VecCanvasItems = vecCanvasItems;
	}
	
	public Vector<CanvasItem> getCanvasItems() {
		return m_VecCanvasItems;
	}
	
	public void setFingerPainter(FingerPainter fp) {
		mFingerPainter = fp;
	}
	
	public FingerPainter getFingerPainter() {
		return mFingerPainter;
	}
	
	/**
	 * Write order must match LoadData: item count and items (archive versions up to 7), then finger painter.
	 */
	public void SaveData(Context context, ObjectOutputStream out, int iWall, int iPlane, int arcVersion) throws IOException {		
		// canvas items are only written for archive versions up to 7
		if (arcVersion <= 7)
		{
			int nItems = m_VecCanvasItems.size();
			out.writeInt(nItems);
			for (int i = 0; i < nItems; ++i) {
				CanvasItem c = m_VecCanvasItems.get(i);
				c.SaveData(context, out, iWall, iPlane, i, arcVersion);
			}
		}
		//FingerPainter
		mFingerPainter.Save(context, out, iWall, iPlane, arcVersion);		
	}
	
	public void LoadData(Context context, ObjectInputStream in, int iWall, int iPlane, int arcVersion) throws IOException {
		// Cleared first so that a reload replaces the current items instead of appending to them.
		m_VecCanvasItems.clear();
		
		// canvas items are only read for archive versions up to 7, as SaveData writes them
		int nItems = arcVersion <= 7 ? in.readInt() : 0;
		// Items whose own LoadData returns false are dropped, so the list can end up shorter than
		// nItems. The index i is still the stream position passed on for each item's bitmap path.
		for (int i = 0; i < nItems; ++i)
		{
			CanvasItem c = new CanvasItem();
			if (c.LoadData(context, in, iWall, iPlane, i, arcVersion))
				m_VecCanvasItems.add(c);
		}
		mFingerPainter.Load(context, in, iWall, iPlane, arcVersion);		
	}
	
	public void CreateItem(Bitmap bitmap) {
		// A null bitmap leaves the current items untouched. Otherwise the list is replaced by one
		// item of zero size, which CanvasItem.draw later fits or stretches.
		if (bitmap != null) {
			m_VecCanvasItems.clear();
			CanvasItem c = new CanvasItem(bitmap, 0.0f, 0.0f, 0.0f, 0.0f);
			m_VecCanvasItems.add(c);
		}
	}
	
	public void CreateItem(String bmpPath, TextureContent.BmpType bmpType, float rotate) {
		m_VecCanvasItems.clear();
		CanvasItem c = new CanvasItem(bmpPath, bmpType, rotate);
		m_VecCanvasItems.add(c);
	}
	
	/**
	 * Reads only the painter record, with no item count in front of it, unlike what LoadData
	 * expects for versions up to 7.
	 */
	public void LoadFingerPainter(Context context, ObjectInputStream in, int iWall, int iPlane, int arcVersion) throws IOException {
		mFingerPainter.Load(context, in, iWall, iPlane, arcVersion);		
	}
	
	public void SaveFingerPainter(Context context, ObjectOutputStream out, int iWall, int iPlane, int arcVersion) throws IOException {	
		mFingerPainter.Save(context, out, iWall, iPlane, arcVersion);		
	}
	
	public void Recycle(){
		for (CanvasItem item : m_VecCanvasItems)
			item.Recycle();
	}
	
	// recycle the items' bitmaps before dropping the items
	public void Clear() {
		Recycle();
		m_VecCanvasItems.clear();
	}
}

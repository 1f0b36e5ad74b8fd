/*
 * Represents one bitmap placed on a canvas, with its position, size, blur and tiling flags, and
 * the source it loads from: an asset path, a file path, a drawable resource or a URI. draw loads
 * the bitmap lazily through loadBitmap, which also fits an unsized item into the draw area given
 * by setDrawSize, then paints it once or as tiles. Persistence has two paths: writeToParcel and
 * the Parcel constructor carry the bitmap and geometry, while SaveData and LoadData put the
 * geometry in an archive stream and the pixels in a separate file. Store and Restore keep one
 * geometry snapshot.
 */
package com.prisalor.myroom;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.prisalor.myroom.Viewer3D.MyApplication;
import com.prisalor.myroom.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

public class CanvasItem implements Parcelable {

	/**
	 * Undo record holding a list of items and a selected item id that starts at -1.
	 */
	public static class CanvasUndoNode extends Undo {
		Vector<CanvasItem> mCanvasItems = new Vector<CanvasItem>();
		int m_selItemId = -1;
		
		public CanvasUndoNode(IUndo subject) {
			super(subject);
		}
	}
	
	private static final long serialVersionUID = 1;
	private static final String TAG = "MyRoom";
	private int m_resId;
	private String m_bmpPath;
	private int m_widthDraw;
	private int m_heightDraw;
	private float m_rotate;
	private Uri m_imageUri;
	Bitmap mBitmap;
	float mLeft = 0.0f;
	float mTop = 0.0f;
	float mWidth = 0.0f;
	float mHeight = 0.0f;
	float m_oldLeft = 0.0f;
	float m_oldTop = 0.0f;
	float m_oldWidth = 0.0f;
	float m_oldHeight = 0.0f;
	/**
	 * mSrc spans the whole bitmap in pixels. draw recomputes mDst from mLeft, mTop, mWidth and
	 * mHeight before painting.
	 */
	Rect mSrc = new Rect();
	Rect mDst = new Rect();
	Paint m_paint = new Paint();
	public boolean m_isBlur = false;
    float blur_radius = 8;
    /**
     * Built once from blur_radius when the item is created, so later changes to blur_radius do not
     * reach the filter.
     */
    BlurMaskFilter m_blurMaskFilter = new BlurMaskFilter(blur_radius, BlurMaskFilter.Blur.NORMAL);
    public boolean m_tile = false;
    private TextureContent.BmpType m_bmpType;
    
	public CanvasItem() {	
	}
	
	public CanvasItem(int resId) {
		m_resId = resId;
		m_bmpType = TextureContent.BmpType.DRAWABLE;
	}
	
	/**
	 * Requires a non-null bitmap, whose full size becomes mSrc and mDst. m_bmpType stays null, so
	 * Recycle never frees this bitmap and loadBitmap has no source to reload it from.
	 */
	public CanvasItem(Bitmap bitmap, float curX, float curY, float curW, float curH) {
		mBitmap = bitmap;		
		mLeft = curX;
		mTop = curY;		
		mWidth = curW;
		mHeight = curH;
		
		mSrc.left = 0;
		mSrc.top = 0;
		mSrc.right = mBitmap.getWidth();
		mSrc.bottom = mBitmap.getHeight();
		
		mDst.left = mSrc.left;
		mDst.top = mSrc.top;
		mDst.right = mSrc.right;
		mDst.bottom = mSrc.bottom;
        
		m_paint.setAntiAlias(true);
		m_paint.setDither(true);
		m_paint.setFilterBitmap(true);
		m_paint.setMaskFilter(null);
	}
	
	public CanvasItem(Uri imageUri, TextureContent.BmpType bmpType, float rotate) {
		m_imageUri = imageUri;
		m_bmpType = bmpType;
		m_rotate = rotate;
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; a bitmap follows only when the
	 * leading flag is 1. mSrc stays empty here until loadBitmap resets it from the bitmap.
	 */
	public CanvasItem(Parcel in){
		int bmpFlag = in.readInt();
		if (bmpFlag == 1) {
			try{
				mBitmap = in.readParcelable(Bitmap.class.getClassLoader());			
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		mLeft = in.readFloat();
		mTop = in.readFloat();
		mWidth = in.readFloat();
		mHeight = in.readFloat();
		int blur = in.readInt();
		int tile = in.readInt();
		setBlur(blur == 1);
		setTile(tile == 1);
	}
	
	/**
	 * Copies every field but shares the same Bitmap object as other instead of duplicating its
	 * pixels. setBlur is called so that m_paint gets the mask filter matching the copied flag.
	 */
	public CanvasItem(CanvasItem other) {
		mBitmap = other.mBitmap;		
		mLeft = other.mLeft;
		mTop = other.mTop;		
		mWidth = other.mWidth;
		mHeight = other.mHeight;

		mSrc.left = 0;
		mSrc.top = 0;
		mSrc.right = other.mSrc.right;
		mSrc.bottom = other.mSrc.bottom;

		mDst.left = mSrc.left;
		mDst.top = mSrc.top;
		mDst.right = mSrc.right;
		mDst.bottom = mSrc.bottom;

		m_paint.setAntiAlias(true);
		m_paint.setDither(true);
		m_paint.setFilterBitmap(true);
		m_paint.setMaskFilter(null);

		m_tile = other.m_tile;
		m_isBlur = other.m_isBlur;
		setBlur(m_isBlur);

		m_bmpPath = other.m_bmpPath;
		m_imageUri = other.m_imageUri;
		m_widthDraw = other.m_widthDraw;
		m_heightDraw = other.m_heightDraw;
		m_resId = other.m_resId;
		m_bmpType = other.m_bmpType;
		m_rotate = other.m_rotate;

		m_oldLeft = other.m_oldLeft;
		m_oldTop = other.m_oldTop;
		m_oldWidth = other.m_oldWidth;
		m_oldHeight = other.m_oldHeight;
	}

	public CanvasItem(String bmpPath, TextureContent.BmpType bmpType, float rotate) {
		m_bmpPath = bmpPath;
		m_bmpType = bmpType;
		m_rotate = rotate;
	}
	
	public int resId() {
		return m_resId;
	}
	
	public TextureContent.BmpType bmpType() {
		return m_bmpType;
	}
	
	public void bmpType(TextureContent.BmpType bmpType) {
		m_bmpType = bmpType;
	}
	
	public String bmpPath() {
		return m_bmpPath;
	}

	/**
	 * Keeps m_isBlur and the paint's mask filter in step. draw paints with m_paint, so the change
	 * shows on the next draw.
	 */
	public void setBlur(boolean blur) {
	    if (blur) {
            m_paint.setMaskFilter(m_blurMaskFilter);
        	m_isBlur = true;
	    } else {
            m_paint.setMaskFilter(null);
        	m_isBlur = false;
	    }
	}
	
	public void setTile(boolean tile) {
		m_tile = tile;
	}
	
	public void setDrawSize(int width, int height) {
		m_widthDraw = width;
		m_heightDraw = height;
	}
	
	/**
	 * Loads only when there is no bitmap or it was recycled, choosing the source by m_bmpType; a
	 * null type loads nothing. A non-zero rotation replaces the decoded bitmap with a rotated one
	 * and recycles the original.
	 */
	private void loadBitmap(Context context){
		if (mBitmap == null || mBitmap.isRecycled()) {
			if (m_bmpType == TextureContent.BmpType.ASSETS) {
				try {
		            InputStream is = context.getAssets().open(m_bmpPath);
		            mBitmap = Utils.readBitmap(is);
		        } catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (m_bmpType == TextureContent.BmpType.SDCARD) {
				mBitmap = Utils.decodeFile(m_bmpPath);
			}			
			if (m_bmpType == TextureContent.BmpType.DRAWABLE) {
				mBitmap = Utils.getBitmapByResourceID(context, m_resId);
			}
			if (m_bmpType == TextureContent.BmpType.URI) {
				mBitmap = Utils.getBitmapFromUri(context, m_imageUri);
			}
			if (mBitmap != null && m_rotate != 0.0f) {
				Bitmap rotBmp = Utils.RotateBitmap(context, mBitmap, m_rotate);
				mBitmap.recycle();
				mBitmap = rotBmp;
			}
		}
		if (mBitmap != null) {
			if (mWidth == 0 || mHeight == 0) {
				// fit the bitmap into the draw area, centred
				int widthBmp = mBitmap.getWidth();
				int heightBmp = mBitmap.getHeight();
				// For a 400x200 bitmap and an 800x600 draw area, scaleW is 2 and scaleH is 3. The
				// smaller scale of 2 gives 800x400, placed at left 0 and top 100. If no draw size
				// was set, scale is 0 and the size stays 0.
				float scaleW = (float)m_widthDraw / widthBmp;
				float scaleH =  (float)m_heightDraw / heightBmp;
				float scale = Math.min(scaleW, scaleH);
				mWidth = widthBmp * scale;
				mHeight = heightBmp * scale;
				float cx = m_widthDraw / 2;
			    float cy = m_heightDraw / 2;
			    mLeft = cx - mWidth / 2; 
			    mTop = cy - mHeight / 2; 
			}
			// Reset on every call, so mSrc always covers the current bitmap even after it was
			// reloaded or rotated.
			mSrc.left = 0;
			mSrc.top = 0;
			mSrc.right = mBitmap.getWidth();
			mSrc.bottom = mBitmap.getHeight();
					
			mDst.left = mSrc.left;
			mDst.top = mSrc.top;
			mDst.right = mSrc.right;
			mDst.bottom = mSrc.bottom;
		}
	}
	
	public void draw(Canvas myCanvas, Activity context) {	
		loadBitmap(context);		
		
		if (mBitmap != null && !mBitmap.isRecycled()) {
			int widthCanvas = myCanvas.getWidth();
			int heightCanvas = myCanvas.getHeight();
			// A size that is still 0 here, for example when no draw size was set, stretches the
			// item over the full canvas.
			if (mWidth == 0)
				mWidth = widthCanvas;
			if (mHeight == 0)
				mHeight = heightCanvas;
			mDst.left = (int) mLeft;
			mDst.right = (int) (mDst.left + mWidth);
			mDst.top = (int) mTop;
			mDst.bottom = (int) (mTop + mHeight);
			
			if (!m_tile) {
				myCanvas.drawBitmap(mBitmap, mSrc, mDst, m_paint);			
			} else {
				// Tiles start at the canvas origin, ignoring mLeft and mTop, and step by the
				// truncated size. For a canvas 1000 pixels wide and mWidth 300, columns start at
				// 0, 300, 600 and 900, and the last one runs past the edge.
				for(int left=0; left < widthCanvas; left += (int)mWidth) {
					for(int top=0; top < heightCanvas; top += (int)mHeight) {	
						mDst.left = left;
						mDst.right = (int)mWidth + left;
						mDst.top = top;
						mDst.bottom = (int)mHeight + top;
						myCanvas.drawBitmap(mBitmap, mSrc, mDst, m_paint);	
					}
				}
			}
		}
	}
	
	public static final Parcelable.Creator<CanvasItem> CREATOR
	= new Parcelable.Creator<CanvasItem>() {

		@Override
		public CanvasItem createFromParcel(Parcel source) {			
			return new CanvasItem(source);
		}
		@Override
		public CanvasItem[] newArray(int size) {
			return new CanvasItem[size];
		}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The flag tells the Parcel constructor whether a bitmap follows. Source path, type and
		// rotation are not parcelled.
		if (mBitmap != null)
			dest.writeInt(1);
		else
			dest.writeInt(0);
		if (mBitmap != null)
			dest.writeParcelable(mBitmap, flags);
		dest.writeFloat(mLeft);
		dest.writeFloat(mTop);
		dest.writeFloat(mWidth);
		dest.writeFloat(mHeight);
		dest.writeInt(m_isBlur ? 1 : 0);
		dest.writeInt(m_tile ? 1 : 0);
	}
	
	public void Highlight(CanvasView v, Canvas canvas, CanvasView.DRAG_MODE dragMode) {
		// draw border
		PointF[] pt = new PointF[4];
		for (int i = 0; i < 4; ++i)
			pt[i] = new PointF();
		pt[0].x = mLeft + 1;
		pt[0].y = mTop + 1;
		pt[1].x = pt[0].x;
		pt[1].y = mTop + mHeight - 1;
		pt[2].x = mLeft + mWidth - 1;
		pt[2].y = pt[1].y;
		pt[3].x = pt[2].x;
		pt[3].y = pt[0].y;
		
		Line[] l = {new Line(pt[0],pt[1]),
					new Line(pt[1],pt[2]),
					new Line(pt[2],pt[3]),
				 	new Line(pt[3],pt[0])
		 			};
		Paint[] p = new Paint[4];
		for (int i = 0; i < 4; ++i) {
			p[i] = new Paint();
			p[i].setColor(Color.YELLOW);
			p[i].setStrokeWidth(4);
		}
		// The edge being dragged is drawn in magenta; for any other drag mode all four edges stay
		// yellow.
		if (dragMode == CanvasView.DRAG_MODE.LEFT)
			p[0].setColor(Color.MAGENTA);
		else if (dragMode == CanvasView.DRAG_MODE.BOTTOM)
			p[1].setColor(Color.MAGENTA);
		else if (dragMode == CanvasView.DRAG_MODE.RIGHT)
			p[2].setColor(Color.MAGENTA);
		else if (dragMode == CanvasView.DRAG_MODE.TOP)
			p[3].setColor(Color.MAGENTA);
		for(int i = 0; i < 4; ++i)
			l[i].Draw(canvas,p[i]);
	}
	
	public void SaveData(Context context, ObjectOutputStream out, int iWall, int iPlane, int iItem, int arcVersion) throws IOException {		
		Log.d(TAG, "CanvasItem.SaveData");

		// An item with no bitmap writes only this 0 flag, and LoadData answers it by returning
		// false without reading further.
		if (mBitmap != null)
			out.writeInt(1);
		else
			out.writeInt(0);
		
		if (mBitmap != null) {
			out.writeFloat(mLeft);
			out.writeFloat(mTop);
			out.writeFloat(mWidth);
			out.writeFloat(mHeight);
			
			out.writeInt(mSrc.left);
			out.writeInt(mSrc.top);
			out.writeInt(mSrc.right);
			out.writeInt(mSrc.bottom);
			
			out.writeInt(mDst.left);
			out.writeInt(mDst.top);
			out.writeInt(mDst.right);
			out.writeInt(mDst.bottom);
			
			out.writeInt(m_isBlur ? 1 : 0);
			out.writeInt(m_tile ? 1 : 0);
			out.writeInt(0); // reserved
			
			// Pixels go to a separate file whose path comes from the wall, plane and item index. A
			// write failure is only logged, so the stream record stays complete.
			MyApplication app = MyApplication.getInstance();
			String path = app.getCanvasBitmapPath(context, iWall, iPlane, iItem);
			try {
				Utils.writeBitmap(mBitmap, path, null);
				Log.d(TAG, "CanvasItem.writeBitmap " + path + " SUCCEEDED");
			} catch (IOException e) {
				Log.d(TAG, "CanvasItem.writeBitmap " + path + " FAILED");
			}
		}		
	}
	
	public boolean LoadData(Context context, ObjectInputStream in, int iWall, int iPlane, int iItem, int arcVersion) {
		Log.d(TAG, "CanvasItem.LoadData");

		try {
			// Field order must match SaveData. Any exception while reading makes the method return
			// false, so CanvasContent drops the item.
			if (in.readInt() != 1)
				return false;
			mLeft = in.readFloat();
			mTop = in.readFloat();
			mWidth = in.readFloat();
			mHeight = in.readFloat();
			
			mSrc.left = in.readInt();
			mSrc.top = in.readInt();
			mSrc.right = in.readInt();
			mSrc.bottom = in.readInt();
			
			mDst.left = in.readInt();
			mDst.top = in.readInt();
			mDst.right = in.readInt();
			mDst.bottom = in.readInt();
			
			setBlur(in.readInt() == 1);
			setTile(in.readInt() == 1);
			in.readInt(); // reserved
			
			// Archives before version 5 carry no bitmap file, so mBitmap is left as it was. Any
			// previous bitmap is recycled before the new file is read.
			if (arcVersion >= 5) {
				MyApplication app = MyApplication.getInstance();
				String path = app.getCanvasBitmapPath(context, iWall, iPlane, iItem);
				if (mBitmap != null) {
					mBitmap.recycle();
					mBitmap = null;
				}
				mBitmap = Utils.readBitmap(path);
				Log.d(TAG, "CanvasItem.readBitmap " + path + " SUCCEEDED");
			}
			
		} catch (Exception e) {
			Log.d(TAG, "CanvasItem.LoadData failed");
			return false;
		}	
		return true;
	}

	// Only bitmaps of SDCARD or DRAWABLE type are recycled
	public void Recycle() {
		if (mBitmap != null && !mBitmap.isRecycled() && (m_bmpType == TextureContent.BmpType.SDCARD || m_bmpType == TextureContent.BmpType.DRAWABLE)) {
			mBitmap.recycle();
			mBitmap = null;
		}
		Log.d("Test","CanvasItem.Recycle: m_bmpType = " + m_bmpType + ", m_resId = " + m_resId + ", m_bmpPath = " + m_bmpPath);
	}
	
	/**
	 * True only when the item sits at the origin with exactly the draw width and height; the
	 * floats are compared exactly.
	 */
	public boolean isStretched() {
		return mLeft == 0 && mWidth == m_widthDraw && mTop == 0 && mHeight == m_heightDraw; 
	}
	
	/**
	 * Restore before any Store sets the geometry to the initial zeros, which loadBitmap then
	 * treats as an unsized item.
	 */
	public void Restore() {
		mLeft = m_oldLeft;
		mTop = m_oldTop;
		mWidth = m_oldWidth;
		mHeight = m_oldHeight;
	}
	
	/**
	 * Saves the current geometry as the single snapshot that Restore returns to; a later Store
	 * overwrites it.
	 */
	public void Store() {
		m_oldLeft = mLeft;
		m_oldTop = mTop;
		m_oldWidth = mWidth;
		m_oldHeight = mHeight;
	}
}

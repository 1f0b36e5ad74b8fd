/*
 * Records finger strokes for a drawn surface into an offscreen bitmap. onTouch builds a Path from
 * down and move events and commits it to the bitmap on up, and draw lazily creates the bitmap at
 * the target canvas size before blitting it. Save and Load keep the bitmap as a separate PNG file
 * chosen by wall and plane index, writing only a presence flag to the stream. setEraseMode
 * switches the shared Paint between drawing and clearing pixels.
 */
package com.prisalor.myroom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;

import com.prisalor.myroom.Viewer3D.MyApplication;
import com.prisalor.myroom.util.Utils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FingerPainter {
    private static final float TOUCH_TOLERANCE = 4;
    final String TAG = "MyRoom";
    // bitmap data
    Bitmap mBitmap;
    /**
     * Draws into mBitmap; it exists only when mBitmap does.
     */
    Canvas mCanvas;
    // default color
    int mDefColor = Color.RED;
    boolean mEraseMode = false;
    final int NORMAL_WIDTH = 12;
    final int ERASER_WIDTH = 30;
    
    private Path mPath;
    private Paint mPaint;

    public FingerPainter() {

    	mPath = new Path();
    	mPaint = new Paint();
    	mPaint.setAntiAlias(true);
    	mPaint.setDither(true);
    	mPaint.setColor(mDefColor);
    	mPaint.setStyle(Paint.Style.STROKE);
    	mPaint.setStrokeJoin(Paint.Join.ROUND);
    	mPaint.setStrokeCap(Paint.Cap.ROUND);
    	mPaint.setXfermode(null);
    	mPaint.setStrokeWidth(NORMAL_WIDTH);

    	// Light comes from the direction (1,1,1), with 0.4 ambient, 6 specular and a 3.5 blur
    	// radius, giving strokes a raised look.
    	MaskFilter  emboss = new EmbossMaskFilter(new float[] { 1, 1, 1 },
                0.4f, 6, 3.5f);
    	mPaint.setMaskFilter(emboss);

    }

    /**
     * The Path and Paint are the same objects as in other, so resetting the xfermode and width
     * here also turns off eraser mode in other. If the copy runs out of memory, mBitmap stays null
     * and a new one is made on the next draw.
     */
    public FingerPainter(FingerPainter other) {
    	try {
        	mPath = other.mPath;
        	mPaint = other.mPaint;
        	mPaint.setXfermode(null);
        	mPaint.setStrokeWidth(NORMAL_WIDTH);
        	if (other.mBitmap != null) {
            	mBitmap = other.mBitmap.copy(Bitmap.Config.ARGB_8888, true);
            	mCanvas = new Canvas(mBitmap);
        	}
    	} catch (OutOfMemoryError e) {
    		// bitmap copy failed; continue without it
    	}
    }
    
    public void onTouch(MotionEvent event, float x, float y)
    {
    	// Masking strips the pointer index bits, so only the action type is compared.
    	switch (event.getAction() & MotionEvent.ACTION_MASK) // Single touch
    	{
    	case MotionEvent.ACTION_DOWN:
    		touch_start(x, y);
    		break;
    	case MotionEvent.ACTION_MOVE:
    		touch_move(x, y);
    		break;
    	case MotionEvent.ACTION_UP:
    		touch_up(x, y);
    		break;
    	}
    }

    private void touch_start(float x, float y) {
        mPath.moveTo(x, y);
    }
    
    private void touch_move(float x, float y) {
    	mPath.lineTo(x, y);
    }
 
    private void touch_up(float x, float y) {
            // Needs mCanvas, which exists only after draw or a copied or loaded bitmap.
            mCanvas.drawPath(mPath, mPaint);
            mPath.reset();
    }
    
    public void draw(Canvas canvas) {
    	// Nothing is drawn until there is a stroke or a bitmap.
    	if (mPath.isEmpty() && mBitmap == null)
    		return;
    	
    	if (mBitmap == null) {
    		// The bitmap takes the size of the first canvas drawn to.
    		mBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
    		mCanvas = new Canvas(mBitmap);
    	}
    	
    	// The in-progress path is drawn into the bitmap on every frame, not only when the finger
    	// is lifted.
    	mCanvas.drawPath(mPath, mPaint); 
    	canvas.drawBitmap(mBitmap, 0, 0, null);
    }
    
    public void reset() {
    	// Clearing to transparent keeps the bitmap and its size, so no new allocation is needed.
    	mPath.reset();
    	if (mBitmap != null)
    		mBitmap.eraseColor(Color.TRANSPARENT); // Erase data
    }
    
    public void setColor(int color) {
    	mPaint.setColor(color);
    }
    public int getColor() {
    	return mPaint.getColor();
    } 
    /**
     * Writes nothing for arcVersion 5 or below; from version 6, it writes flag 1 and a PNG file
     * when a bitmap exists, or flag 0 otherwise.
     */
    public void Save(Context context, ObjectOutputStream out, int iWall, int iPlane, int arcVersion) throws IOException {
    	// 6'th version of architecture
    	if(arcVersion > 5) {
        	if(mBitmap != null) {
        		out.writeInt(1);
            	MyApplication app = MyApplication.getInstance(); 
            	String fileName = app.getCanvasGraffitiPath(context, iWall, iPlane);
            	Utils.writeBitmap(mBitmap, fileName, Bitmap.CompressFormat.PNG);
        	} else {
        		out.writeInt(0);
        	}
    	}
    }
    
    /**
     * Must read at the same stream position and with the same arcVersion that Save used, since it
     * consumes the one flag int.
     */
    public void Load(Context context, ObjectInputStream in, int iWall, int iPlane, int arcVersion) throws IOException {
    	if(arcVersion > 5) {
    		if( in.readInt() == 1) {
    			MyApplication app = MyApplication.getInstance(); 
        		String fileName = app.getCanvasGraffitiPath(context, iWall, iPlane);
                mBitmap = Utils.readBitmap(fileName);
                // A decoded bitmap is immutable, so strokes go to a mutable copy.
                if (mBitmap != null) {
                	mBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, true);
                	mCanvas = new Canvas(mBitmap);
                }
    		}
    	}
    }
    
    public void onPause() {    }
    
    public void setEraseMode(boolean enable) {
    	if (enable) {
            // CLEAR sets the pixels under the stroke to transparent, with a 30-pixel width against
            // the normal 12.
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            mPaint.setStrokeWidth(ERASER_WIDTH);
    	} else {
        	mPaint.setXfermode(null);
        	mPaint.setStrokeWidth(NORMAL_WIDTH);
    	}
    }
}

/*
 * A custom view that edits the texture of the wall, floor, ceiling or wall plane currently
 * selected in the application's house model. The constructor loads that surface and its saved
 * images and finger painting. onDraw composes the background, image items, door and window icons,
 * painting and (for floor and ceiling) plan lines into an offscreen bitmap, then copies it to the
 * screen with pan and zoom applied. Touches either feed the finger painter or move, resize and
 * pinch the selected image. putUndo/undo/redo keep snapshots of the image list. DoneWallTexture
 * renders the final bitmap and hands it to the wall or plane. setContext must run before any touch
 * or draw that reaches the activity.
 */
package com.prisalor.myroom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.prisalor.myroom.Viewer3D.HoleInfo;
import com.prisalor.myroom.Viewer3D.MyApplication;
import com.prisalor.myroom.Viewer3D.Room;
import com.prisalor.myroom.Viewer3D.WindowInfo;
import com.prisalor.myroom.util.Utils;
import com.prisalor.utils.Scene;

import java.util.Vector;

public class CanvasView extends View implements
									View.OnTouchListener,IUndo
{
	final String TAG = "MyRoom";
	/**
	 * DRAG moves or resizes the selected item, ZOOM pinch-scales it, MOVE_CANVAS pans the whole
	 * view and ZOOM_CANVAS pinch-zooms it; NONE means no gesture is in progress.
	 */
	enum TOUCH_MODE {NONE,DRAG,ZOOM, MOVE_CANVAS,ZOOM_CANVAS};
	TOUCH_MODE  mTouchMode = TOUCH_MODE.NONE;
	/**
	 * Chosen by findSelectedItem from where the touch lands relative to the item's edges; CENTER
	 * moves the item and the other values drag one edge.
	 */
	enum DRAG_MODE {NONE,LEFT,RIGHT,TOP,BOTTOM,CENTER};
	/**
	 * Single slot holding the current drag mode, set by findSelectedItem and reset to NONE when a
	 * finger lifts.
	 */
	DRAG_MODE[]  mDragMode        = new DRAG_MODE[1];
	/**
	 * Last touch position; each ACTION_MOVE measures its delta from here and then moves it
	 * forward.
	 */
	private float startX;
	private float startY;
	/**
	 * Finger spacing at pinch start (item zoom) or at the previous move (canvas zoom).
	 */
	private float oldDist = 0;
	private float newDist = 0;

	/**
	 * Zoom and offsets act only when the offscreen bitmap is copied to the screen; the margins
	 * center the fitted wall inside the view.
	 */
	private float mZoom = 1.0f;
	private int   mOffsetX = 0;
	private int   mOffsetY = 0;
	private int   mMarginY = 0;
	private int   mMarginX = 0;
	/**
	 * Bitmap pixels per wall unit, the smaller of the two fit ratios computed in onDraw.
	 */
	private float mScale;
	CanvasActivity myCanvasActivity;
	CanvasItem     mSelItem = null;
	CanvasContent  m_canvasContent = null;

	/**
	 * Image items drawn in list order, so later items sit on top; stays null when no room or wall
	 * was selected.
	 */
	Vector<CanvasItem>  mCanvasItems = null;
	Vector<PointF>		mContour = null;
	int					m_iSelectedWall = -1;
	int					m_iSelectedRoom = -1;
	int					m_iSelectedPlane = -1;
	int					m_wallDir = 1;
	Plane 				mPlane = null;
	Paint               m_paint = new Paint();
	float             	m_widthWall,m_heightWall;
	WallLocation      	m_wall;
	Vector<HoleInfo>	m_doors;
	RectF 				rcDoor = new RectF();
	Rect doorRectSrc = new Rect();
	Rect windowRectSrc = new Rect();

	RectF doorRectDst = new RectF();
	RectF windowRectDst = new RectF();

	Rect src = new Rect();
	RectF dst = new RectF();
	/**
	 * Pixel size of the offscreen bitmap, fixed by the first successful onDraw.
	 */
	int m_widthDraw,m_heightDraw;

	Paint doorPaint = new Paint();
	Paint windowPaint = new Paint();

	private  boolean m_moveCanvas = false;
	public   Bitmap	 mCanvasBmp = null;

	int		          m_widthScreen,m_heightScreen;
	float        	  savedWidth,savedHeight;
	float         	  minX,maxX,minY,maxY;
	private boolean   mReverse = false;
	private FingerPainter mFingerPainter = null;
	private Paint         mContourPaint = new Paint();
	private Paint         mPlanPaint    = new Paint();
	private UndoBuffer    m_canvasUndo  = new UndoBuffer();
	private UndoBuffer    m_canvasRedo  = new UndoBuffer();
	MyApplication app;
	Bitmap m_bmpBackground;
	Bitmap doorBmp;
	Bitmap windowBmp;
	/**
	 * Created on the first successful onDraw and set to null in onPause, so the next draw rebuilds
	 * the offscreen bitmap.
	 */
	Canvas myCanvas;
	/**
	 * Tint for the exported texture; 0 means getCanvasBitmap applies no tint.
	 */
	int m_color;
	
	/**
	 * Caches the screen size and the owning activity, which touch handling, toasts and undo
	 * buttons use.
	 */
	public void setContext( CanvasActivity context )
	{
		myCanvasActivity = context;
		m_widthScreen = myCanvasActivity.getWindowManager().getDefaultDisplay().getWidth();
		m_heightScreen = myCanvasActivity.getWindowManager().getDefaultDisplay().getHeight();
	}
	/**
	 * Reads the selected room, wall and plane ids from the house, then clears the house selection,
	 * since the ids are now held in fields.
	 */
	public CanvasView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		app = MyApplication.getInstance();
		
		m_iSelectedWall = app.getHouse().getSelectedWallID();
		m_iSelectedRoom = app.getHouse().getSelectedRoomID();
		m_iSelectedPlane = app.getHouse().getSelectedPlaneID();
				
		setOnTouchListener(this);
		setFocusableInTouchMode(true);
		setFocusable(true);

		mDragMode[0] = DRAG_MODE.NONE;
		
		Log.d(TAG, "MyCanvasView = m_iSelectedWall : "+m_iSelectedWall+" m_iSelectedRoom :  "+m_iSelectedRoom+" m_iSelectedPlane :  "+m_iSelectedPlane);
		
		// Without a room and a wall, m_wall and mCanvasItems stay null, so drawing and editing
		// have nothing to work on.
		if( m_iSelectedRoom != -1 && m_iSelectedWall != -1 )
		{
			m_wall = (WallLocation) ((Room) app.getHouse().getRooms()
			.get(app.getHouse().getSelectedRoomID()))
			.getWalls().get(app.getHouse().getSelectedWallID());
			
			app.getHouse().setSelectedWallID(-1);
			app.getHouse().setSelectedAndColorAllRoom(-1);

			if (m_iSelectedPlane != -1){
				Plane[] planes = m_wall.getPlanes();
				mPlane = planes[m_iSelectedPlane];
                // Plane index 1 is treated as the reverse side, which makes drawDoors measure door
                // positions from the other end of the wall.
                mReverse = ( m_iSelectedPlane == 1);
            }
            
            // For floor and ceiling the constructor leaves the size at 0; onDraw draws nothing
            // while either dimension is 0.
            if ( m_iSelectedWall != MyApplication.m_iFloor && m_iSelectedWall != MyApplication.m_iCeiling ) {
                m_widthWall  = m_wall.getWidth();
                m_heightWall = m_wall.getHeight();
            }

			CanvasContent canvasContent = null;
			if( mPlane != null ){
				canvasContent = mPlane.getCanvasContent();
			}
			// An existing plane canvas supplies the starting items and painting through a new
			// CanvasContent built from it; otherwise editing starts empty.
			if( canvasContent != null ){
				m_canvasContent = new CanvasContent( canvasContent );
				mCanvasItems = m_canvasContent.getCanvasItems();
				mFingerPainter = m_canvasContent.getFingerPainter();
			}
			else {
				// Create a new canvas for WALL,CEILING or FLOOR
				m_canvasContent = new CanvasContent();
				mCanvasItems = new Vector<CanvasItem>();
				mFingerPainter = new FingerPainter();
			}
			// The content may hold null lists, so these fallbacks make sure draw and touch code
			// always get a list and a painter.
			if( mCanvasItems == null ){
				mCanvasItems = new Vector<CanvasItem>();
			}
			if( mFingerPainter == null ){
				mFingerPainter = new FingerPainter();
			}
			m_paint.setAntiAlias(true);
			m_paint.setDither(true);
			m_paint.setFilterBitmap(true);

			// A plane's own color takes precedence over the wall's color.
			m_color = m_wall.getColor(); 
			if( mPlane != null )
				m_color = mPlane.getColor();
		}
		mContourPaint.setColor(Color.BLUE);
		mContourPaint.setStrokeWidth(2);

		mPlanPaint.setColor(Color.GREEN);
		mPlanPaint.setStrokeWidth(2);
		
		// onDraw requires all three bitmaps; if any fails to load, it draws nothing.
		if (m_bmpBackground == null)  m_bmpBackground = Utils.getBitmapByResourceID( context,R.drawable.background_wall);   
		if (doorBmp == null)  doorBmp = Utils.getBitmapByResourceID( context,R.drawable.open_door);
		if (windowBmp == null)  windowBmp = Utils.getBitmapByResourceID( context,R.drawable.open_window);

	}
		
	/**
	 * On the first call, fits the wall into the view. Example: canvas 1000x600 and wall 400x300
	 * give sx 2.5 and sy 2, so scale 2, a bitmap of 800x600, marginX 100 and marginY 0.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		try 
		{
			int widthCanvas = canvas.getWidth();
			int heightCanvas = canvas.getHeight();

			Log.d("decodeFileBug", "On Draw : " + m_bmpBackground + ","  + doorBmp + "," +windowBmp);
			Log.d("decodeFileBug", "Width,Height : " + widthCanvas + ","  + heightCanvas );
			Log.d("decodeFileBug", "myCanvas " + myCanvas );
			
			if( m_bmpBackground != null && doorBmp != null && windowBmp != null ){
				if( myCanvas == null ){	
					if( m_widthWall == 0 || m_heightWall == 0 )
						return;
					float sx = widthCanvas/m_widthWall;
					float sy = heightCanvas/m_heightWall;

					mScale = Math.min(sx, sy);
					m_widthDraw = (int) ( mScale * m_widthWall );
					m_heightDraw = (int) ( mScale * m_heightWall );

					if( m_widthDraw == 0 || m_heightDraw == 0 )
						return;

					mMarginY = (heightCanvas - m_heightDraw)/2;
					mMarginX = (widthCanvas - m_widthDraw)/2;

					Bitmap newWallMap = Bitmap.createScaledBitmap( m_bmpBackground, m_widthDraw, m_heightDraw, true);
					// The unscaled background is recycled and replaced by a copy at bitmap size,
					// so later frames draw it at 0,0 without scaling.
					m_bmpBackground.recycle();				
					m_bmpBackground =  newWallMap; 

					// RGB_565 has no alpha channel, so the redrawn background fully covers the
					// previous frame.
					mCanvasBmp = Bitmap.createBitmap( m_widthDraw, m_heightDraw, Bitmap.Config.RGB_565 );
					myCanvas =  new Canvas( mCanvasBmp );
				}

				myCanvas.drawBitmap(m_bmpBackground, 0, 0, null);

                for (int i=0;i < mCanvasItems.size(); i++) {
                    CanvasItem canvasItem = mCanvasItems.get(i);

                    canvasItem.draw(myCanvas,myCanvasActivity);

                }
				// The highlight is drawn after every item so that it stays on top of them.
				if (mSelItem != null)
					mSelItem.Highlight(this, myCanvas, mDragMode[0]);

				drawDoors(myCanvas);

				mFingerPainter.draw(myCanvas);
				
				// Plan lines and the contour belong only to floor and ceiling editing.
				if( m_iSelectedWall == MyApplication.m_iFloor || m_iSelectedWall == MyApplication.m_iCeiling )
				{
					drawPlan(myCanvas);

					if( mContour != null && !mContour.isEmpty() )
					{
						drawContour(myCanvas);
					}
				}

				src.left = 0;
				src.top = 0;
				src.right = m_widthDraw;
				src.bottom = m_heightDraw;

				// Applies pan and zoom to the destination rectangle. Example: bitmap 800x600, zoom
				// 1.5, offsetX 10 and marginX 100 give dst left 110 and right 1310.
				dst.left = mOffsetX + mMarginX;
				dst.top = mOffsetY + mMarginY;
				dst.right = ( m_widthDraw * mZoom + mOffsetX + mMarginX );
				dst.bottom = ( m_heightDraw * mZoom + mOffsetY + mMarginY );

				canvas.drawBitmap(mCanvasBmp, src, dst, m_paint);	
			}
		} 
		catch (OutOfMemoryError e) 
		{
			Log.e(TAG, "CanvasView.onDraw(): OutOfMemoryError " + e );
			e.printStackTrace();
			Utils.showToast(myCanvasActivity, R.string.NotEnoughMemory);
		}
		
	}

	/**
	 * Returns null until onDraw has built the offscreen bitmap. It redraws the bitmap without the
	 * highlight, doors or plan lines, so the export holds only the tinted background, the items
	 * and the painting.
	 */
	public Bitmap getCanvasBitmap()
	{
		if (myCanvas == null || m_bmpBackground == null || mCanvasBmp == null) {
			return null;
		}
		myCanvas.drawBitmap(m_bmpBackground, 0, 0, null);	// This is background with "background_wall" texture
		
		if (m_color != 0)
		{
			Paint paint = new Paint();
			
	        // LightingColorFilter multiplies each channel by the tint's channel over 255 and adds
	        // 1, applied here as the bitmap is drawn over itself.
	        ColorFilter colorFilter =  new LightingColorFilter(m_color, 1);
			paint.setColorFilter(colorFilter);
			
			myCanvas.drawBitmap(mCanvasBmp, 0, 0, paint);	// This is colored background
		}
		
		for (int i=0;i < mCanvasItems.size(); i++) {
			CanvasItem canvasItem = mCanvasItems.get(i);
			canvasItem.draw(myCanvas,myCanvasActivity);
		}

		mFingerPainter.draw(myCanvas);

        // Scale to power-of-two dimensions
        double nW = Utils.log_base(m_widthDraw, 2);
        // log2(h/w) + log2(w) equals log2(h). Example: 600x400 gives nW about 9.23 and nH about
        // 8.64, so the texture is 512x256, the largest powers of two not above each side.
        double nH = Utils.log_base(((double)m_heightDraw)/m_widthDraw, 2) + nW;

        int	w = (1 << (int) nW);
        int	h = (1 << (int) nH);

        // The result is a new bitmap that the caller must recycle, as DoneWallTexture does.
        return Bitmap.createScaledBitmap(mCanvasBmp, w, h, true);
	}

	/**
	 * Joins consecutive points into an open polyline; the last point is not joined back to the
	 * first. onDraw checks that the list is not empty.
	 */
	private void drawContour( Canvas canvas)
	{
		PointF v1 = modelToView( mContour.get(0) );
		float x1 = v1.x;
		float y1 = v1.y;

		for(int i = 1; i < mContour.size(); i++)
		{
			PointF v2 = modelToView( mContour.get(i) );
			float x2 = v2.x;
			float y2 = v2.y;

			myCanvas.drawLine(x1, y1, x2, y2, mContourPaint);
			
			x1 = x2;
			y1 = y2;
		}
	}

	/**
	 * Draws each wall's first two points as one segment, mapped through modelToView.
	 */
	private void drawPlan(Canvas myCanvas)
	{
		MyApplication myApp = MyApplication.getInstance();
		int nWalls = myApp.getNumWalls();
		for(int i = 0; i < nWalls; i++)
		{
			WallLocation wl = app.getWallLocationAt(i);
			PointF[] points = wl.m_points;
			PointF p1 =	modelToView(points[0]);
			PointF p2 = modelToView(points[1]);
			float x1 = p1.x;
			float y1 = p1.y;
			float x2 = p2.x;
			float y2 = p2.y;
			myCanvas.drawLine(x1, y1, x2, y2, mPlanPaint);
		}
	}
	

	
	/**
	 * Shifts by minX/minY, scales, then flips y because bitmap rows grow downward. Example: minY
	 * 0, scale 2, height 600 and model y 50 give 600 − 100 = 500.
	 */
	private PointF modelToView( PointF modelPt )
	{
		PointF viewPt = new PointF();
		viewPt.x = (modelPt.x-minX)*mScale;
		viewPt.y = (modelPt.y-minY)*mScale;
		viewPt.y = m_heightDraw - viewPt.y;
		return viewPt;
	}
	/**
	 * Exact inverse of modelToView: it undoes the flip first, then the scale, then the shift.
	 */
	private PointF viewToModel(PointF viewPt )
	{
		PointF modelPt = new PointF();
		modelPt.y = m_heightDraw - viewPt.y;
		modelPt.x = (viewPt.x )/mScale + minX;
		modelPt.y = (modelPt.y )/mScale + minY;
		return modelPt;
	}

	/**
	 * Flips horizontally with a -1 x scale; applied to the exported texture before it is uploaded.
	 */
	public  Bitmap createMirrorBitMap(Bitmap bmp)
	{
		Matrix matrix = new Matrix();
		matrix.preScale(-1, 1);
		return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
	}

	/**
	 * Places each door or window from the distance between its center and the wall's first point.
	 * Unless the plane is the reverse side, that distance is measured from the other end. Example:
	 * wall 400 and distance 100 give c 300, so the icon spans 300 ± half the door width, in wall
	 * units times mScale.
	 */
	private void drawDoors( Canvas canvas )
	{
		m_doors = m_wall.getDoors();

		for(int i = 0; i < m_doors.size(); i++)
		{
			PointF pt = m_doors.get(i).getCenterPosition();

			PointF   p1 = m_wall.m_points[0];

			float c = Utils.getLength(pt.x-p1.x,pt.y-p1.y);

			if( !mReverse )
				c = m_widthWall - c;

			float w = Settings.getDoorWidth(getContext());
			float hei = Settings.getDoorHeight(getContext());


			float x1 = c - w/2;
			float x2 = c + w/2;
			
			doorRectSrc.left = 0;
			doorRectSrc.top = 0;
			doorRectSrc.right = doorBmp.getWidth();
			doorRectSrc.bottom = doorBmp.getHeight();

			doorRectDst.left = x1 * mScale;
			doorRectDst.right = x2 * mScale;
			doorRectDst.bottom = m_heightDraw;
			// Doors stand on the bottom edge of the bitmap, with a height of the configured door
			// height in wall units.
			doorRectDst.top = doorRectDst.bottom - mScale*hei;


			// Only objects whose class is exactly WindowInfo get the window icon; every other
			// class, including subclasses, gets the door icon.
			if (m_doors.get(i).getClass().getName() != WindowInfo.class.getName()) {
				canvas.drawBitmap(doorBmp, doorRectSrc, doorRectDst, doorPaint);
			}
			else
			{
				windowRectSrc.left = 0;
				windowRectSrc.top = 0;
				windowRectSrc.right = windowBmp.getWidth();
				windowRectSrc.bottom = windowBmp.getHeight();

				windowRectDst.left = x1 * mScale;
				windowRectDst.right = x2 * mScale;
				// Window icons are raised 30 pixels from the bottom and shortened 50 pixels from
				// the top.
				windowRectDst.bottom = m_heightDraw - 30;
				windowRectDst.top = windowRectDst.bottom - mScale*hei + 50;

				windowBmp = BitmapFactory.decodeResource(getResources(), R.drawable.open_window);
				canvas.drawBitmap(windowBmp, windowRectSrc, windowRectDst, windowPaint);
			}

		}
	}

	/**
	 * Fits the bitmap inside the drawing area keeping its aspect ratio and centers it. Example:
	 * area 800x600 and bitmap 400x400 give d = min(2, 1.5) = 1.5, so 600x600 at (100, 0). The new
	 * item becomes selected; no undo snapshot is taken here.
	 */
	public void addBitmap(Bitmap bitmap)
	{
		int  bmpWidth = bitmap.getWidth();
		int  bmpHeight = bitmap.getHeight();

		float dx = (float) m_widthDraw/bmpWidth;
		float dy = (float) m_heightDraw/bmpHeight;
		float d = Math.min(dx, dy);
		float curW = bmpWidth*d;
		float curH = bmpHeight*d;

		float cx = m_widthDraw/2;
		float cy = m_heightDraw/2;

		float curX = cx - curW/2;
		float curY = cy - curH/2; 

		mSelItem = new CanvasItem(bitmap, curX, curY, curW, curH);

		mSelItem.setDrawSize(m_widthDraw,m_heightDraw);
		mCanvasItems.add(mSelItem);

		this.invalidate();
	}

	/**
	 * Sizing is left to CanvasItem; the fit button is enabled because a new selected item exists.
	 */
	public void addBitmap(int resId)
	{
		mSelItem = new CanvasItem(resId);

		mSelItem.setDrawSize(m_widthDraw,m_heightDraw);
        mCanvasItems.add(mSelItem);

		this.myCanvasActivity.EnableFitButton(true);

		this.invalidate();
	}

	public void addBitmap(String imagePath)
	{
		mSelItem = new CanvasItem(imagePath, TextureContent.BmpType.SDCARD,0);

		mSelItem.setDrawSize(m_widthDraw,m_heightDraw);
		mCanvasItems.add(mSelItem);

		this.invalidate();
	}

	public void addBitmap(Uri imageUri)
	{
		mSelItem = new CanvasItem(imageUri,TextureContent.BmpType.URI,0);

        mSelItem.setDrawSize(m_widthDraw,m_heightDraw);
		mCanvasItems.add(mSelItem);

		this.invalidate();		
	}

	/**
	 * Same fit and centering as addBitmap(Bitmap), plus recording the bitmap's source type on the
	 * item.
	 */
	public void addBitmap( Bitmap bmp, TextureContent.BmpType bmpType )
	{
		int  bmpWidth = bmp.getWidth();
		int  bmpHeight = bmp.getHeight();
		
		float dx = (float) m_widthDraw/bmpWidth;
		float dy = (float) m_heightDraw/bmpHeight;
		
		float d = Math.min(dx, dy);
		float curW = bmpWidth*d;
		float curH = bmpHeight*d;
		
		float cx = m_widthDraw/2;
		float cy = m_heightDraw/2;
		
		float curX = cx - curW/2;
		float curY = cy - curH/2; 

		mSelItem = new CanvasItem( bmp, curX, curY, curW, curH );
		mSelItem.bmpType(bmpType);
		mSelItem.setDrawSize(m_widthDraw,m_heightDraw);
		mCanvasItems.add(mSelItem);
		
		this.invalidate();
	}

	/**
	 * In draw or eraser mode, converts screen coordinates into bitmap coordinates by removing pan
	 * and margin and dividing by zoom, minus 5 pixels, and gives every event to the finger
	 * painter.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		Log.d(TAG,"CanvasView.onToush");

		if ( myCanvasActivity.m_drawMode || myCanvasActivity.m_eraser ) {
			float x = (event.getX()-mOffsetX-mMarginX)/mZoom - 5;
			float y = (event.getY()-mOffsetY-mMarginY)/mZoom - 5;
			mFingerPainter.onTouch(event, x, y);
            this.invalidate();			
			return true;
		}
		else {
			// Masking drops the pointer index, so second fingers arrive as POINTER_DOWN and
			// POINTER_UP.
			switch (event.getAction() & MotionEvent.ACTION_MASK) 
			{
			case MotionEvent.ACTION_DOWN:
				if( m_moveCanvas )
				{
					this.startX = event.getX();
					this.startY = event.getY();
					
					mTouchMode = TOUCH_MODE.MOVE_CANVAS;
					// Snapshots before the gesture changes anything, so one undo reverts the whole
					// gesture.
					putUndo();
				}
				else
				{
					if( findSelectedItem(event.getX(), event.getY()) )
					{
						// A drag starts only when no other gesture is active.
						if( mSelItem != null && mTouchMode == TOUCH_MODE.NONE)
						{
							mTouchMode = TOUCH_MODE.DRAG;
							this.startX = event.getX();
							this.startY = event.getY();
							putUndo();
						}
					}
				}
				// Returns before the shared invalidate, since pressing alone changes nothing
				// visible.
				return true;
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
				// Lifting any finger ends the whole gesture, including a pinch.
				this.mTouchMode = TOUCH_MODE.NONE;
				mDragMode[0] = DRAG_MODE.NONE;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				if( m_moveCanvas )
				{
					oldDist = spacing(event);
					mTouchMode = TOUCH_MODE.ZOOM_CANVAS;
				}
				else
				{
					// The hit test uses only the first pointer's position.
					if( findSelectedItem(event.getX(), event.getY()) && mSelItem != null)
					{
						oldDist = spacing(event);
						// The pinch scales from the size at pinch start rather than building on
						// each move.
						savedWidth = mSelItem.mWidth;
						savedHeight = mSelItem.mHeight;
						mTouchMode = TOUCH_MODE.ZOOM;
						putUndo();
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
					// Stores the item's geometry on every move.
					if( mSelItem != null )
						mSelItem.Store();
				if (mTouchMode == TOUCH_MODE.DRAG) 
				{
					
					if( mSelItem != null )
					{
						if( mDragMode[0]  == DRAG_MODE.CENTER)
						{
							float dx = event.getX() - startX; 
							float dy = event.getY() - startY;
							float x = mSelItem.mLeft + dx;
							float y = mSelItem.mTop + dy;
							
							// Moving is clamped at the top-left only; nothing limits the right or
							// bottom.
							if( x < 0 ) 
								x = 0;
							if( y < 0 )
								y = 0;
							
							mSelItem.mLeft = x; 
							mSelItem.mTop = y;

							this.startX = event.getX();
							this.startY = event.getY();
						}
						else if(  mDragMode[0] == DRAG_MODE.LEFT )
						{
							float dx = event.getX() - startX;
							float right = mSelItem.mLeft + mSelItem.mWidth;
							float x = mSelItem.mLeft + dx;
							// The left edge moves only while it stays positive and left of the
							// right edge, which keeps the width positive. startX advances only
							// when the move is applied, so rejected motion keeps building up.
							if( x > 0 && x < right )
							{
								mSelItem.mLeft  = mSelItem.mLeft + dx;
								mSelItem.mWidth = right - mSelItem.mLeft;
								this.startX = event.getX();
								this.startY = event.getY();
							}
						}
						else if(  mDragMode[0] == DRAG_MODE.RIGHT )
						{
							float dx = event.getX() - startX;
							float x = mSelItem.mLeft + mSelItem.mWidth + dx;
							// The right edge may not cross the left edge, so the width stays
							// positive.
							if( x > mSelItem.mLeft )
							{
								mSelItem.mWidth += dx;
								this.startX = event.getX();
								this.startY = event.getY();
							}
						}
						else if(  mDragMode[0] == DRAG_MODE.TOP )
						{
							float dy = event.getY() - startY;
							float y = mSelItem.mTop + dy;
							float bottom = mSelItem.mTop + mSelItem.mHeight;
							
							// Same rule as the left edge: the top stays positive and above the
							// bottom, and the right edge stays fixed.
							if( y > 0 && y < bottom )
							{
								mSelItem.mTop += dy;
								mSelItem.mHeight = bottom - mSelItem.mTop;
								this.startX = event.getX();
								this.startY = event.getY();
							}
						}
						else if(  mDragMode[0] == DRAG_MODE.BOTTOM )
						{
							float dy = event.getY() - startY;
							float y = mSelItem.mTop + mSelItem.mHeight + dy;
							if( y > mSelItem.mTop )
							{
								mSelItem.mHeight += dy;
								this.startX = event.getX();
								this.startY = event.getY();
							}
						}
					}
				} 
				else if (mTouchMode == TOUCH_MODE.MOVE_CANVAS)
				{
					float dx = event.getX() - startX;
					float dy = event.getY() - startY;
					mOffsetX += dx;
					mOffsetY += dy;
					this.startX = event.getX();
					this.startY = event.getY();
				}
				else if (mTouchMode == TOUCH_MODE.ZOOM_CANVAS )
				{
					newDist = spacing(event);
					// Both branches apply the same ratio. Example: spacing going from 100 to 120
					// multiplies the zoom by 1.2, and that spacing becomes the base for the next
					// move.
					if (newDist > oldDist) 
					{
						float scale = newDist/oldDist;
						mZoom *= scale;
					} 
					else if (newDist < oldDist) 
					{
						float scale = newDist/oldDist;
						mZoom *= scale;
					}
					oldDist = newDist;
					
				}
				else if (mTouchMode == TOUCH_MODE.ZOOM)
				{
					newDist = spacing(event);
					// Scales the saved size and keeps the current center. Example: saved 200x100
					// with spacing 100→150 gives 300x150 around the same center.
					if (oldDist != 0 && mSelItem != null)
					{ 
						float scale = newDist / oldDist; 
						float centerX = mSelItem.mLeft + mSelItem.mWidth/2; 
						float centerY = mSelItem.mTop + mSelItem.mHeight/2; 
						mSelItem.mWidth = savedWidth * scale; 
						mSelItem.mHeight = savedHeight * scale; 
						mSelItem.mLeft = centerX - mSelItem.mWidth/2; 
						mSelItem.mTop = centerY - mSelItem.mHeight/2; 
					}
				}
				break;
			default:
				break;
			}
		
			this.invalidate();
		}
		return true;
	}
	/**
	 * Hit-tests in screen space using each item's box mapped through zoom, offset and margin,
	 * padded by 20 item units. The loop does not stop at a hit, so the last matching item, which
	 * is drawn on top, wins. A touch in the padding band picks an edge mode; inside the box it
	 * picks CENTER. It also refreshes the fit button and toolbar.
	 */
	private boolean findSelectedItem(float x,float y)
	{
		if( mCanvasItems == null )
			return false;
		
		mSelItem = null;
		
		float dx = 20;
		float dy = 20;
		for(int i = 0; i < mCanvasItems.size(); i++)
		{
			CanvasItem item = mCanvasItems.get(i);
			if( item != null )
			{
				float left1   = (item.mLeft-dx)*mZoom   + mOffsetX+mMarginX;
				float right1  = (item.mLeft + item.mWidth + dx)*mZoom  + mOffsetX + mMarginX;
				float top1    = (item.mTop-dy)*mZoom  + mOffsetY+mMarginY;
				float bottom1 = (item.mTop + item.mHeight + dy)*mZoom + mOffsetY+mMarginY;
				
				float left    = item.mLeft*mZoom  + mOffsetX+mMarginX;
				float right   = (item.mLeft + item.mWidth)*mZoom  + mOffsetX + mMarginX;
				float top     = item.mTop*mZoom  + mOffsetY+mMarginY;
				float bottom  = (item.mTop + item.mHeight)*mZoom + mOffsetY+mMarginY;
	
				if( x > left1 && x < right1 && 
						y > top1 && y < bottom1 )
				{
					mSelItem = item;
					
					if( x <= left )
						mDragMode[0] = DRAG_MODE.LEFT;
					else if( x >= right)
						mDragMode[0] = DRAG_MODE.RIGHT;
					else if( y <= top )
						mDragMode[0] = DRAG_MODE.TOP;
					else if( y >= bottom )
						mDragMode[0] = DRAG_MODE.BOTTOM;
					else
						mDragMode[0] = DRAG_MODE.CENTER;
				}
			}
		}
		myCanvasActivity.EnableFitButton(mSelItem != null);
		myCanvasActivity.updateToolBar();
		return (mSelItem != null);
	}


	/**
	 * Needs at least two pointers; it returns the distance between the first two.
	 */
	private float spacing(MotionEvent event) 
	{
	   float x = event.getX(0) - event.getX(1);
	   float y = event.getY(0) - event.getY(1);
	   return (float) Math.sqrt(x * x + y * y);
	}
	
	/**
	 * Snapshots first, so undo can bring the removed item back; the item is recycled once removed.
	 */
	public  void deleteSelectedImage()
	{
		if( mSelItem != null )
		{
			putUndo();
			mCanvasItems.removeElement(mSelItem);
			mSelItem.Recycle();
			mSelItem = null;
		}
	}	

	/**
	 * Saves only the image items; color, painting and view state are not saved.
	 */
	public void SaveState( Bundle out )
	{
		if( mCanvasItems != null )
		{
			int N = mCanvasItems.size();
			CanvasItem[] arr = new CanvasItem[N];
			
			for(int i = 0; i < N; i++)
				arr[i] = mCanvasItems.get(i);
			out.putParcelableArray("mCanvasItems", arr);
		}
	}
	/**
	 * Appends the saved items to whatever list already exists and does not clear it first.
	 */
	public void RestoreState( Bundle in)
	{
		if( mCanvasItems == null )
		{
			m_canvasContent = new CanvasContent();
			mCanvasItems = new Vector<CanvasItem>();
			mFingerPainter = new FingerPainter();
		}
		Parcelable[] arr = in.getParcelableArray("mCanvasItems");
		if( arr != null )
		{
			int N = arr.length;
			for(int i = 0; i < N; i++)
			{
				CanvasItem item = (CanvasItem) arr[i];
				mCanvasItems.add(item);
			}
		}
	}

	/**
	 * No upper limit; ZoomOut stops at 0.1.
	 */
	public void ZoomIn()
	{
		mZoom +=0.1f;
		invalidate();
	}
	public void ZoomOut()
	{
		mZoom = Math.max(mZoom - 0.1f, 0.1f);
		invalidate();
	}

	public void Zoom( boolean in )
	{
		if( in )
			ZoomIn();
		else
			ZoomOut();
	}

	/**
	 * Clears pan, zoom, selection, tint and finger painting; the image items remain.
	 */
	public void Reset()
	{
		mOffsetY = mOffsetX = 0;
		mZoom = 1.0f;
		mSelItem = null;

		m_color = 0;
		m_wall.setColor(m_color);
		if( mPlane != null )
			mPlane.setColor(m_color);
			
		mFingerPainter.reset();		
		invalidate();
	}

	/**
	 * Exports the bitmap, stores the items and painting in the content object, uploads a mirrored
	 * copy to the floor/ceiling wall or to the plane, then frees the bitmap and clears the
	 * content. The GL call acts on whatever context is current on the calling thread. Nothing
	 * happens if onDraw has not yet built the bitmap.
	 */
	public	void DoneWallTexture() {

	    Bitmap bmp = getCanvasBitmap();

		if( bmp != null ) {
			
			GLES20.glUniform1i(GLES20.glGetUniformLocation(Scene.mProgram, "u_hasTexture"),0);

			m_canvasContent.setFingerPainter(mFingerPainter);
			m_canvasContent.setCanvasItems(mCanvasItems);

			if ( m_iSelectedWall == MyApplication.m_iFloor || m_iSelectedWall == MyApplication.m_iCeiling ) {
				m_wall.putTexture( this.myCanvasActivity, createMirrorBitMap(bmp), m_wall.getRoomID(), this.m_iSelectedWall);
			}

			if( mPlane != null ){
            	int iPlane = app.getSelectedPlaneIndex();
				mPlane.putTexture(myCanvasActivity, createMirrorBitMap(bmp), m_iSelectedWall, m_wall.getRoomID(),iPlane);
                mPlane.putAndCopyCanvasContent(m_canvasContent);
			}

			bmp.recycle();
			clearCanvasContent();

		}
	}

	public  void clearCanvasContent(){

		if( m_canvasContent != null )
			m_canvasContent.Clear();
	}
	

	/**
	 * Toggles between filling the whole drawing area and the geometry stored before stretching; a
	 * snapshot is taken first.
	 */
	public void Stretch()
	{
		if( mSelItem != null )
		{
			putUndo();
			
			if( mSelItem.isStretched() )
			{
				mSelItem.Restore();
			}
			else
			{
				mSelItem.Store();
				mSelItem.mLeft   = 0;
				mSelItem.mWidth  = m_widthDraw;
				mSelItem.mTop    = 0 ;
				mSelItem.mHeight = m_heightDraw;
			}
			invalidate();
		}
	}


	/**
	 * In draw mode it changes only the brush color; otherwise it tints the wall and plane. The
	 * undo snapshot holds items only, so undo does not restore the color.
	 */
	public void changeColor( int color ){
		putUndo();

        if( myCanvasActivity.m_drawMode ){
			mFingerPainter.setColor(color);
        }
        else {
            m_color = color;

			m_wall.setColor(color);

            if( mPlane != null )
                mPlane.setColor(color);

            invalidate();
        }
	}

	public int getCanvasColor(){
		return 	m_color;
	}

	public void clearGraffiti(){
		putUndo();
		mFingerPainter.reset();
		invalidate();
	}

	public int getPaintColor(){
		return   mFingerPainter.getColor();
	}

	public void setEraseGrafiti( boolean erase ){
		mFingerPainter.setEraseMode( erase );
	}

	/**
	 * Adds a tinted copy of the background, at background size, as a new fitted image item.
	 */
	public void createColorBitmap( int color )
	{
		try 
		{
			putUndo();

			Bitmap bmpColor = Bitmap.createBitmap( m_bmpBackground.getWidth(), m_bmpBackground.getHeight(),Bitmap.Config.RGB_565);
			
			Paint p = new Paint();
			
	        ColorFilter colorFilter =  new LightingColorFilter(color, 1);
	        p.setColorFilter(colorFilter);
	    
			Canvas c = new Canvas(bmpColor);
			
			c.drawBitmap(m_bmpBackground, 0, 0, p);
			
			addBitmap( bmpColor );
		} 
		catch (OutOfMemoryError e) 
		{
			Log.e(TAG, "CanvasView.createColorBitmap Out of memory");
			Utils.showToast(myCanvasActivity, R.string.NotEnoughMemory);
		}
	}

	/**
	 * Rotates the selected bitmap 90 degrees into a new bitmap that replaces the item. addBitmap
	 * then refits and recenters it, so the item's previous position and size are not kept.
	 */
	public void rotateImage()
	{
		if( mSelItem != null )
		{
			Bitmap bmp = mSelItem.mBitmap;
			int width = bmp.getWidth();
			int height = bmp.getHeight();
			Matrix mat = new Matrix();
			mat.setRotate(90, width/2, height/2);
			
			try 
			{
				putUndo();

				Bitmap bmp2 = Bitmap.createBitmap(bmp, 0, 0, width, height, mat, true);
				
				mCanvasItems.removeElement(mSelItem);

				addBitmap( bmp2 );

				this.invalidate();

			}
			catch (OutOfMemoryError e) 
			{
				Log.e(TAG, "CanvasView.rotateImage() out of memory");
				Utils.showToast(myCanvasActivity, R.string.NotEnoughMemory);
			}
		}
	}
	/**
	 * Matches by identity, not equality; returns -1 when nothing is selected.
	 */
	private
	int findSelItemId()
	{
		int iSel = -1;
		CanvasItem item;
		for(int i = 0; i < mCanvasItems.size(); i++)
		{
			item = mCanvasItems.get(i);
			if( item == mSelItem )
			{
				iSel = i;
				break;
			}
		}
		return iSel;
	}
	/**
	 * Swaps the selection with the previous item so it draws one layer lower; an item already at
	 * index 0, or no selection, is left in place.
	 */
	public void downSelectedItem()
	{
		int iSel = findSelItemId();

		if( iSel > 0 )
		{
			putUndo();

			mCanvasItems.set( iSel, mCanvasItems.get(iSel-1));
			mCanvasItems.set( iSel-1, mSelItem );
			this.mSelItem = mCanvasItems.get(iSel-1);
		}
		this.invalidate();
	}

	/**
	 * Builds a new CanvasItem from every item and records the selected index. Then it clears the
	 * redo buffer, because a new edit ends the redo chain.
	 */
	public void putUndo()
	{
		CanvasItem.CanvasUndoNode u = new CanvasItem.CanvasUndoNode(this);

		int N = mCanvasItems.size();
		for(int i = 0; i < N; i++)
		{
			CanvasItem item = mCanvasItems.get(i);
			u.mCanvasItems.add( new CanvasItem(item) );
				
			if( item == mSelItem )
				u.m_selItemId = i;
		}
		m_canvasUndo.Put(u);

		this.myCanvasActivity.enableUndoBtn( !m_canvasUndo.isEmpty() );
		
		m_canvasRedo.Clear();
		this.myCanvasActivity.enableRedoBtn(false);
	}

	private void putRedo()
	{
		CanvasItem.CanvasUndoNode u = new CanvasItem.CanvasUndoNode(this);

		int N = mCanvasItems.size();
		for(int i = 0; i < N; i++)
		{
			CanvasItem item = mCanvasItems.get(i);
			u.mCanvasItems.add( new CanvasItem(item) );

			if( item == mSelItem )
				u.m_selItemId = i;
		}
		m_canvasRedo.Put(u);
		this.myCanvasActivity.enableRedoBtn( !m_canvasRedo.isEmpty() );
	}

	/**
	 * Saves the current state to the redo buffer, then applies the latest undo snapshot.
	 */
	public void undo() 
	{
		putRedo();

		Undo u = m_canvasUndo.Get();
        u.Execute();
		this.invalidate();
	}

	/**
	 * Pushes the current state onto the undo buffer, then applies the latest redo snapshot,
	 * updating both buttons.
	 */
	public void redo() 
	{
		CanvasItem.CanvasUndoNode u = new CanvasItem.CanvasUndoNode(this);

		int N = mCanvasItems.size();
		for(int i = 0; i < N; i++) {
            CanvasItem item = mCanvasItems.get(i);
            u.mCanvasItems.add(new CanvasItem(item));

            if (item == mSelItem)
                u.m_selItemId = i;
        }
        m_canvasUndo.Put(u);
        this.myCanvasActivity.enableUndoBtn( !m_canvasUndo.isEmpty() );

		Undo undo = m_canvasRedo.Get();
		this.myCanvasActivity.enableRedoBtn( !m_canvasRedo.isEmpty() );

        undo.Execute();

        this.invalidate();
	}

	/**
	 * Rebuilds the list from new items made from the snapshot, so the snapshot itself is left
	 * unchanged. The selection is restored by its saved index.
	 */
	@Override
	public void UndoExecute(Undo obj) 
    {
		mCanvasItems.clear();
		mSelItem = null;

		CanvasItem.CanvasUndoNode u = (CanvasItem.CanvasUndoNode) obj;
		int N = u.mCanvasItems.size();
		for(int i = 0; i < N; i++)
		{
			CanvasItem item = u.mCanvasItems.get(i);
			mCanvasItems.add( new CanvasItem(item) );
		}
		if( u.m_selItemId != -1 )
			mSelItem = mCanvasItems.get(u.m_selItemId);

		this.myCanvasActivity.enableUndoBtn( !m_canvasUndo.isEmpty() );
	}

	/**
	 * Frees the large bitmaps and drops myCanvas so the next onDraw rebuilds everything; onResume
	 * must reload the bitmaps first or onDraw draws nothing.
	 */
	public void onPause() 
	{
		if( mCanvasBmp != null )
		{
			mCanvasBmp.recycle();
			mCanvasBmp = null;
		}

		if ( m_bmpBackground != null )
		{
			m_bmpBackground.recycle();
			m_bmpBackground = null;
		}

		if( doorBmp != null )
		{
			doorBmp.recycle();
			doorBmp = null;
		}
		if ( m_canvasContent != null )
			m_canvasContent.Recycle();

		myCanvas = null;

		if (mFingerPainter != null)
			mFingerPainter.onPause();
	}

	/**
	 * Reloads any bitmap freed in onPause at resource size; the next onDraw rescales the
	 * background to the wall.
	 */
	public void onResume() {
		if ( m_bmpBackground == null)
			m_bmpBackground = BitmapFactory.decodeResource( myCanvasActivity.getResources() , R.drawable.background_wall);

		if ( doorBmp == null)
			doorBmp = BitmapFactory.decodeResource( getResources() , R.drawable.open_door );

        if ( windowBmp == null)
            windowBmp = BitmapFactory.decodeResource( getResources() , R.drawable.open_window );

        doorPaint.setAntiAlias(true);
		doorPaint.setDither(false);
	}
}

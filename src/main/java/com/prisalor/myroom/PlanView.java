/*
 * Implements the interactive 2D floor-plan editor as a custom Android View. It keeps an editable
 * list of walls (WallLocation) and draws them with their vertices and doors, plus the footprints
 * of placed 3D objects. Touches become wall drawing, dragging, door placement, panning, zooming
 * and object moves. Points are stored in model units and reach the screen through m_scale, then
 * pan and zoom about the screen centre, then a vertical flip; viewToModel reverses this chain.
 * Edits change only the local m_walls copy, are snapshotted into undo and redo buffers first, and
 * reach the shared application model when UpdateRoom pushes them and reloads through Init.
 */
package com.prisalor.myroom;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.prisalor.myroom.Viewer3D.BoundBox;
import com.prisalor.myroom.Viewer3D.MyApplication;
import com.prisalor.myroom.util.Utils;
import com.prisalor.objloader.Number3d;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

/**
 * Serves as its own OnTouchListener, registered in the constructor, and implements IUndo through
 * UndoExecute, which rebuilds m_walls from a PlanViewUndo snapshot.
 */
public class PlanView extends View implements View.OnTouchListener, IUndo
{
    private static final String TAG = "MyRoom";
    /**
     * Last finger position while a selected 3D object is rotated or moved; touchExternObjects
     * subtracts it from each move to get that event's delta, then overwrites it.
     */
    private float m_objX, m_objY; // for turning and moving 3D objects

    /**
     * Values of m_touchExternObj: finger down events in touchExternObjects set them, and any
     * finger lifting clears back to NONE.
     */
    static int NONE = 0; // no actions selected
    static int PAN_EXTERN_OBJ = 1; // change position of 3D object
    static int ROTATE_EXTERN_OBJ = 2; // change rotation Y of 3D object

	private int m_touchExternObj; // actions with 3D objects
    
    /**
     * Reference point for pan and drag deltas. It moves to the finger on each applied move, so
     * deltas are per event, but it stays at the down point while a drag is still under
     * DRAG_TOLERANCE, so that threshold measures total travel.
     */
    float m_startX, m_startY; // last touch position
    /**
     * Display size in pixels, read in Init; m_height is also the base of the vertical flip between
     * grid and view coordinates.
     */
    float m_width, m_height; // size of the display
    float m_dragX, m_dragY;
    float x, y;
    Rect m_rectBitmap;
    
    // the geometry state
    ArrayList<WallLocation> m_walls; 

    MyApplication myApp;
    private float oldDist = 0; // for calculation pinch
    private float newDist = 0;

    /**
     * Degrees of object rotation per pixel of horizontal finger travel, 0.5625: a 64-pixel swipe
     * turns the object 36 degrees.
     */
    private final float TOUCH_SCALE_FACTOR = 180.0f / 320f;

    Paint bluePaint = new Paint();
    Paint cyanPaint = new Paint();
    Paint highPaint = new Paint();
    Paint rectHighPaint = new Paint();
    Paint rectPaint = new Paint();
    Paint yellowPaint = new Paint();
    Paint blackPaint = new Paint();
    Paint redPaint = new Paint();
    /**
     * Both hold PlanViewUndo snapshots of m_walls. putUndo pushes one before each edit and empties
     * the redo side; onUndo and onRedo move the current state across.
     */
    UndoBuffer m_undoBuffer = new UndoBuffer();
    UndoBuffer m_redoBuffer = new UndoBuffer();

    /**
     * Model-space extent of all wall endpoints, refilled by calcBoundingBox; the opposite extreme
     * starting values let the first endpoint set both corners.
     */
    PointF m_minPoint = new PointF(Float.MAX_VALUE, Float.MAX_VALUE); // bounding box
    PointF m_maxPoint = new PointF(-Float.MAX_VALUE, -Float.MAX_VALUE);
    
    /**
     * m_iEdge indexes m_walls, or is -1 when no wall is selected; m_iVertex is endpoint 0 or 1 of
     * that wall, or -1 when the whole edge is selected. Door placement and anchors on an edge set
     * it to 0, so the start vertex is the reference for the distances shown.
     */
    private int m_iEdge = -1; // selected edge
    private int m_iVertex = -1; // selected vertex of an edge
    
    /**
     * Rebuilt from scratch on each transform call; invTransform inverts whatever it holds at that
     * moment.
     */
    private Matrix m_transform = new Matrix();

    /**
     * Pixel margins kept free around the plan when Fit chooses the scale and pan.
     */
    int m_marginLeft = 90;
    int m_marginRight = 40;
    int m_marginTop = 40;
    int m_marginBottom = 30;
    int m_offsetX = m_marginLeft;
    int m_offsetY = m_marginTop;
    /**
     * m_panX and m_panY are in pixels before zoom, and m_zoom multiplies about the screen centre.
     * Touch panning divides finger travel by m_zoom, so the plan follows the finger at any zoom.
     */
    float m_panX = 0, m_panY = 0;
    float m_zoom = 1;
    Paint m_paint = new Paint();
    
    private boolean m_magnetBtn = false;
    private boolean m_drawBtn = false; // in this state simple one touches add a vertex to the drawing
    private boolean m_doorBtn = false; // this state allows to place a door on a wall
    
    private Touch m_touch = Touch.NONE; // the current touch state

    // this is a group of flags that controls the state of the status bar strings
private int m_drawState = -1;
private boolean[] m_states = new boolean[3];
private int m_prevDrawState = -1;
    /**
     * Gesture modes of plain editing. They are set on a first or second finger down and read on
     * ACTION_MOVE. They return to NONE on any finger up, or when a drag snaps to a target.
     */
    enum Touch
    {
        NONE,
        PAN,
        ZOOM,
        DRAG_EDGE,
        DRAG_VERTEX;
    }
    
    public float getScale() {
		return m_scale;
	}
    
	/**
	 * One Canvas reused by onDraw, pointed at a fresh offscreen bitmap each frame.
	 */
	Canvas myCanvas = new Canvas();
    /**
     * Scratch pair holding the view positions of the wall being drawn in onDraw.
     */
    PointF viewPoint[] = new PointF[2];
    
    // the main activity 
    PlanActivity m_context;
    
    // rubber band painter
    RubberBandPainter m_rubberPainter;

	Matrix m_matrix = new Matrix();
	PointF pts[] = new PointF[2];
	/**
	 * m_scale starts from this value in the constructor and in newPlan, and Fit replaces it once
	 * walls exist.
	 */
	float m_factor = 60; 	// scale factor from model to viewport
	
    /**
     * Pixels per model unit before zoom; at 60, a wall 2 units long spans 120 pixels when m_zoom
     * is 1.
     */
    private float m_scale; // scale factor from model to viewport
	private boolean m_anchorOnEdge = false; // true when creating an anchor on an edge
	private int m_iAnchorEdge = -1; // The nearest edge to the anchor if anchor on an edge
	/**
	 * Set by getNearestIntersectPoint and by the draw-mode finger up in onTouch. createEdge and
	 * dragVertex read it to pass the crossed wall to insertVertexToEdge.
	 */
	private int m_iTouchedEdge = -1; // the nearest edge to the free point when rubber line created
	/**
	 * Both return to 0 on every finger up in onTouch.
	 */
	private int m_dragEdgeStage, m_dragVertexStage; // 0 - at start, 1 - at dragging
	
	/**  vertices that are moved together with the dragged vertex or edge
	 */
	Vector<DragVertexInfo> m_draggingVertices = new Vector<DragVertexInfo>(); 
	/**
	 * All three tolerances are in view pixels: a drag starts only after more than 10 pixels of
	 * travel on either axis.
	 */
	final float DRAG_TOLERANCE = 10; // to avoid accidental dragging
	final float MAGNET_TO_VERTEX_TOLERANCE = 30; // Snapping when moving vertices or edges onto the other vertex
	final float MAGNET_TO_EDGE_TOLERANCE = 20; // Snapping when moving vertices or edges onto the other edge
	MyGrid m_grid;
	/**
	 * Set by onSelectObjectFromGallery; the next plain-mode finger down drops it at the touched
	 * point and clears it. While it is set, onTouch skips the gesture detector.
	 */
	private ExternalObject m_newExternObject; // new object located to the exact location on the floor plan
	/**
	 * Index into ContainerExternObjects, or -1 when nothing is selected; while it is set, onTouch
	 * hands every touch to touchExternObjects.
	 */
	private int m_selectedExternIdx = -1; // selected object created on the fly
	/**
	 * Tip identifiers stored in m_drawState (-1 meaning no tip), which showTip maps to status bar
	 * strings and dimension panel states.
	 */
	private final int PRESS_DRAW_BTN_TIP = 0;
	private final int TAP_SCREEN_ON_THE_STARTING_POINT_TIP = 1;
	private final int DRAG_TO_REPRESENT_THE_WALL_TIP = 2;
	private final int END_DRAW_LINE_TIP = 3;
	private final int LOCATE_WALL_TIP = 4;
	private final int INSERT_DOOR_TIP = 5;
	private final int LOCATE_DOOR_TIP = 6;
	private final int DRAG_VERTEX_TIP = 7;
	
	Bitmap m_doorBmp;
	/**
	 * Routes raw touches to a GestureListener3dObjects built around this view.
	 */
	GestureDetector m3dObjectsGestureDetector;

	protected void onSizeChanged(int w, int h, int oldw, int oldh) 
    {
    }
    
    /**
     * Requires the hosting context to be a PlanActivity, since it is cast at once. m_walls is
     * created and m_scale given its default before Init, because Init clears the list and Fit may
     * overwrite the scale. All wall paints share the 12-pixel stroke width given to the rubber
     * band painter.
     */
    public PlanView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        Log.d(TAG, "PlanView.constructor");
        m_context = (PlanActivity) context;
        float strokeWidth = 12;
        m_rubberPainter = new RubberBandPainter(context, this, strokeWidth);
        
        myApp = MyApplication.getInstance();
        
        // configure brushes for rubber line, walls, anchors, vertices, etc
        bluePaint.setColor(Color.BLUE);
        bluePaint.setStrokeWidth(strokeWidth);
        bluePaint.setAntiAlias(true);

        cyanPaint.setColor(Color.CYAN);
        cyanPaint.setStrokeWidth(strokeWidth);
        cyanPaint.setAntiAlias(true);

        highPaint.setColor(Color.MAGENTA);
        highPaint.setStrokeWidth(strokeWidth);
        highPaint.setAntiAlias(true);

        yellowPaint.setColor(Color.YELLOW);
        yellowPaint.setStrokeWidth(strokeWidth);
        yellowPaint.setAntiAlias(true);

        blackPaint.setColor(Color.BLACK);
        blackPaint.setStrokeWidth(strokeWidth);
        blackPaint.setAntiAlias(true);

        redPaint.setColor(Color.RED);
        redPaint.setStrokeWidth(strokeWidth);
        redPaint.setAntiAlias(true);

        
        rectHighPaint.setColor(Color.MAGENTA);
        rectHighPaint.setStrokeWidth(strokeWidth);
        rectHighPaint.setAntiAlias(true);
        // Both rect paints get alpha 50 out of 255, so object footprints show as translucent fills
        // over the walls.
        rectHighPaint.setAlpha(50);

        rectPaint.setColor(Color.BLACK);
        rectPaint.setStrokeWidth(strokeWidth);
        rectPaint.setAntiAlias(true);
        rectPaint.setAlpha(50);

                
        m_walls = new ArrayList<WallLocation>();
        m_scale = m_factor;
        Init();
        setFocusableInTouchMode(true);
        setOnTouchListener(this);
        
        m_paint.setAntiAlias(true);
        m_paint.setDither(true);
        m_paint.setFilterBitmap(true);
        m_grid = new MyGrid(m_context, this);
        m_doorBmp = Utils.getBitmapByResourceID(getContext(), R.drawable.door);
        m3dObjectsGestureDetector = new GestureDetector(getContext(), new GestureListener3dObjects(this));
        m_context.getWindowManager().getDefaultDisplay();
    }
    
    public float getPanX() {
		return m_panX;
	}

	public float getPanY() {
		return m_panY;
	}

	public float getZoom ()
    {
        return m_zoom;
    }

    public boolean isDraw() {
		return m_drawBtn;
	}

    public boolean isDoor() {
		return m_doorBtn;
	}

	/**
	 * Keeps the activity's door toggle in step with the cleared flag.
	 */
	public void resetDoorBtn() {
		m_doorBtn = false;
		m_context.toggleDoorBtn(false);
	}

    /**
     * Scans both endpoints of every wall. When there are no walls, the sentinels survive and the
     * box collapses to the origin, which isBoundingBoxEmpty treats as empty.
     */
    private void calcBoundingBox()
    {
        m_minPoint.x = m_minPoint.y = Float.MAX_VALUE;
        m_maxPoint.x = m_maxPoint.y = -Float.MAX_VALUE;
        
        int nWalls = m_walls.size();
        for (int i = 0; i < nWalls; i++) {
        	WallLocation wl = m_walls.get(i);
	        for (int j = 0; j < 2; j++) {
    	        m_minPoint.x = Math.min(m_minPoint.x, wl.m_points[j].x);
        	    m_minPoint.y = Math.min(m_minPoint.y, wl.m_points[j].y);
            	m_maxPoint.x = Math.max(m_maxPoint.x, wl.m_points[j].x);
            	m_maxPoint.y = Math.max(m_maxPoint.y, wl.m_points[j].y);
	        }
        }
        if (m_minPoint.x == Float.MAX_VALUE) {
            m_minPoint.x = m_minPoint.y = 0;
            m_maxPoint.x = m_maxPoint.y = 0;
        }
        
    }
    
    // returns true if no walls was placed yet
    private boolean isBoundingBoxEmpty() {
    	// Also true when every wall endpoint sits exactly at the origin, since the test looks only
    	// at the four coordinates.
    	return (m_minPoint.x == 0 && m_minPoint.y == 0 && m_maxPoint.x == 0 && m_maxPoint.y == 0);
	}

    /**
     * Rebuilds the view from the shared application model. It takes the display size and centre,
     * resets the transform, creates fresh WallLocation objects from each wall myApp holds, and
     * rebuilds the door distances that dragEdge relies on. It then fits the plan when walls exist,
     * clears the mode flags and any pending or selected 3D object, and recomputes every object's
     * footprint.
     */
    public void Init ()
    {
    	m_width = m_context.getWindowManager().getDefaultDisplay().getWidth();
    	m_height = m_context.getWindowManager().getDefaultDisplay().getHeight();
        
		// The centre is the pivot of zoom in transform and the target point of Fit.
		m_centerX = m_width / 2;
    	m_centerY = m_height / 2;
    	     	
        m_transform.reset();   
        m_walls.clear();

        Log.d(TAG, "PlanView.Init");
        
        int nWalls = myApp.getNumWalls();
        for (int i = 0; i < nWalls; i++) 
        {
        	WallLocation wl = myApp.getWallLocationAt(i);
        	WallLocation my = new WallLocation(wl);
            m_walls.add(my);
            // Door distances are measured from each wall's start vertex in model units and
            // appended in door order, so dragEdge can read getDoorDist().get(i) for door i; a door
            // 1.2 units from points[0] gets 1.2.
            my.clearDoorDist();
            Vector<PointF> door = my.getDoor();
            for (int j = 0; j < door.size(); j++) {
            	PointF p = door.get(j);
            	float doorDist = Utils.getDistance(my.m_points[0], p);
            	my.addDoorDist(doorDist);
            }
            
        }
        // Skipped for an empty plan, leaving the previous m_scale, pan and zoom in place.
        if (nWalls > 0) Fit();
       
        clearFlags();
        m_newExternObject = null;
        m_selectedExternIdx = -1;
        
        // Object footprints derive from positions and bound boxes, so they are rebuilt here for
        // every object in the container.
        ContainerExternObjects container = ContainerExternObjects.getInstance();
        for (int i = 0; i < container.size(); i++) {
        	ExternalObject obj = container.get(i);
        	UpdateObjectPlan(obj);
        }
        
    }
    
    float m_centerX, m_centerY;

    
    /**
     * Renders each frame into a new ARGB bitmap the size of the canvas, copies it to the screen
     * and recycles it. Layers go in the order grid, walls with vertices and doors, rubber band,
     * then 3D object footprints, so later layers cover earlier ones.
     */
    @Override
    protected void onDraw(Canvas canvas) 
    {
    	float r = 8; // vertex circle radius
    	int nWalls = m_walls.size();
    	int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();
    	
        Bitmap canvasBmp;
        try {
        	canvasBmp = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
        }
        catch (OutOfMemoryError e) {
        	Toast.makeText(m_context, "Sorry: out of memory", Toast.LENGTH_SHORT).show();
        	return;
        }
    	
    	myCanvas.setBitmap(canvasBmp);
               	
        m_grid.Draw(myCanvas);

        for(int i = 0; i < nWalls; i++){
        	WallLocation wl = m_walls.get(i);
            for (int j = 0; j < 2; j++) 
            {
                viewPoint[j] = modelToView(wl.m_points[j]);
            }
           
            float startX = viewPoint[0].x;
            float startY = viewPoint[0].y;
            float stopX = viewPoint[1].x;
            float stopY = viewPoint[1].y;
            
            // The selected wall is highlighted. While an anchor sits on it in draw mode, or a door
            // sits on it in door mode, only the stretch from its start vertex to the anchor or
            // first door is magenta over a full black line, matching the distance in the dimension
            // panel.
            if(m_iEdge == i){
                if (m_drawBtn) {
                	
                	PointF anchor = m_rubberPainter.getAnchor();
                    if (m_anchorOnEdge && anchor != null) {
                        PointF point = modelToView(anchor);
                        myCanvas.drawLine(startX, startY, stopX, stopY, blackPaint);
                        myCanvas.drawLine(startX, startY, point.x, point.y, highPaint);
                    }
                    else {
                        myCanvas.drawLine(startX, startY, stopX, stopY, highPaint);
                    }
                }
                else if(m_doorBtn && !wl.getDoor().isEmpty()){
                    PointF doorPos = wl.getDoor().get(0);
                    PointF point = modelToView(doorPos);
                    myCanvas.drawLine(startX, startY, stopX, stopY, blackPaint);
                    myCanvas.drawLine(startX, startY, point.x, point.y, highPaint);
                }
                else {
                    myCanvas.drawLine(startX, startY, stopX, stopY, highPaint);
                }
            }
            else{
            	myCanvas.drawLine(startX, startY, stopX, stopY, blackPaint);
            }
            
            // The selected vertex is matched by comparing view positions. Every wall end that
            // lands on the same point, such as the shared corner of two joined walls, is therefore
            // drawn magenta too.
            if(m_iVertex != -1 && m_iEdge != -1 && m_iEdge < m_walls.size()){
                PointF selectedVertex = m_walls.get(m_iEdge).m_points[m_iVertex];
                PointF vert = modelToView(selectedVertex);
                if(vert.x == startX && vert.y == startY){
                	myCanvas.drawCircle(startX, startY, r, highPaint);
                	myCanvas.drawCircle(stopX, stopY, r, bluePaint);
                }
                else if(vert.x == stopX && vert.y == stopY){
                	myCanvas.drawCircle(startX, startY, r, bluePaint);
                	myCanvas.drawCircle(stopX, stopY, r, highPaint);
                }
                else{
                	myCanvas.drawCircle(startX, startY, r, bluePaint);
                	myCanvas.drawCircle(stopX, stopY, r, bluePaint);
                }
            }
            else{
            	myCanvas.drawCircle(startX, startY, r, bluePaint);
            	myCanvas.drawCircle(stopX, stopY, r, bluePaint);
            }

            // Each door icon is drawn with its top-left corner 16 pixels up and left of the door's
            // view point.
            Vector<PointF> door = wl.getDoor();
            for (int iDoor = 0; iDoor < door.size(); iDoor++) {
                PointF pos = door.get(iDoor);
                PointF point = modelToView(pos);
            	myCanvas.drawBitmap(m_doorBmp, point.x - 16, point.y - 16, null);
            }
        }
        
        // The rubber band is drawn after the walls, so the line being drawn stays visible above
        // them.
        m_rubberPainter.draw(myCanvas);        
        
        draw3dObjects(myCanvas);
        
        // m_paint has filtering and dithering on. Recycling right after the copy frees the frame
        // bitmap before the next onDraw allocates another.
        canvas.drawBitmap(canvasBmp, 0, 0, m_paint);
        canvasBmp.recycle();
    }

    /**
 	 * draw external 3D objects on the floor plan view
 	 * @param myCanvas
 	 */
 	private void draw3dObjects(Canvas myCanvas) {
	 	// For each container object, its images are loaded and its plan rectangle and centre are
	 	// mapped to view space. Its icon is scaled to the rectangle, and icon and rectangle are
	 	// drawn rotated about the centre. The images are released again at the end of each
	 	// iteration.
	 	try{
	 		ContainerExternObjects container = ContainerExternObjects.getInstance();
	 		for(int i = 0; i < container.size(); i++){
	 			ExternalObject obj = container.get(i);
	 			obj.loadImages(m_context);

		    	PointF lt = modelToView(obj._plan.lt);
		    	PointF rb = modelToView(obj._plan.rb);
		    	
		    	float w = rb.x - lt.x;
		    	float h = rb.y - lt.y;
		    	// w is made the longer side, so the icon is scaled with its width along the longer
		    	// dimension: a 40 by 90 pixel footprint gets a 90 by 40 icon.
		    	if(h > w){
		    		float t = w;
		    		w = h;
		    		h = t;
		    	}
		    	
		    	PointF centerRotation = modelToView(obj._plan.center);
		    	
		    	Bitmap bmp = obj.smallIcon();
		    	Bitmap bitmap = bmp;
		    	// Footprints of two pixels or less on a side keep the unscaled icon; otherwise the
		    	// source icon is recycled once the scaled copy exists.
		    	if(bmp != null && w > 2 && h > 2){
		    		bitmap = Bitmap.createScaledBitmap(bmp, (int)w, (int)h, false);
		    		bmp.recycle();
		    	}
		    	
		    	// The angle is the object's Y rotation negated, applied about the footprint centre
		    	// in view space. The rectangle below is drawn under the same matrix, so icon and
		    	// outline turn together.
		    	float angle = -obj.rotation().y;
		    	
		    	m_matrix.reset();
		    	m_matrix.setRotate(angle, centerRotation.x, centerRotation.y);
		    	myCanvas.setMatrix(m_matrix);
		    	
		    	// this finds left top corner of the bitmap (an object without an icon shows
		    	// only its rectangle)
		    	if(bitmap != null)
		    		myCanvas.drawBitmap(bitmap, centerRotation.x - w/2, centerRotation.y - h/2, m_paint);
		    	
		    	if(i == m_selectedExternIdx)
		            myCanvas.drawRect(lt.x, lt.y, rb.x, rb.y, rectHighPaint);
		    	else
		    		myCanvas.drawRect(lt.x, lt.y, rb.x, rb.y, rectPaint);
		    	
		        // The null matrix restores the identity before the next object is drawn and before
		        // the frame is copied to the screen.
		        myCanvas.setMatrix(null);

     			obj.recycleImages();
	 		}
	 	}
	 	catch(NullPointerException e){
	 		e.printStackTrace();
	 		Log.e(TAG, "PlanView.draw3dObjects: NullPointerException");
	 	}
 	}

    /**
     * Outlines a quadrilateral by joining pts[0] to pts[3] in order and closing back to pts[0]; it
     * needs at least four points.
     */
    private void drawRect(Canvas myCanvas, PointF[] pts, Paint paint) {
        myCanvas.drawLine(pts[0].x, pts[0].y, pts[1].x, pts[1].y, paint);
        myCanvas.drawLine(pts[1].x, pts[1].y, pts[2].x, pts[2].y, paint);
        myCanvas.drawLine(pts[2].x, pts[2].y, pts[3].x, pts[3].y, paint);
        myCanvas.drawLine(pts[3].x, pts[3].y, pts[0].x, pts[0].y, paint);
    }
        
	/**
	 * Builds m_transform as a translation by the pan followed by scaling by m_zoom about the
	 * screen centre. It applies this to the point in place and leaves the matrix stored for
	 * invTransform. With pan (10, 0), zoom 2 and centre (400, 300), the point (100, 100) becomes
	 * (110, 100), then (400 + 2·(110 − 400), 300 + 2·(100 − 300)) = (−180, −100).
	 */
	public void transform(PointF point)
    {
        float cx = m_centerX;
        float cy = m_centerY;

        float pts[] = {point.x, point.y};
        
        m_transform.reset();
        m_transform.postTranslate(m_panX, m_panY);
        m_transform.postScale(m_zoom, m_zoom, cx, cy);
        m_transform.mapPoints(pts);
        point.x = pts[0];
        point.y = pts[1];
    }

    /**
     * Undoes pan and zoom in place, using the matrix left by the most recent transform call
     * (identity right after Init's reset). It therefore matches the current m_panX, m_panY and
     * m_zoom only once transform has run since they changed.
     */
    public void invTransform(PointF point)
    {
        float pts[] = {point.x, point.y};
        Matrix invMatrix = new Matrix();
        m_transform.invert(invMatrix);
        invMatrix.mapPoints(pts);
        point.x = pts[0];
        point.y = pts[1];
    }

    /**
     * Grid space differs from model space only in lacking m_scale: pan and zoom are applied, then
     * the flip that makes y grow upward on screen.
     */
    public void gridToView(PointF point) 
    {
        transform(point);
        point.y = m_height - point.y;
    }
    
    /**
     * Reverses gridToView: flip first, then inverse pan and zoom. It returns a new point and
     * leaves src untouched.
     */
    public PointF viewToGrid(PointF src)
    {
        PointF gridPt = new PointF(src.x, src.y);
        gridPt.y = m_height - gridPt.y;
        invTransform(gridPt);
        return gridPt;
    }
    
    /**
     * Scales by m_scale, applies pan and zoom, then flips y against the view height. With m_scale
     * 60, no pan, zoom 1 and m_height 800, the model point (1, 2) maps to (60, 120) and then to
     * view (60, 680).
     */
    public PointF modelToView(PointF src)
    {
    	float x = src.x;
    	float y = src.y;
    	
    	x *= m_scale;
    	y *= m_scale;
    	
    	PointF point = new PointF(x, y); 
        transform(point);
        point.y = m_height - point.y;
        return point;
    }
    
    /**
     * Exact reverse order of modelToView: flip, inverse pan and zoom, then divide by m_scale. View
     * (60, 680) with the settings above gives back (1, 2).
     */
    public PointF viewToModel(PointF src)
    {
    	float x = src.x;
    	float y = src.y;

    	PointF point = new PointF(x, y); 
        point.y = m_height - point.y;
        invTransform(point);

    	point.x /= m_scale;
    	point.y /= m_scale;

        return point;
    }
    
    /**
     * Finds a wall endpoint within 30 view pixels of (x, y) and writes the wall and endpoint
     * indices into result[0] and result[1]. The break leaves only the endpoint loop, so the scan
     * goes on and the last wall with a near endpoint wins; within that wall, endpoint 0 is
     * preferred over 1. result is untouched when nothing is found.
     */
    public boolean VertexHitTest(float x, float y, ArrayList<WallLocation> walls, int[] result){
        float r = 30;
        int nWalls = walls.size();
        boolean found = false;
        
        for(int i = 0; i < nWalls; i++){
        	WallLocation wl = walls.get(i);
            for(int j = 0; j < 2; j++){
                PointF v = modelToView(wl.m_points[j]);
                float dx = x - v.x;
                float dy = y - v.y;
                float d = FloatMath.sqrt(dx * dx + dy * dy);
                if(d < r){
                    result[0] = i;
                    result[1] = j;
                    found = true;
                    break;
                }
            }
        }
        return found;
    }    
    
    /**
     * Collects every wall endpoint within 0.05 model units of the selected vertex, the selected
     * one included, so a corner shared by several walls moves as one point in dragVertex. Needs
     * valid m_iEdge and m_iVertex.
     */
    public void selectVerticesToMove(){
        float eps = 0.05f;
        m_draggingVertices.clear();
        PointF selectedVertex = m_walls.get(m_iEdge).m_points[m_iVertex];
        for (int i = 0; i < m_walls.size(); i++) {
            WallLocation wl = m_walls.get(i);
            for (int j = 0; j < 2; j++) {
                PointF v = wl.m_points[j];
                if(Utils.getDistance(v, selectedVertex) < eps){
                	DragVertexInfo dragVertex = new DragVertexInfo();
                	dragVertex.m_iWall = i;
                	dragVertex.m_iVertex = j;
                	m_draggingVertices.add(dragVertex);
                }
            }
        }
    }

    /*
    * checks if new rubber line merges with the existing line.
    * also modifies v2 for a tail
    * */
    public boolean IsRubberLineOnEdge(PointF v1, PointF v2){
        // Lines are held as coefficients: mA is the rise, mB the run and mC the constant term.
        // Lines that are neither horizontal nor vertical are compared by -mA/mB and mC/mB, both
        // within 0.001, so equal slopes and intercepts match. The first wall on the same infinite
        // line as v1 to v2 stops the loop.
        float eps = 0.001f;
        float mA = v2.y - v1.y;
        float mB = v2.x - v1.x;
        float mC = - (v1.x * mA - v1.y * mB);
        int nLines = m_walls.size(); // count of walls
        int i;
        for (i = 0; i < nLines; i++) {
        	WallLocation wl = m_walls.get(i);
            PointF[] points = wl.m_points;
            PointF p1 = points[0];
            PointF p2 = points[1];
            float A = p2.y - p1.y;
            float B = p2.x - p1.x;
            float C = -(p1.x * A - p1.y * B);

            // A horizontal rubber line matches only a horizontal wall whose start shares v1's y
            // and whose end shares v2's y; the vertical case mirrors this with x.
            if(Math.abs(mA) < eps){
                if(Math.abs(A) < eps && Math.abs(v1.y - p1.y) < eps && Math.abs(v2.y - p2.y) < eps)
                    break;
            }
            else if(Math.abs(mB) < eps){
                if(Math.abs(B) < eps && Math.abs(v1.x - p1.x) < eps && Math.abs(v2.x - p2.x) < eps)
                    break;
            }
            else{
                float a1 = -mA / mB;
                float a2 = -A / B;
                float b1 = mC / mB;
                float b2 = C / B;
                if(Math.abs(a1 - a2) < eps && Math.abs(b1 - b2) < eps)
                    break;
            }
        }

        // On a collinear wall, v2 counts as inside only when its distances to both ends add up
        // exactly to the wall length. If v1 is exactly one of the wall's ends and v2 is inside,
        // that wall is selected as a whole and true is returned. If v1 is elsewhere and v2 is
        // inside, v2 moves to the nearer end of the wall and false is returned.
        if(i < nLines){ // found merges
        	WallLocation wl = m_walls.get(i);
            PointF[] points = wl.m_points;
            PointF p1 = points[0];
            PointF p2 = points[1];
            float d1 = Utils.getDistance(p1, v2);
            float d2 = Utils.getDistance(p2, v2);
            float d = Utils.getDistance(p1, p2);
            boolean v2_inside = d1 + d2 == d;
            if((v1.x == p1.x && v1.y == p1.y) || (v1.x == p2.x && v1.y == p2.y)){
                if(v2_inside){
                    m_iEdge = i;
                    m_iVertex = -1;
                    return true;
                }
            }
            else{
                if(v2_inside){
                    if(d1 < d2){
                        v2.x = p1.x;
                        v2.y = p1.y;
                    }
                    else{
                        v2.x = p2.x;
                        v2.y = p2.y;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Returns the index, within the list passed in, of the touched wall closest to (x, y) in view
     * pixels, or -1 when the list is empty or no wall is touched. Walls are measured with
     * Utils.isEdgeTouched on their view endpoints, and untouched ones get Float.MAX_VALUE. The
     * strict comparison keeps the lowest index among equal distances.
     */
    public int EdgeHitTest(float x, float y, ArrayList<WallLocation> walls){
        int nWalls = walls.size();
        PointF pts[] = new PointF[2];
        float distOut[] = new float[1];
        float dist[] = new float[nWalls];
        // build an array of distances for each edge
        for(int i = 0; i < nWalls; i++){
        	WallLocation wl = walls.get(i);
           
            for(int j = 0; j < 2; j++){
                pts[j] = modelToView(wl.m_points[j]); 
            }
            if(Utils.isEdgeTouched(pts, x, y, distOut)){
                dist[i] = distOut[0];
            }
            else{
                dist[i] = Float.MAX_VALUE;
            }
        }
        // find a minimum
        float minDist = Float.MAX_VALUE;
        int minInd = -1;
        for(int i = 0; i < nWalls; i++){
            float d = dist[i];
            if(d < minDist){
                minDist = d;
                minInd = i;
            }
        }
        if(minDist == Float.MAX_VALUE){
            minInd = -1;
        }
        return minInd;
    }
    
    /**
     * Dispatches a touch in priority order. A selected 3D object takes the whole touch. Draw mode
     * snaps the point and feeds the rubber band. Otherwise plain mode selects, drags, pans, zooms,
     * places doors or drops a pending object. Every path returns true, consuming the event.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) 
    {
    	// With a pending object the detector is skipped, so the tap that places it goes straight
    	// to plain mode; onSingleTap below is what sets m_selectedExternIdx from a tap.
    	if(m_newExternObject == null) {
    		// checks it's a single tap, and updates m_selectedExternIdx
    		m3dObjectsGestureDetector.onTouchEvent(event);
    		// See if user use a touch screen for 3D objects
	    	if(m_selectedExternIdx != -1) {
	    		touchExternObjects(event);
	    		return true;
	    	}
    	}
    	
    	// In draw mode, the touch point is snapped in view pixels before the rubber band painter
    	// sees it. Each snap edits touch in place, and each chain stops at the first one that
    	// reports a move.
    	if (m_drawBtn)
        {
            PointF touch = new PointF();
            touch.x = event.getX(); // scaled pixels 
            touch.y = event.getY();

            int ev = event.getAction() & MotionEvent.ACTION_MASK;
            
            // On finger down with an anchor on an edge, the point first sticks to that anchor
            // within 30 pixels, then to any wall vertex within 30 pixels, and otherwise goes to
            // the grid; without such an anchor, the anchor step is skipped.
            if(ev == MotionEvent.ACTION_DOWN){
                if(m_anchorOnEdge){
                    if(!magnetVertexToAnchor(touch)){
                        if(!magnetVertexToVertex(touch)){
                            magnetVertexToGrid(touch);
                        }
                    }
                }
                else{
                    if(!magnetVertexToVertex(touch)){
                        magnetVertexToGrid(touch);
                    }
                }
            }
            else if(ev == MotionEvent.ACTION_MOVE){
                // While moving, a point within 40 pixels of the anchor's vertical or horizontal
                // line is squared to it and then aligned to the grid along that line; otherwise it
                // goes to the grid.
                if(!magnetToXY(touch, true)){
                    magnetVertexToGrid(touch);
                }

            }
            else if(ev == MotionEvent.ACTION_UP){
                // Cleared first, so createEdge only passes on a wall that this release actually
                // snapped onto.
                m_iTouchedEdge = -1;
                if(!magnetVertexToVertex(touch)){
                    boolean isXY = magnetToXY(touch, false);
                    PointF anchor = m_rubberPainter.getAnchor();
                    if(anchor != null){
                        // When the vertex snap fails and an anchor exists, a wall under the finger
                        // moves the point along the anchor-to-finger ray to that wall's line, and
                        // the wall is remembered. With no wall under the finger, an axis-aligned
                        // point is aligned again with grid alignment and any other point goes to
                        // the grid.
                        int iNearestEdge = EdgeHitTest(touch.x, touch.y, m_walls);
                        if(iNearestEdge == -1){
                            if(isXY){
                                magnetToXY(touch, true);
                            }
                            else{
                                magnetVertexToGrid(touch);
                            }
                        }
                        else{
                            if(!magnetVertexToEdge(modelToView(anchor), touch)){
                                magnetVertexToGrid(touch);
                            }
                            else{
                                m_iTouchedEdge = iNearestEdge;
                            }
                        }
                    }
                    else
                        magnetVertexToGrid(touch);
                }
            }
            
        	// The properties button is hidden while drawing; the rubber painter receives the event
        	// together with the snapped point.
        	m_context.visibleBtnProps(false);
            
            m_rubberPainter.onTouch(event, touch);
            invalidate();
        }
        else
        {
            switch (event.getAction() & MotionEvent.ACTION_MASK)
            {
                // Plain-mode finger down prefers a vertex within 30 pixels, then the nearest
                // touched wall. A selection fills the dimension panel, and the properties button
                // appears only when neither draw nor door mode is on.
                case MotionEvent.ACTION_DOWN:
                
                	m_startX = event.getX();
                    m_startY = event.getY();

                	m_context.enableDimView(false);
                	
                	int result[] = new int[2];
                    m_iEdge = -1;
                    m_iVertex = -1;
                	m_context.enableDimView(false);
                    if(VertexHitTest(event.getX(), event.getY(), m_walls, result)){
                        m_iEdge = result[0];
                        m_iVertex = result[1]; 
                    }
            	    if(m_iVertex == -1)
	            	    m_iEdge = EdgeHitTest(event.getX(), event.getY(), m_walls);
            	    
                	m_context.visibleBtnProps(false);

                	if(m_iEdge != -1){
            			showLengthAndAngle(m_walls.get(m_iEdge));
            			
            			if(!m_drawBtn && ! m_doorBtn)
            				m_context.visibleBtnProps(true);
            		}
            		else
            			m_context.hideDimView();
            	    
                	// The undo snapshot is taken at finger down for a vertex or edge grab, before
                	// any movement, so one undo step restores the whole drag; a tap without
                	// movement still records one.
                	if(m_iVertex != -1)
                	{
                		m_touch = Touch.DRAG_VERTEX;
                		selectVerticesToMove();
                		putUndo();
                		invalidate();
                	}
                	else if(m_iEdge != -1)
                	{
                		m_touch = Touch.DRAG_EDGE;
                		Log.d("Touch", "DRAG_EDGE");
                		getDraggingEdges();
                		putUndo();
                		invalidate();
                	}

                	// Any other starting point pans the plan.
                	if(m_touch != Touch.DRAG_VERTEX && m_touch != Touch.DRAG_EDGE && m_touch != Touch.ZOOM)
                	{
                		m_touch = Touch.PAN;
                	}
            	    
                	
                	// A pending object is dropped at the touched model point. The plan's x becomes
                	// the object's x and the plan's y becomes its negated z, with height 0.
                	// Returning here skips door handling and the delete button update.
                	if (m_newExternObject != null) {
                		// create new exact point on the drawing
                		PointF viewPt = new PointF(event.getX(), event.getY());
                		PointF modelPt = viewToModel(viewPt);
                		float x = modelPt.x;
                		float y = modelPt.y;
    	    	    	m_newExternObject.position(x, 0, -y);
        	    	
        	        	// update the object's rectangle on the plan
            	    	UpdateObjectPlan(m_newExternObject);
                		
            	        // We must pin it to the touch location and let it go
                		ContainerExternObjects container = ContainerExternObjects.getInstance();
            	        container.add(m_newExternObject);
            	        m_newExternObject = null;
            	        return true;
            	    }
                	
                	// In door mode, a tap within 1 model unit of an existing door on the touched
                	// wall removes it. Otherwise the tap is projected onto the wall's line and
                	// added as a door; the wall is selected with m_iVertex 0 as reference, and the
                	// distance from the start vertex is shown for editing. On a wall from (0, 0)
                	// to (5, 0), a tap at model (2.3, 0.4) adds a door at (2.3, 0) and shows 2.3.
                	if(m_doorBtn)
                	{
                		m_iEdge = -1;
                		PointF viewPt = new PointF(m_startX, m_startY);
                		PointF doorPos = viewToModel(viewPt);
                		int ind = EdgeHitTest(m_startX, m_startY, m_walls);
                		
                		if(ind != -1)
                		{
                			WallLocation wl = m_walls.get(ind);
                			Vector<PointF> oldDoors = wl.getDoor(); 
                			boolean newDoor = true; // flag to create new door ore just remove existing
                			// Iterates backwards so deleteDoor does not shift the indices still to
                			// be visited.
                			for (int i = oldDoors.size() - 1; i >= 0; i--) {
								PointF oldPos = oldDoors.get(i);
								float dx = doorPos.x - oldPos.x;
								float dy = doorPos.y - oldPos.y;
								if(FloatMath.sqrt(dx * dx + dy * dy) < 1){
									newDoor = false;
									wl.deleteDoor(i);
								}
							}
                			if(newDoor)
                			{
                				PointF proj = Utils.projPointToLine(wl.m_points, doorPos);
                				putUndo();
                				wl.setDoor(proj);
                				m_iEdge = ind;
                				m_iVertex = 0;
                				float dist = Utils.getDistance(wl.m_points[0], proj);
                				m_context.showDimView(dist, 0);
                				m_context.setVisibleDimView(true, false);
                				m_context.enableDimView(true);
                				m_drawState = LOCATE_DOOR_TIP;
                				showTip();
                			}
    	        		}
                		else
                		{
                			// A tap on no wall still removes any door within 1 model unit of it,
                			// on any wall.
                			for (int i = 0; i < m_walls.size(); i++) {
								WallLocation wl = m_walls.get(i);
								for (int k = wl.getDoor().size() - 1; k >= 0 ; k--) {
									PointF pos = wl.getDoor().get(k);
									float dx = doorPos.x - pos.x;
									float dy = doorPos.y - pos.y;
									if(FloatMath.sqrt(dx * dx + dy * dy) < 1){
	    	    	                    wl.deleteDoor(k);
									}
								}
							}
                		}
                	}
                	
                	if(m_iEdge != -1) {
                		m_context.toggleDeleteBtn(true);
                	}
                	else {
                		m_context.toggleDeleteBtn(false);
                	}
	        	             	
                    break;

                // A second finger more than 10 pixels from the first starts pinch zoom, unless a
                // 3D object is selected; oldDist becomes the reference spacing.
                case MotionEvent.ACTION_POINTER_DOWN:
                	if(m_selectedExternIdx == -1) {
	                    oldDist = spacing(event);
	                    if (oldDist > 10f)
	                    {
	                    	m_touch = Touch.ZOOM;
	                    }
                	}
                    break;
                  
                // Lifting any finger ends every mode and resets both drag stages, so after a pinch
                // the remaining finger does not pan until it is put down again.
                case MotionEvent.ACTION_POINTER_UP:                	
                case MotionEvent.ACTION_UP:
                	m_touch = Touch.NONE;
                	m_dragVertexStage = m_dragEdgeStage = 0;
                    break;
                  
                case MotionEvent.ACTION_MOVE:
                	if(m_touch == Touch.ZOOM)
                    {
                        // Zoom scales by the ratio of spacings and then moves the reference:
                        // fingers going from 200 to 220 pixels apart multiply m_zoom by 1.1.
                        // Spacings of 10 pixels or less are ignored.
                        newDist = spacing(event);
                        if (newDist > 10f) 
                        {
                        	m_zoom *= newDist / oldDist;
                            oldDist = newDist;
                        }
                	}
                	else if(m_touch == Touch.PAN)
                	{
                		// Pan is kept in pre-zoom pixels, so finger travel is divided by m_zoom.
                		// panY is subtracted because view y grows downward while pan acts before
                		// the flip. At zoom 2, a 50-pixel swipe right adds 25 to m_panX and moves
                		// the plan 50 pixels.
                		float dx = event.getX() - m_startX;
                		float dy = event.getY() - m_startY;
             
                		m_panX += dx / m_zoom;
                		m_panY -= dy / m_zoom;             		                		  
                		
                		m_startX = event.getX();            		
                		m_startY = event.getY();
                	}
                	else if(m_touch == Touch.DRAG_EDGE)
                    {
                    	float dx = event.getX() - m_startX;
                		float dy = event.getY() - m_startY;

                		// Edge drag stage 0 only watches the threshold and keeps m_startX at the
                		// down point, so the first stage-1 move applies all the travel so far and
                		// none is lost.
                		if(m_dragEdgeStage == 0)
                        {	
                			boolean drag = false;
                            if(Math.abs(dx) > DRAG_TOLERANCE || Math.abs(dy) > DRAG_TOLERANCE)
                            	drag = true;
                            if(drag)
                            	m_dragEdgeStage = 1;
                        }
                		else if(m_dragEdgeStage == 1)
                		{
                			dragEdge(dx, dy);
                			m_startX = event.getX();            		
                    		m_startY = event.getY();
                		}
                    }
                    else if(m_touch == Touch.DRAG_VERTEX)
                    {
                		float dx = event.getX() - m_startX;
                		float dy = event.getY() - m_startY;

                		// Vertex drag applies the first move that passes the threshold at once,
                		// measured from the down point.
                		boolean drag = true;

                		if(m_dragVertexStage == 0)
                        {
                			drag = false;
                            if(Math.abs(dx) > DRAG_TOLERANCE || Math.abs(dy) > DRAG_TOLERANCE)
                            	drag = true;
                        }
                		
                		if(drag)
                        {
                			m_dragVertexStage = 1;
                			dragVertex(dx, dy);
                			m_startX = event.getX();            		
                    		m_startY = event.getY();
                        }
                    }
                    break;
                default:
                	break;
            }
            // Redraws after every plain-mode event and keeps the delete button enabled exactly
            // while a wall is selected.
            invalidate();
            
        	if(m_iEdge != -1) {
        		m_context.toggleDeleteBtn(true);
        	}
        	else {
        		m_context.toggleDeleteBtn(false);
        	}
	             
    	}
    	return true;
    }

    /**
  	 * Touch handler for 3D objects
  	 * @param event
  	 */
  	private boolean touchExternObjects(MotionEvent event) 
  	{
  		// One finger rotates the selected object and a second finger switches to moving it;
  		// lifting any finger stops both. Positions come from the first pointer, so each delta is
  		// that finger's travel.
  		int evt = (event.getAction() & MotionEvent.ACTION_MASK);  //get event type
  		switch(evt)
  		{
  			case MotionEvent.ACTION_DOWN:
  				if(m_touchExternObj == NONE)
  				{
  					// start rotate selected 3D object
  	            	m_touchExternObj = ROTATE_EXTERN_OBJ;
  					m_objX = event.getX();
  					m_objY = event.getY();
  				}
  				break;
  			
  			case MotionEvent.ACTION_POINTER_DOWN:
  				// start pan 3D object
  				m_touchExternObj = PAN_EXTERN_OBJ;
				m_objX = event.getX();
				m_objY = event.getY();
	  			break;
	  			
	  		case MotionEvent.ACTION_POINTER_UP:
	  		case MotionEvent.ACTION_UP:
	  			m_touchExternObj = NONE;
				break;
	  			
  			case MotionEvent.ACTION_MOVE:
  				if(m_touchExternObj == ROTATE_EXTERN_OBJ)
  				{
  					// rotate selected 3D object
		          	ContainerExternObjects container = ContainerExternObjects.getInstance();
		          	ExternalObject obj = container.get(m_selectedExternIdx);
		  			
		  			float dx = event.getX() - m_objX;
            		float dy = event.getY() - m_objY;
            		
            		// Only mostly horizontal moves rotate; vertical ones are dropped but still
            		// update the reference point.
            		if(Math.abs(dx) > Math.abs(dy))
            		{
            			float angle = dx * TOUCH_SCALE_FACTOR;
            			obj.addRotation(angle);
            		}
            		
	            	invalidate();
	            	
	            	// Remember the drag location
            		m_objX = event.getX();
              		m_objY = event.getY();
  				}
	          	else if(m_touchExternObj == PAN_EXTERN_OBJ)
	          	{
		          	ContainerExternObjects container = ContainerExternObjects.getInstance();
		          	ExternalObject obj = container.get(m_selectedExternIdx);
  					float dx = event.getX() - m_objX;
            		float dy = event.getY() - m_objY;
            		
            		// Pixel travel becomes model units by dividing by m_scale times m_zoom. With
            		// scale 60 and zoom 1, dragging 30 pixels right and 60 down adds 0.5 to x and
            		// 1 to z. This is because screen down is plan y decreasing, and z is the
            		// negated plan y.
            		dx /= (m_scale * m_zoom);
            		dy /= (m_scale * m_zoom);
            		
	            	Number3d objPos = obj.position();
	            	float x = objPos.x;
	            	float y = -objPos.z;
		            x += dx;
		            obj.position(x, 0, -(y - dy));
		            UpdateObjectPlan(obj);
		  			
	            	invalidate();
	            	
	            	// Remember the drag location
            		m_objX = event.getX();
              		m_objY = event.getY();
	          	}
  				break;
  			default:
  				break;
  		}
  		return true;
  	}       
	
    /**
	 * Updates floor plan bounding box according to its mesh bounding box
	 * @param obj
	 */
	private void UpdateObjectPlan(ExternalObject obj) {
 	 	// The plan rectangle is the mesh bound box offset by the object's position, with plan y =
 	 	// −z. lt comes from the minimum corner and rb from the maximum, so lt.y ≥ rb.y. For a box
 	 	// from (−0.5, ·, −0.3) to (0.5, ·, 0.3) at position (2, 0, −1), lt = (1.5, 1.3) and rb =
 	 	// (2.5, 0.7). The centre likewise adds the object's own centre to its position.
 	 	final BoundBox bb = obj.boundBox();
 	 	float minX = bb.getMin().x + obj.position().x;
 	 	float maxX = bb.getMax().x + obj.position().x;
 	 	float minZ = bb.getMin().z + obj.position().z;
 	 	float maxZ = bb.getMax().z + obj.position().z;
 	 	obj._plan.lt.x = minX;
 	 	obj._plan.lt.y = -minZ;
 	 	obj._plan.rb.x = maxX;
 	 	obj._plan.rb.y = -maxZ;
 	 	obj._plan.center.y = -(obj.position().z + obj.center().z);
 	 	obj._plan.center.x = obj.position().x + obj.center().x;
	}
	
 	// Returns the index of the touched external objects
 	private int externObjHitTest(float x, float y) {
  		// Compares the touch in model units with each footprint's centre and returns the first
  		// object, in container order, closer than 1 unit, or -1. A touch 0.8 units from a centre
  		// selects that object whatever the footprint's size.
  		final float threshold = 1; // this is in plan meters
  		PointF touch = new PointF(x, y);
  		PointF modelTouch = viewToModel(touch);
  		ContainerExternObjects container = ContainerExternObjects.getInstance();
  		
  		for (int i = 0; i < container.size(); i++) {
  			ExternalObject obj = container.get(i);
  			RectF rect = new RectF(obj._plan.lt.x, obj._plan.lt.y, obj._plan.rb.x, obj._plan.rb.y);
  			PointF center = new PointF(rect.centerX(), rect.centerY());
  			float dist = Utils.getDistance(modelTouch, center);
  			if(dist < threshold)
  				return i;
  		}

  		return -1; // not touched!
  	}
    
	/**
	 * Length and angle run from the start to the end vertex. atan2 gives degrees between −180 and
	 * 180, so a wall from (0, 0) to (0, 3) shows length 3 and angle 90.
	 */
	private void showLengthAndAngle(WallLocation wl) {
		float dx = wl.m_points[1].x - wl.m_points[0].x;
		float dy = wl.m_points[1].y - wl.m_points[0].y;
		float len = FloatMath.sqrt(dx * dx + dy * dy);
		float angrad = (float)Math.atan2(dy, dx);
		float angle = (float) Math.toDegrees(angrad);
		m_context.showDimView(len, angle);
		m_context.setVisibleDimView(true, true, getContext().getString(R.string.length));
	}

	/**
	 * Turns two view points into a new wall at the end of m_walls. It refuses once
	 * myApp.wallNumberLimit walls exist. For a wall shorter than 0.01 model units, it resets the
	 * rubber band and selection instead. A created wall takes its height from Settings and its
	 * list index, is recorded for undo before it is added, and becomes the selected edge with end
	 * vertex 1 unless isClose is set.
	 */
	public boolean createEdge(Context context, PointF p1, PointF p2, boolean isClose){
        if(m_walls.size() >= myApp.wallNumberLimit)
        {
            Toast.makeText(context, R.string.wallNumberLimit, Toast.LENGTH_LONG).show();
            return false;
        }

        float r = 0.01f;

        PointF mP1 = viewToModel(p1);
        PointF mP2 = viewToModel(p2);
        
        float dx = mP1.x - mP2.x;
        float dy = mP1.y - mP2.y;
        float d = FloatMath.sqrt(dx * dx + dy * dy);
        if(d < r)
        {
            m_rubberPainter.reset();
            m_iEdge = -1;
            m_iVertex = -1;
            return false;
        }

        PointF[] points = new PointF[] { new PointF(mP1.x, mP1.y), new PointF(mP2.x, mP2.y)};
        
        WallLocation wl = new WallLocation(context, points, Settings.getHeight(context), m_walls.size(), 0);
        
        putUndo();
        m_walls.add(wl);
        m_iEdge = m_walls.size() - 1;
        m_iVertex = 1;
        if(isClose){
            m_iEdge = -1;
            m_iVertex = -1;
        }
        m_drawState = END_DRAW_LINE_TIP;
        showTip();
        
        // When the wall started at an anchor on an edge, or its end was snapped onto a wall, that
        // wall's index and the matching endpoint go to myApp.insertVertexToEdge, after the new
        // wall has been added.
        if (m_iAnchorEdge != -1) {
            myApp.insertVertexToEdge(m_context, wl.m_points[0], m_walls, m_iAnchorEdge);
        }
        if(m_iTouchedEdge != -1){
            myApp.insertVertexToEdge(m_context, wl.m_points[1], m_walls, m_iTouchedEdge);
        }
        // The anchor-on-edge state ends with each created wall.
        m_anchorOnEdge = false;
		m_context.toggleDeleteBtn(true);
        return true;
    }
    
    private float calcLength(PointF v1, PointF v2) {
        float dx = v2.x - v1.x;
        float dy = v2.y - v1.y;
        return FloatMath.sqrt(dx * dx + dy * dy);
    }

	/**
	 * Moves the selected vertex, and every vertex gathered by selectVerticesToMove, by the finger
	 * delta after trying to snap. Snap targets are compared in view pixels. The step ends at v2 =
	 * v1 + delta, and vTest, one more delta ahead, is the look-ahead for edge snapping.
	 */
	private void dragVertex(float dx, float dy) {
        if(m_iEdge==-1 || m_iVertex==-1) return;
        WallLocation selectedEdge = m_walls.get(m_iEdge);
        PointF selectedVertex = selectedEdge.m_points[m_iVertex];
        Vector<PointF> vertices = new Vector<PointF>();
        for (WallLocation wl : m_walls) {
            for(PointF v: wl.m_points)
            {
            	// The vertices moving with it (those selectVerticesToMove collects within 0.05) are
            	// no snap targets.
            	if(Utils.getDistance(v, selectedVertex) >= 0.05f)
            		vertices.add(modelToView(v));
            }
        }
        PointF v1 = modelToView(selectedVertex);
        PointF v2 = new PointF(v1.x + dx, v1.y + dy);
        PointF vTest = new PointF(v2.x + dx, v2.y + dy);
        boolean magnetToVertex = false;
        boolean magnetToEdge = false;
        // The vertex snap goes to the target nearest the current position when the step end is
        // closer to it and within 30 pixels. Failing that, the step is tested against the other
        // walls, the selected one excluded, for a crossing within 20 pixels of vTest.
        PointF nearestVertex = magnetVertexToVertex(vertices, v1, v2);
        if(nearestVertex != null)
        {
        	Log.d("Touch", "magnetVertexToVertex");
        	magnetToVertex = true;
        }
        
        if(!magnetToVertex){
            Vector<WallLocation> edges = new Vector<WallLocation>();
            for (WallLocation wl : m_walls) {
                if (wl != selectedEdge) {
                    edges.add(wl);
                }
            }
            nearestVertex = magnetVertextToEdge(edges, v1, v2, vTest); 
            if(nearestVertex != null)
            {
            	Log.d("Touch", "magnetVertextToEdge");
            	magnetToEdge = true;
            }
        }

        // A snap puts the position exactly on the target and sets m_touch to NONE, ending the drag
        // until the next finger down.
        if(nearestVertex != null){
            v2.x = nearestVertex.x;
            v2.y = nearestVertex.y;
            m_touch = Touch.NONE;
        }

        PointF vertex = viewToModel(v2);

        // oldCoords keeps the wall's start vertex from before the move, so each door's distance is
        // measured against where the wall began.
        PointF oldCoords[] = new PointF[]{new PointF(), new PointF()};
        for(DragVertexInfo dragVertex: m_draggingVertices) {
            WallLocation wl = m_walls.get(dragVertex.m_iWall);
            PointF[] wallPts = wl.m_points;
            oldCoords[0].x = wallPts[0].x;
            oldCoords[0].y = wallPts[0].y;
            oldCoords[1].x = wallPts[1].x;
            oldCoords[1].y = wallPts[1].y;
            // Every gathered vertex gets the same model position, keeping joined corners together.
            PointF v = wallPts[dragVertex.m_iVertex];
            v.x = vertex.x;
            v.y = vertex.y;
            float[] wallVector = new float[2];
            wallVector [0] = wallPts[1].x - wallPts[0].x;
            wallVector [1] = wallPts[1].y - wallPts[0].y;

            // keep the doors on the wall at their distances from the old start vertex
            float[] normWallVector = Utils.Normalize2D(wallVector);
            for(PointF door : wl.getDoor())
            {
            	float dist = Utils.getDistance(door, oldCoords[0]);
            	door.x = wallPts[0].x + normWallVector[0] * dist;
            	door.y = wallPts[0].y + normWallVector[1] * dist;
            }
        }
        oldCoords[0] = null;
        oldCoords[1] = null;
        showLengthAndAngle(selectedEdge);
        
        // An edge snap passes the crossing point in model units and the crossed wall, which
        // getNearestIntersectPoint stored in m_iTouchedEdge.
        if(magnetToEdge)
        	myApp.insertVertexToEdge(m_context, viewToModel(nearestVertex), m_walls, m_iTouchedEdge);

        invalidate();
    }
	
	/*
	 * Passes point viewPt to the grid's hit test
	 */
	private void magnetVertexToGrid(PointF viewPt){
		int[] cell = new int[2];
		m_grid.HitTest(viewPt, cell);
	}
	
	/*
	 *  Aligns point viewPt when near the latest floor plan point, returns true if it moved 
	 *  p.s. also aligns XY to grid lines
	 */
	private boolean magnetToXY(PointF viewPt, boolean alignToGrid){
        // With the anchor at view (100, 200), a point at (130, 400) is within 40 pixels
        // horizontally and becomes (100, 400), on the vertical line. The x test runs first, so a
        // point close on both axes keeps its own y.
        float r = 40;
        PointF anchor = m_rubberPainter.getAnchor();
        if(anchor != null){
        	PointF v = modelToView(anchor);
            if(Math.abs(v.x - viewPt.x) < r){
                viewPt.x = v.x;    // align Y
                if(alignToGrid){
                	m_grid.alignY(viewPt);
                }
                return true;
            }
            else if(Math.abs(v.y - viewPt.y) < r){
                viewPt.y = v.y;    // align X
                if(alignToGrid){
                	m_grid.alignX(viewPt);
                }
                return true;
            }
        }
        return false;
    }
	
	/*
	 * Aligns point viewPt to any wall vertex, returns true if it moved
	 * 
	 */
	private boolean magnetVertexToVertex(PointF viewPt){
		// Uses VertexHitTest's 30-pixel radius, so ties go to the last wall in m_walls.
		int result[] = new int[2];
        if(VertexHitTest(viewPt.x, viewPt.y, m_walls, result)){
            int iEdge = result[0];
            int iVert = result[1];
            PointF selectedVertex = m_walls.get(iEdge).m_points[iVert];
            PointF v = modelToView(selectedVertex);
            viewPt.x = v.x;
            viewPt.y = v.y;
            return true;
        }
        return false;
    }
	/**
	 * Snaps to the rubber band anchor when within 30 view pixels; returns false when there is no
	 * anchor.
	 */
	private boolean magnetVertexToAnchor(PointF viewPt){
        PointF anchor = m_rubberPainter.getAnchor();
        if(anchor != null){
        	PointF v = modelToView(anchor);
            if(Utils.getDistance(v, viewPt) < MAGNET_TO_VERTEX_TOLERANCE){
                viewPt.x = v.x;
                viewPt.y = v.y;
                return true;
            }
        }
        return false;
    }
	 /**
	  * Translates a whole edge so one of its ends lands on a vertex, trying the start end first,
	  * then the end. Both proposed ends get the same offset: with the start at (50, 50) snapping
	  * to (45, 48), both are the old positions moved by (−5, −2).
	  */
	 private boolean magnetEdgeToVertex(Vector<PointF> vertices, PointF startView1,
	 		                                            PointF endView1, PointF startView2, PointF endView2){
	     boolean res = false;
	     float dx = 0, dy = 0;
	     PointF nearestVertex = magnetVertexToVertex(vertices, startView1, startView2);
	     if(nearestVertex != null){
	         dx = nearestVertex.x - startView1.x;
	         dy = nearestVertex.y - startView1.y;
	     }
	     else{
	         nearestVertex = magnetVertexToVertex(vertices, endView1, endView2);
	         if(nearestVertex != null){
	             dx = nearestVertex.x - endView1.x;
	             dy = nearestVertex.y - endView1.y;
	         }
	     }
		 if(nearestVertex != null){
	         startView2.x = startView1.x + dx;
	         startView2.y = startView1.y + dy;
	         endView2.x = endView1.x + dx;
	         endView2.y = endView1.y + dy;
	         res = true;
	     }
		 return res;
	 }

	 /* Returns the vertex of the list nearest to prevVertex
	  * when nextVertex comes closer to it and is within eps of it,
	  * otherwise returns null
	  * */
	 private PointF magnetVertexToVertex(Vector<PointF> vertices, PointF prevVertex, PointF nextVertex){
	     // With the 30-pixel tolerance, a target 40 pixels from the current position and 25 from
	     // the next one snaps. One 35 pixels from the next position does not, nor does any target
	     // the step moves away from.
	     float eps = MAGNET_TO_VERTEX_TOLERANCE;
	     PointF nearestVertex = getNearestVertex(vertices, prevVertex);
	     if(nearestVertex != null){
	         float oldDist = Utils.getDistance(prevVertex, nearestVertex);
	         float newDist = Utils.getDistance(nextVertex, nearestVertex);
	         if((newDist < oldDist) && (newDist < eps)){
	             return nearestVertex;
	         }
	     }
	     return null;
	 }

	 /**
	  * Returns null for an empty list; among equal distances, the first in the list is kept.
	  */
	 private PointF getNearestVertex(Vector<PointF> vertices, PointF point){
	     float minDist = Float.MAX_VALUE;
	     PointF nearestVert = null;
	     if(!vertices.isEmpty()){
	         for (PointF v : vertices) {
	             float d = Utils.getDistance(point, v);
	             if (d < minDist) {
	                 minDist = d;
	                 nearestVert = v;
	             }
	         }
	         return nearestVert;
	     }
	     else
	         return nearestVert;
	 }

	 /**
	  * Translates a whole edge so the extension of one end meets a wall. The end beyond the start
	  * is tried first, then the start beyond the end, and both proposed ends shift by the same
	  * offset to the crossing.
	  */
	 private boolean magnetEdgeToEdge(Vector<WallLocation> edges, PointF startView1, PointF endView1,
	 		                                                     PointF startView2, PointF endView2){
	     boolean res = false;
	     float dx = 0, dy = 0;
	     PointF nearestVertex = magnetVertextToEdge(edges, startView1, endView1, endView2);
	     if(nearestVertex != null){
	         dx = nearestVertex.x - endView1.x;
	         dy = nearestVertex.y - endView1.y;
	     }
	     else{
	         nearestVertex = magnetVertextToEdge(edges, endView1, startView1, startView2);
	         if(nearestVertex != null){
	             dx = nearestVertex.x - startView1.x;
	             dy = nearestVertex.y - startView1.y;
	         }
	     }
	     if(nearestVertex != null){
	         startView2.x = startView1.x + dx;
	         startView2.y = startView1.y + dy;
	         endView2.x = endView1.x + dx;
	         endView2.y = endView1.y + dy;
	         res = true;
	     }
	     return res;
	 }

	 /* Returns the nearest intersection of the link (start, end) with the edges
	  * when vTest is closer to it than end and within eps of it,
	  * otherwise returns null
	  * */
	 private PointF magnetVertextToEdge(Vector<WallLocation> edges, PointF start,  PointF end,
	                                                                               PointF vTest){
	     // Besides returning the point, a snap sets m_touch to NONE and leaves the crossed wall's
	     // index in m_iTouchedEdge.
	     float eps = MAGNET_TO_EDGE_TOLERANCE;
	     PointF nearestVertex = getNearestIntersectPoint(edges, start, end);
	     if(nearestVertex != null){
	         float dist1 = Utils.getDistance(nearestVertex, end);
	         float dist2 = Utils.getDistance(nearestVertex, vTest);
	         if((dist2 < dist1) && (dist2 < eps)){
	             m_touch = Touch.NONE;
	             return nearestVertex;
	         }
	     }
	     return null;
	 }

	 /* Find the nearest intersect point of the link (p1, p2) with edges (>1)
	 * returns null when not found
	 * */
	private PointF getNearestIntersectPoint(Vector<WallLocation> edges, PointF p1, PointF p2){
	     // Resets m_iTouchedEdge, then keeps the crossing nearest p2 among the edges, working in
	     // view pixels, and records the crossed wall's index in m_walls. The result is a new
	     // point, or null when no edge crosses.
	     float minDist = Float.MAX_VALUE;
	     m_iTouchedEdge = -1;
	     PointF minVertex = new PointF();
	     PointF v = new PointF();
	     PointF[] vertices = new PointF[2];
	     for(int i = 0; i < edges.size(); i++){
	         WallLocation edge = edges.get(i);
	         vertices[0] = modelToView(edge.m_points[0]);
	         vertices[1] = modelToView(edge.m_points[1]);
	         boolean res = Utils.innerLinesIntersect(p1, p2, vertices[0], vertices[1], v);
	         if(res){
	             float d = Utils.getDistance(p2, v);
	             if(res && d < minDist){
	                 minDist = d;
	                 minVertex.x = v.x;
	                 minVertex.y = v.y;
	                 m_iTouchedEdge = m_walls.indexOf(edge);
	             }
	         }
	     }
	     return m_iTouchedEdge != -1 ? minVertex : null;
	 }

	 /**
	  * Projects viewPt onto the line of the nearest touched wall other than iSelEdge, working in
	  * model units and mapping back. The index from EdgeHitTest refers to the filtered list, so
	  * walls.get is used rather than m_walls.
	  */
	 private boolean magnetVertexToEdge(PointF viewPt, int iSelEdge){
		ArrayList<WallLocation> walls = new ArrayList<WallLocation>();
        for (int i = 0; i < m_walls.size(); i++) {
            if(i != iSelEdge){
            	WallLocation wl = m_walls.get(i);
                walls.add(wl);
            }
        }
        int iNearestEdge = EdgeHitTest(viewPt.x, viewPt.y, walls);
        if(iNearestEdge != -1){
        	WallLocation wl = walls.get(iNearestEdge);
            PointF pts[] = wl.m_points;
            PointF modelPt = viewToModel(viewPt);
            PointF projModel = Utils.projPointToLine(pts, modelPt);
            PointF projView = modelToView(projModel);
            viewPt.x = projView.x;
            viewPt.y = projView.y;
            return true;
        }
        return false;
    }

    /**
     * Moves v2 along the ray from v1 to where it meets the line of the wall under v2, in view
     * pixels. Returns true whenever a wall lies under v2; v2 moves only when Utils.vecIntersect
     * returns a point.
     */
    private boolean magnetVertexToEdge(PointF v1, PointF v2) {
    	int ind = EdgeHitTest(v2.x, v2.y, m_walls);
        if(ind != -1)
        {
            WallLocation wl = m_walls.get(ind);
            PointF pts[] = wl.m_points;
            PointF line[] = new PointF[]{modelToView(pts[0]),
                                                                       modelToView(pts[1])};
            PointF v = Utils.vecIntersect(v1, v2, line);
            if(v!=null)
            {
                v2.x = v.x;
                v2.y = v.y;
            }
        }
        else
            return false;
        return true;
	}

	// create the automatic list of edges that should be modified simultaneously
    private void getDraggingEdges(){
    	// Gathers the endpoints of other walls lying within 0.05 model units of either end of the
    	// selected wall. The selected wall itself is left out, because dragEdge moves its ends
    	// separately.
    	m_draggingVertices.clear();
    	if(m_iEdge != -1)
    	{
    		WallLocation selEdge = m_walls.get(m_iEdge);
			PointF start = selEdge.m_points[0];
            PointF end = selEdge.m_points[1];
            
    		if(m_draggingVertices.isEmpty())
    		{
            	float eps = 0.05f;
                for (int iWall = 0; iWall < m_walls.size(); iWall++) {
                	WallLocation wl = m_walls.get(iWall);
                	if(wl!=selEdge)
                	{
                		for(int iVertex = 0; iVertex < 2; iVertex++)
                		{
	                		if(Utils.getDistance(wl.m_points[iVertex], start) < eps || Utils.getDistance(wl.m_points[iVertex], end) < eps)
	                		{
	                			DragVertexInfo dvi = new DragVertexInfo();
	                			dvi.m_iVertex = iVertex;
	                			dvi.m_iWall = iWall;
	                			m_draggingVertices.add(dvi);
	                		}
                		}
                    }
                }
    		}
    	}
    	
    }
    
	/**
	 * Translates the selected wall by a view-pixel delta and carries every joined endpoint
	 * gathered by getDraggingEdges along with it. Each point is converted to view space, shifted
	 * and converted back.
	 */
	private void dragEdge(float dx, float dy) {
        if(m_iEdge == -1) return;
        WallLocation selEdge = m_walls.get(m_iEdge);
        PointF start = selEdge.m_points[0];
        PointF end = selEdge.m_points[1];

        // edge is vertical or horizontal
        if(Math.abs(start.x - end.x) < 0.0001)
        {
        	// A vertical wall can only slide sideways and a horizontal one only up and down, so
        	// dragging keeps its axis alignment; tilted walls move freely.
        	dy = 0;
        }
        if(Math.abs(start.y - end.y) < 0.0001)
        {
        	dx = 0;
        }

        // modify all vertices positions
        for(DragVertexInfo dvi : m_draggingVertices){
	       	WallLocation wl = m_walls.get(dvi.m_iWall);
	       	PointF pt = wl.m_points[dvi.m_iVertex];
	       	PointF viewPt = modelToView(pt);
	       	viewPt.x += dx;
	       	viewPt.y += dy;
            PointF modelPt = viewToModel(viewPt);
            // update modified wall positions
            pt.x = modelPt.x;
            pt.y = modelPt.y;
            // keep the doors at their stored distances from the start vertex
            float Dx = wl.m_points[1].x - wl.m_points[0].x;
        	float Dy = wl.m_points[1].y - wl.m_points[0].y;
        	float L = FloatMath.sqrt(Dx*Dx + Dy*Dy);
        	// The guard skips door placement on a wall collapsed to a point, where normalising
        	// would divide by zero. A door stored 1.2 units from the start stays 1.2 units from it
        	// along the new direction.
        	if(L!=0)
        	{
        		Dx /= L;
        		Dy /= L;
        		Vector<PointF> doors = wl.getDoor();
    	        for (int i = 0; i < doors.size(); i++) {
    	        	PointF door = doors.get(i);
    	        	float dist = wl.getDoorDist().get(i);
    	        	door.x = wl.m_points[0].x + Dx * dist;
    	        	door.y = wl.m_points[0].y + Dy * dist;
    	        }
        	}
        }

        PointF viewStart = modelToView(start);
        PointF viewEnd = modelToView(end);
        viewStart.x += dx;
        viewStart.y += dy;
        viewEnd.x += dx;
        viewEnd.y += dy;

        PointF modelStart = viewToModel(viewStart);
        PointF modelEnd = viewToModel(viewEnd);
        start.x = modelStart.x;
        start.y = modelStart.y;
        end.x = modelEnd.x;
        end.y = modelEnd.y;
        
        // move doors
        for (PointF door : selEdge.getDoor()) {
            // The selected wall's doors shift by the same delta as its ends, keeping their places
            // along it.
            PointF viewPt = modelToView(door);
            viewPt.x += dx;
            viewPt.y += dy;
            PointF modelPt = viewToModel(viewPt);            							
            door.x = modelPt.x;
            door.y = modelPt.y;
            
        }
        
        invalidate();
    }
	
	/**
	 * Pushes the edited walls to the shared model, rebuilds 3D geometry from them and reloads the
	 * plan through Init. Zero-length walls are dropped first. When no closed contour exists, floor
	 * and ceiling come from the bounding rectangle, but only if its area is non-zero.
	 */
	public void UpdateRoom()
	{
        Log.d(TAG, "UpdateRoom");
        int nWalls = m_walls.size();

        Vector<WallLocation> out = new Vector<WallLocation>();
        for (int i = 0; i < nWalls; i++) {
        	WallLocation wl = m_walls.get(i);
        	if(wl.getWallLength() != 0)
        		out.add(wl);
        }
        myApp.UpdateWallLocations(out);
        myApp.CalcContour();
        if(!myApp.isContour())
        {
	        RectF rect = myApp.calcBoundingBox();
	        if(rect != null && rect.width() * rect.height() != 0){
	        	myApp.UpdateFloor(m_context, rect);
	            myApp.UpdateCeiling(m_context, rect);
	        }
        }       

        nWalls = out.size();
        for (int iWall = 0; iWall < nWalls; iWall++) {
            WallLocation wl = out.get(iWall);
            Plane[] planes = wl.getPlanes();
            // Each wall's planes are recreated from its points and thickness. The first two serve
            // as its left and right faces, whose doors are cleared and then set again from the
            // wall's door list; the wall must therefore have at least two planes.
            for (int iPlane = 0; iPlane < planes.length; iPlane++) {
        	    planes[iPlane].Create(getContext(), wl.m_points,
    	            wl.getThickness());
			}
		    Plane leftPlane = planes[0];
		    Plane rightPlane = planes[1];
            
            leftPlane.clearDoors();
            rightPlane.clearDoors();
        
	        Vector<PointF> door = wl.getDoor();
        	for (int j = 0; j < door.size(); j++) {
        		PointF p = door.get(j);
        		wl.setDoor(p, "plan");
	        }
		}
        // Init copies the walls back from myApp, so the plan next shows the model's version of
        // them.
        Init();
	}
    
	/**
	 * Starts an empty plan. Undo and redo are emptied, local and shared walls cleared, modes and
	 * selection reset, and m_scale returned to the default of 60 before the first tip is shown.
	 */
	public void newPlan() {
		clearUndo();
        m_walls.clear();
        myApp.ClearModel(m_context);
        clearFlags();
        m_rubberPainter.reset();
        m_iEdge = -1;
        m_iVertex = -1;
        m_scale =  m_factor;
        m_drawState = PRESS_DRAW_BTN_TIP;
        showTip();
        invalidate();		
	}
	
    /**
     * Clears all three mode flags and mirrors the draw and door state to the activity's buttons.
     */
    private void clearFlags(){
        m_drawBtn = false;
        m_magnetBtn = false;
        m_doorBtn = false;
        m_context.togglePaintBtn(m_drawBtn);
        m_context.toggleDoorBtn(m_doorBtn);
    }

    /**
     * Sets the flag without touching the buttons, tips or rubber band, unlike onDrawBtn.
     */
    public void EnablePaint(boolean isEnable) {
        m_drawBtn = isEnable;
        invalidate();
    }

    /**
 	* Zoom in the plan
 	*/
 	public void ZoomIn()
 	{
 		// Zoom steps are not inverses: one step in and one out leave 1.1 × 0.9 = 0.99 of the
 		// previous zoom.
 		m_zoom *= 1.1f;
        invalidate();
 	}

	/**
 	* Zoom out the plan
 	*/
	public void ZoomOut() 
	{
		m_zoom *= 0.9f;
        invalidate();
 	}

	/**
	 * Save the state of output variables
	 */
	public void SaveContext(Bundle outState) 
	{
       	// Stores the mode flags, the tip state and the wall list; the list goes in as parcelables,
       	// so WallLocation must be Parcelable.
       	Log.d(TAG, "PlanView.SaveContext");
		outState.putBoolean("m_drawBtn", m_drawBtn);
		outState.putBoolean("m_doorBtn", m_doorBtn);
		outState.putBoolean("m_magnetBtn", m_magnetBtn);
		outState.putInt("m_drawState", m_drawState);
        outState.putParcelableArrayList("m_walls", m_walls);
	}
	
	/**
	 * Restore the state of output variables
	 */
	public void RestoreContext(Bundle savedInstanceState) 
	{
	   	// Restores the same keys and replaces m_walls with the list from the bundle, then resyncs
	   	// the buttons and the tip. Selection and view transform keep the values they already had.
	   	Log.d(TAG, "PlanView.RestoreContext");
	   	m_drawBtn = savedInstanceState.getBoolean("m_drawBtn");
		m_doorBtn = savedInstanceState.getBoolean("m_doorBtn");
		m_magnetBtn = savedInstanceState.getBoolean("m_magnetBtn");
		m_drawState = savedInstanceState.getInt("m_drawState");
       	m_walls = savedInstanceState.getParcelableArrayList("m_walls");
       	
       	m_context.togglePaintBtn(m_drawBtn);
        m_context.toggleDoorBtn(m_doorBtn);
        showTip();
	}

	/**
	 * A selected 3D object is deleted in preference to a selected wall. Deleting a wall records
	 * undo first and clears the rubber band.
	 */
	public void onBtnDelete() {
		if(m_selectedExternIdx != -1) {
			deleteSelectedExternObj();
			m_selectedExternIdx = -1;
			m_context.toggleDeleteBtn(false);
		}
		else if(m_iEdge != -1){
			putUndo();
	        m_walls.remove(m_iEdge);
	        m_iEdge = -1;
	        m_rubberPainter.reset();
	        
	        invalidate();
			m_context.toggleDeleteBtn(false);
		}
	}
	
	/**
	 * Empties both stacks and greys out both buttons.
	 */
	private void clearUndo() {
		m_undoBuffer.Clear();
        m_redoBuffer.Clear();
        m_context.setEnableUndoBtn(false);
        m_context.setEnableRedoBtn(false);		
	}

	/**
	 * Call before each change to m_walls: the snapshot holds the state being replaced, and any new
	 * edit discards the redo history.
	 */
	void putUndo(){
		m_undoBuffer.Put(new PlanViewUndo(m_walls, this));
        m_context.setEnableUndoBtn(true);
        m_redoBuffer.Clear();
        m_context.setEnableRedoBtn(false);
	}

	/**
	 * Replaces m_walls with new WallLocation objects built from the snapshot's walls, so later
	 * edits act on those rather than on the snapshot's own objects. It then clears selection,
	 * anchor state and rubber band, and picks the tip for the current mode.
	 */
	@Override
	public void UndoExecute(Undo obj) {
        PlanViewUndo myUndo = (PlanViewUndo)obj;
        m_walls.clear();
        int nWalls = myUndo.m_walls.size();
        for (int i = 0; i < nWalls; i++) {
        	WallLocation wl = myUndo.m_walls.get(i);
            m_walls.add(new WallLocation(wl));
        }
        m_iEdge = -1;
        m_iVertex = -1;
        m_rubberPainter.reset();
        m_selectedExternIdx = -1;
        m_anchorOnEdge = false;
        if(m_drawBtn)
        	m_drawState = TAP_SCREEN_ON_THE_STARTING_POINT_TIP;
        else
        	m_drawState = -1;
        showTip();
    }
	
	/**
	 * Toggles door mode; turning it on also switches draw mode off and clears the rubber band.
	 * Selection and tip are reset either way.
	 */
	public void onDoor() {
		m_iEdge = -1;
		m_iVertex = -1;
		m_drawState = -1;
		m_doorBtn = !m_doorBtn;
	    if(m_doorBtn){
	        m_drawBtn = false;
	        m_rubberPainter.reset();
	        m_drawState = INSERT_DOOR_TIP;
	    }
		m_context.togglePaintBtn(m_drawBtn);
	    m_context.toggleDoorBtn(m_doorBtn);
	    showTip();		
	}
	
	/**
	 * Ends draw mode and selection and clears the tip; door mode is left as it is.
	 */
	public void onObj3dBtn() {
		m_drawState = -1;
        showTip();
	    m_drawBtn = false;
	    m_iEdge = -1;
	    m_iVertex = -1;
	    m_rubberPainter.reset();
	    m_context.togglePaintBtn(m_drawBtn);
	}
	
    /**
     * Opens the properties dialog for the selected wall, so m_iEdge must be a valid index. Height
     * and thickness are divided by METERS_PER_FEET for display when the units setting is "feet".
     */
    public void showProperties() {
        WallLocation wl = m_walls.get(m_iEdge);
        String units = Settings.getUnits(getContext());
        float height = wl.getHeight();
        float thick = wl.getThickness();
        int material = wl.getMaterial();
        
        if(units.equals("feet")) {
        	height /= Settings.METERS_PER_FEET;
        	thick /= Settings.METERS_PER_FEET;
        }
        // Locale.US keeps a decimal point, which Float.parseFloat reads back when OK is pressed;
        // two decimals turn 2.5 into "2.50".
        String sHeight = String.format(Locale.US, "%.2f", height);
        String sThick = String.format(Locale.US, "%.2f", thick);
        
        LayoutInflater factory = LayoutInflater.from(getContext());
        m_propView = factory.inflate(R.layout.wall_properties, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setTitle(R.string.wall_properties);
        alert.setView(m_propView);
        
        TextView lblHeight = (TextView)m_propView.findViewById(R.id.wall_height_lbl);
        if (units.equals("meters"))
        	lblHeight.setText(R.string.wall_height);
        else
        	lblHeight.setText(R.string.wall_height_feet);

        TextView lblThick = (TextView)m_propView.findViewById(R.id.wall_thick_lbl);
        if (units.equals("meters"))
        	lblThick.setText(R.string.wall_thickness);
        else
        	lblThick.setText(R.string.wall_thickness_feet);

        final EditText txtHeight = (EditText)m_propView.findViewById(R.id.wall_height);
        txtHeight.setText(sHeight);

        final EditText txtThick = (EditText)m_propView.findViewById(R.id.wall_thickness);
        txtThick.setText(sThick);

        final Spinner spinner = (Spinner)m_propView.findViewById(R.id.wall_types_spinner);
        // Apply the adapter to the spinner
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                getContext(), R.array.wall_types_array, android.R.layout.simple_spinner_item);
        
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(material);
        
        // Applies height, thickness and material in that order. An unparseable field shows a
        // message and stops there, so a bad thickness leaves the new height already applied. The
        // material is the spinner's item id, which for an ArrayAdapter equals the position.
        alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	String sHeight = txtHeight.getText().toString();
                float height;
                try {
                	height = Float.parseFloat(sHeight);
               	}
               	catch(NumberFormatException e) {
               		for (int i = 0; i < 2; i++) {
               			Toast.makeText(getContext(), "Invalid height value: " + sHeight, Toast.LENGTH_LONG).show();
                	}
               		return;
               	}
                setWallHeight(height);
               	
            	String sThick = txtThick.getText().toString();
                float thick;
                try {
                	thick = Float.parseFloat(sThick);
               	}
               	catch(NumberFormatException e) {
               		for (int i = 0; i < 2; i++) {
               			Toast.makeText(getContext(), "Invalid thick value: " + sThick, Toast.LENGTH_LONG).show();
                	}
               		return;
               	}
                setWallThick(thick);
               	
                int material = (int)spinner.getSelectedItemId();
               	setWallMaterial(material);
            }
        });

        alert.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
          }
        });
        alert.show();
    }

    /**
     * Holds the inflated properties layout while the dialog is shown.
     */
    View m_propView; // for show and set properties
    
    /**
     * This setter and the two below act on the wall selected when OK is pressed, and do nothing
     * without a selection.
     */
    protected void setWallMaterial(int material) {
        if(m_iEdge != -1) {
        	WallLocation wl = m_walls.get(m_iEdge);
        	wl.setMaterial(material);
        }
	}

    /**
     * Converts a value entered in feet back to meters by multiplying with METERS_PER_FEET before
     * storing it.
     */
    public void setWallHeight(float height) {
        if(m_iEdge != -1){
        	WallLocation wl = m_walls.get(m_iEdge);
     		String units = Settings.getUnits(getContext());
        	if(units.equals("feet"))
        	{
        		height *= Settings.METERS_PER_FEET;
        	}
            wl.setHeight(height);
        }
    }

    public void setWallThick(float thick){
        if(m_iEdge != -1){
            WallLocation wl = m_walls.get(m_iEdge);
     		String units = Settings.getUnits(getContext());
        	if(units.equals("feet"))
        	{
        		thick *= Settings.METERS_PER_FEET;
        	}
            wl.setThickness(getContext(), thick);
        }
    }
    
	/**
	 * Doubles the grid scale up to at most 4: 2 becomes 4, but at 4 the step is refused, since 8
	 * would exceed the limit.
	 */
	public void ZoomGridIn() {
		float newScale = m_grid.getScale() * 2;
		if(newScale > 4)
			return;
		m_grid.setScale(newScale);
		m_context.UpdateGridControl(newScale);
        invalidate();
	}

	/**
	 * Halves the grid scale down to at least 0.25: 0.5 becomes 0.25, and 0.25 stays.
	 */
	public void ZoomGridOut() {
		float newScale = m_grid.getScale() * 0.5f;
		if(newScale < 0.25)
			return;
		m_grid.setScale(newScale);
		m_context.UpdateGridControl(newScale);
		invalidate();
	}
	
	/**
	 * Toggles draw mode; turning it on switches door mode off and shows the starting-point tip.
	 * Either way the rubber band and selection are cleared and the buttons resynced.
	 */
	public void onDrawBtn(){
		m_drawBtn = !m_drawBtn;
	    m_rubberPainter.reset();
	    if(m_drawBtn == true){
	        m_doorBtn = false;
	        m_drawState = TAP_SCREEN_ON_THE_STARTING_POINT_TIP;
	        showTip();
	        m_context.hideDimView();
	    }
	    else{
	        m_drawState = -1;
	        showTip();
	    }
	    m_iEdge = -1;
	    m_iVertex = -1;
	    
	    m_context.togglePaintBtn(m_drawBtn);
        m_context.toggleDoorBtn(m_doorBtn);
        m_context.toggleDeleteBtn(false);
        
	    invalidate();
	}
	
    /**
     * Hides and disables the dimension panel, then reopens it only for the states that expect
     * input. The end of a wall shows length and angle; locating a wall or door shows a distance
     * only. The label reads distance for those two locate states and length otherwise.
     */
    private void showTip()
    {
        String tip = "";
        m_context.enableDimView(false);
        m_context.hideDimView();

        switch (m_drawState) {
        case -1:
            tip = "";
            m_context.resetDimView();
            break;
        case PRESS_DRAW_BTN_TIP:
            tip = getContext().getString(R.string.pressDrawBtn);
            m_context.resetDimView();
            break;
        case TAP_SCREEN_ON_THE_STARTING_POINT_TIP:
            tip = getContext().getString(R.string.tapScreenOnTheStartingPoint);
            break;
        case DRAG_TO_REPRESENT_THE_WALL_TIP:
            tip = getContext().getString(R.string.dragToRepresentTheWall);
            break;
        case END_DRAW_LINE_TIP:
            tip = getContext().getString(R.string.endDrawLine);
	        m_context.setVisibleDimView(true, true);
	        m_context.enableDimView(true);
            break;
        case LOCATE_WALL_TIP:
        	// Only As Distance, not as Length
            tip = getContext().getString(R.string.distance_anchor);
	        m_context.setVisibleDimView(true, false);
	        m_context.enableDimView(true);
            break;
        case INSERT_DOOR_TIP:
            tip = getContext().getString(R.string.insert_door);
            break;
        case LOCATE_DOOR_TIP:
        	// Only As Distance, not as Length
            tip = getContext().getString(R.string.locate_door);
	        m_context.setVisibleDimView(true, false);
	        m_context.enableDimView(true);
            break;
        }
        if(m_drawState == LOCATE_WALL_TIP || m_drawState == LOCATE_DOOR_TIP)
        	m_context.setLengthLabelName(R.string.distance);
        else
        	m_context.setLengthLabelName(R.string.length);
        
        m_context.showSBText(tip);
    }

    /**
     * Distance in pixels between the first two pointers. It is called only on a second finger down
     * and in ZOOM mode, which any finger up ends, so two pointers are present.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }
    
    /**
     * D-pad up and down zoom by one step; any other key is reported unhandled, after the
     * superclass has seen every key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        super.onKeyDown(keyCode, event);
       	boolean handled = true;
        switch(keyCode) 
        {
        	case KeyEvent.KEYCODE_DPAD_UP:
        		ZoomIn();
        		break;
        	case KeyEvent.KEYCODE_DPAD_DOWN:
        		ZoomOut();
        		break;
        	default:
        		handled = false;
        }
       	return handled;
    }

	/**
	 * Commits the plan through UpdateRoom, recomputes the contour and starts ContourActivity.
	 */
	public void Contour() {
    	UpdateRoom();
        myApp.CalcContour();
        // Contour Activity:
        Intent myIntent = new Intent(m_context, ContourActivity.class);
        m_context.startActivity(myIntent);
	}

	/**
	 * Handles a new anchor given in model units, moving it in place. An anchor within 30 pixels of
	 * a wall vertex is set onto that vertex. One on a wall is projected onto it; that wall is
	 * selected with m_iVertex 0, the distance from its start vertex is shown, and the wall is kept
	 * in m_iAnchorEdge for createEdge. Otherwise drawing starts from the free point.
	 */
	public void onCreateAnchor(PointF anchor) {
    	m_redoBuffer.Clear();
        m_iAnchorEdge = -1;
    	m_context.setEnableRedoBtn(false);
        int nLines = m_walls.size();
        PointF viewAnchor = modelToView(anchor);
		m_anchorOnEdge = false;
		m_iEdge = -1;
		m_iVertex = -1;
		m_context.resetDimView();
		m_context.hideDimView();
        if(nLines > 0){
            int[] result = new int[2];
            if(VertexHitTest(viewAnchor.x, viewAnchor.y, m_walls, result)){
                int iEdge = result[0];
                int iVertex = result[1];
                WallLocation wl = m_walls.get(iEdge);
                PointF pt = wl.m_points[iVertex];
                anchor.x = pt.x;
                anchor.y = pt.y;
                m_drawState = DRAG_TO_REPRESENT_THE_WALL_TIP;
                showTip();
            }
            else{
                m_iEdge = EdgeHitTest(viewAnchor.x, viewAnchor.y, m_walls);
                if(m_iEdge != -1){
                	m_iVertex = 0;
                	m_anchorOnEdge = true;
                    // On a wall from (0, 0) to (4, 0), an anchor at (1.5, 0.2) becomes (1.5, 0),
                    // and 1.5 appears as the distance.
                    PointF proj = Utils.projPointToLine(m_walls.get(m_iEdge).m_points, anchor);
                    anchor.x = proj.x;
                    anchor.y = proj.y;
    	            WallLocation wl = m_walls.get(m_iEdge);
    	            PointF refVertex = wl.m_points[0];
    	            float L = Utils.getDistance(anchor, refVertex);
    	            m_context.showDimView(L, 0);
    	            m_context.setVisibleDimView(true, false);
                	m_drawState = LOCATE_WALL_TIP;
                    showTip();
                    m_iAnchorEdge = m_iEdge;
                }
                else{
                    m_drawState = DRAG_TO_REPRESENT_THE_WALL_TIP;
                    m_context.hideDimView();
                   	showTip();
                }
            }
        }
        else{
            m_drawState = DRAG_TO_REPRESENT_THE_WALL_TIP;
            m_context.hideDimView();
           	showTip();
        }
		
	}

	/**
	 * Shows in the dimension panel the rubber line's length and its direction in degrees from v1
	 * to v2.
	 */
	public void onCreateRubberLine(PointF v1, PointF v2) {
        float L = calcLength(v1, v2);
        float dx = v2.x - v1.x;
		float dy = v2.y - v1.y;
		float rad = (float)Math.atan2(dy, dx);
		float degree = (float)Math.toDegrees(rad);
		m_context.showDimView(L, degree);
        m_context.setVisibleDimView(true, true);
	}

	/**
	 * Applies a length and an angle in degrees, typed into the dimension panel, to the selected
	 * wall. In draw mode with an anchor on a wall, only the length counts: the anchor moves that
	 * far along the wall from its start. In door mode, the wall's last door is replaced by a point
	 * that far along the wall. Otherwise the end vertex is placed in polar coordinates from the
	 * start.
	 */
	public void onDimensionsChanged(float length, float angle) {
	    if(m_iEdge != -1){
	    	float f = (float)Math.toRadians(angle);
		    WallLocation wl = m_walls.get(m_iEdge);
		    PointF v1 = wl.m_points[0];
		    PointF v2 = wl.m_points[1];
		    
	   	    if(m_drawBtn){
	   	    	// here we are controlling the last wall
	           if(m_anchorOnEdge){
	                float Ax = v2.x - v1.x;
	                float Ay = v2.y - v1.y;
	                float L = Utils.getLength(Ax, Ay);
	                Ax /= L; // Make sure A is a normal vector
	                Ay /= L;
	                
	                // Edit Anchor:
	                float x = v1.x + Ax * length;
	                float y = v1.y + Ay * length;
	                PointF anchor = new PointF(x, y);
	                m_rubberPainter.setAnchor(anchor);
	            }
	            else{
	                // Length 3 at angle 90 puts the end at start + (0, 3); at angle 0 it is start
	                // + (3, 0).
	                v2.x = (float)(v1.x + length * Math.cos(f));
	                v2.y = (float)(v1.y + length * Math.sin(f));
	            } 
	        }
	        else if(m_doorBtn){
	            float Ax = v2.x - v1.x;
	            float Ay = v2.y - v1.y;
	            float L = Utils.getLength(Ax, Ay);
	            Ax /= L; // Make sure A is a normal vector
	            Ay /= L;
	            
	            PointF myDoor = new PointF();
	            myDoor.x = v1.x + Ax * length;
	            myDoor.y = v1.y + Ay * length;
	            
	            Vector<PointF> doors = wl.getDoor();
	            // The last door in the wall's list is the one replaced by the edited position.
	            wl.deleteDoor(doors.size() - 1);
	            wl.setDoor(myDoor);
	        }       
	        else{
	            v2.x = (float)(v1.x + length * Math.cos(f));
	            v2.y = (float)(v1.y + length * Math.sin(f));
	        }
	        invalidate();
	    }
	}
	
	public void resetRefVertex(){
		m_iVertex = -1;
		}
	public void showStatusBar(boolean visible){
		Log.d(TAG, "showStatusBar " + visible);
	}
			
	/**
	 * Releases the image memory of all placed objects while paused; draw3dObjects loads images
	 * again for each frame.
	 */
	public void onPause() {
        ContainerExternObjects container = ContainerExternObjects.getInstance();
		container.recycleImages();
	}

	/**
	 * Resyncs the activity's draw and door buttons with this view's flags.
	 */
	public void onResume() {
        m_context.togglePaintBtn(m_drawBtn);
        m_context.toggleDoorBtn(m_doorBtn);
		
	}

	public void finish() {
		m_rubberPainter.reset();
	}

	public void onRefreshSettings() {
	    m_context.UpdateGridControl(m_grid.getScale());

	}

	/**
	 * The object waits for the next plain-mode finger down, which places it at that point.
	 */
	public void onSelectObjectFromGallery(ExternalObject o) {
    	m_newExternObject = o;
	}

	/**
	 * Requires m_selectedExternIdx to be a valid index; onBtnDelete clears it afterwards.
	 */
	public void deleteSelectedExternObj() {
    	ContainerExternObjects container = ContainerExternObjects.getInstance();
    	container.remove(m_selectedExternIdx);
    	
		invalidate();
	}

	public void onClosePolygon() {
        m_drawState = -1;
        showTip();
	}
	
	/**
	 * Chooses m_scale so the wall bounding box fits inside the margins, pans its centre to the
	 * screen centre shifted by the margin differences, and sets zoom 0.9. For a 1280 by 800 pixel
	 * display and walls from (0, 0) to (5, 4), scaleX = 1150 / 5 = 230 and scaleY = 730 / 4 =
	 * 182.5. So m_scale is 182.5 and the pan is (640 − 456.25 + 50, 400 − 365 − 10) = (233.75,
	 * 25).
	 */
	public void Fit()
	{
	    calcBoundingBox();
	    
	    // A box of zero width makes the x quotient infinite (likewise y for zero height), so
	    // Math.min takes the other axis.
	    float scaleX = (m_width - m_marginLeft - m_marginRight) / (m_maxPoint.x - m_minPoint.x);
	    float scaleY = (m_height - m_marginTop - m_marginBottom) / (m_maxPoint.y - m_minPoint.y);
	    m_scale = Math.min(scaleX, scaleY);
	    
	    float cx = (m_minPoint.x + m_maxPoint.x) / 2;
	    float cy = (m_minPoint.y + m_maxPoint.y) / 2;

	    cx *= m_scale;
	    cy *= m_scale;
	    
	    m_panX = m_centerX - cx + m_marginLeft - m_marginRight;
	    m_panY = m_centerY - cy - m_marginTop + m_marginBottom;
	    
	    m_zoom = 0.9f;
	    invalidate();
	}
	
	public void clearSelection() {
		m_iEdge = -1;
		m_iVertex = -1;
	}
	
	/**
	 * Selects the 3D object under the tap, or clears the object selection; the delete button is
	 * enabled when a wall or an object is selected.
	 */
	public void onSingleTap(float x, float y) {
		Log.d(TAG, "onSingleTap");
		m_selectedExternIdx = externObjHitTest(x, y);
		if(m_iEdge == -1 && m_selectedExternIdx == -1)
			m_context.toggleDeleteBtn(false);
		else
			m_context.toggleDeleteBtn(true);
		invalidate();
	}

	/**
	 * Saves the current walls to the undo stack, then runs the newest redo entry if there is one;
	 * the redo button stays enabled while entries remain.
	 */
	public void onRedo() {
    	m_undoBuffer.Put(new PlanViewUndo(m_walls, this));
        m_context.setEnableUndoBtn(true);
        if(!m_redoBuffer.isEmpty()){
            Undo obj = m_redoBuffer.Get();
            if(obj != null){
                obj.Execute();
            }
            invalidate();
        }
    	m_context.setEnableRedoBtn(!m_redoBuffer.isEmpty());
	}

	/**
	 * While an anchor sits on a wall, undo only cancels that anchor and the rubber band. Otherwise
	 * the newest snapshot is popped, the current state goes onto the redo stack, and the
	 * snapshot's Execute runs.
	 */
	public void onUndo() {
		if(m_anchorOnEdge){
			m_anchorOnEdge = false;
			m_iEdge = -1;
			invalidate();
			m_rubberPainter.reset();
		}
        else{
            Undo undo = m_undoBuffer.Get();
            if(undo != null){
                m_redoBuffer.Put(new PlanViewUndo(m_walls, this));
                m_context.setEnableRedoBtn(true);
                undo.Execute();
                invalidate();
            }
            m_context.setEnableUndoBtn(!m_undoBuffer.isEmpty());
            
        }
	}
	
	/**
	 * Identifies one wall endpoint to move during a drag: an index into m_walls and endpoint 0 or
	 * 1.
	 */
	private class DragVertexInfo {
		int m_iWall;
		int m_iVertex;
	}
}

/*
 * Represents one placeable 3D model in a room scene, loaded from an app raw resource or, when
 * marked remote, from a per-ID directory supplied by MyApplication. Parse builds the parser, the
 * drawable object container and an axis-aligned bound box, and LoadData, loadXMLData and the
 * second constructor are the paths that create that container. Each draw pushes position, rotation
 * and scale into the container through update, renders the mesh, and overlays a translucent box
 * when the object is selected or clashing. The clash ID sets and the selection flag feed
 * updateColor, which sets the box colour. TestRayIntersect picks the object with a ray, and
 * SaveData/LoadData and SaveXMLData/loadXMLData write and read its state.
 */
package com.prisalor.myroom;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.prisalor.myroom.Viewer3D.BoundBox;
import com.prisalor.myroom.Viewer3D.Constants;
import com.prisalor.myroom.Viewer3D.MyApplication;
import com.prisalor.myroom.util.Utils;
import com.prisalor.objloader.Number3d;
import com.prisalor.objloader.Object3d;
import com.prisalor.objloader.Object3dContainer;
import com.prisalor.objloader.ParseObjectData;
import com.prisalor.objloader.Parser;
import com.prisalor.utils.Scene;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

import org.xmlpull.v1.XmlSerializer;

public class ExternalObject {
	private Activity _context;
	/**
	 * Category codes stored in m_category and written as "category_id" by SaveXMLData.
	 */
	public static final int CATEGORY_CHAIRS = 0;
	public static final int CATEGORY_BEDS = 1;
	public static final int CATEGORY_TABLES = 2;
	public static final int CATEGORY_OTHERS = 3;
	MyApplication myApp = MyApplication.getInstance();
	
	public int m_smallIconResId;
	public int  m_largeIconResId;
	public String m_smallIconPath;
	public String m_largeIconPath;
	/**
	 * Set by loadTexture so the container's textures load once per instance; a copied instance
	 * starts with it false.
	 */
	private boolean isTextureLoaded = false;
	private String TAG = "MyRoom";

	private float _x = 0f;
	private float _y = 0f;
	private float _z = 0f;
	private float _rotX = 0f;
	private float _rotY = 0f;
	/**
	 * Unsnapped yaw, kept in [0, 360) by addRotation, while _rotY holds the snapped value that is
	 * drawn and saved.
	 */
	private float _rotYSum = 0f;
	private float _rotZ = 0f;
	private float _scale = 0f;
	/**
	 * Refilled by each draw from the current position and read by TestRayIntersect, so a ray test
	 * uses the position as of the last draw.
	 */
	private float[] _inverseLocalMatrix = new float[16];
	/**
	 * Separate from _id: only _id is serialized (remote objects) and copied by the copy
	 * constructor, while ID has just its setter and getter.
	 */
	private int ID;
	
	private int _id;
	private String _description;
	private boolean _selected = false;
	/**
	 * Sets of clashing room and object IDs; a duplicate add has no effect, so one removal clears
	 * an ID, and either set being non-empty makes isClashed true.
	 */
	private Set<Integer> clashedWithRoomIDS = new HashSet<Integer>();
	private Set<Integer> clashedWithObjectsIDS = new HashSet<Integer>();
	private String _objName;
	private String _iconDrawableName;
	private String _rawResourceName;
	
	private Bitmap _largeIcon;
	private Bitmap _smallIcon;	
	private String _smallIconUrl;
	private String _largeIconUrl;
	private String _objUrl;
	
	
	private URI m_iconURI;
	private String m_displayName;
	
	private String resourceId;
	private BoundBox _boundBox;
	private Parser _parser;
	
	private Object3d rotator;

	/**
	 * Stays null until Parse or the second constructor builds it; draw, center and calcBoundBox
	 * dereference it without a check.
	 */
	private Object3dContainer _objectContainer;
	
	/**
	 * Only Color.GREEN and Color.RED map to a shader colour in drawBoundBox; any other value sets
	 * no colour uniform, so the program keeps the colour it was last given.
	 */
	private int boundBoxColor = Color.GREEN;
	
	/**
	 * Chooses the mesh source in Parse and which fields SaveData, SaveXMLData and the loaders
	 * handle.
	 */
	private boolean _remoteObject = false; 
	private int m_category;
	
	public Plan _plan = new Plan();
	
	class Plan
	{
		PointF lt = new PointF();
		PointF rb = new PointF();
		PointF center = new PointF();
	}
	
	
	/**
	 * Sets only the activity, leaving the bound box and container null so isExists is false until
	 * LoadData or loadXMLData runs Parse.
	 */
	public ExternalObject(Activity activity)
	{
		_activity = activity;
		
	}
	
	/**
	 * Builds the container straight from the raw resource without calling parse, so the bound box
	 * stays all zeros and no box center is set.
	 */
	public  ExternalObject(Activity activity, String objName, String rawResourceName, String iconDrawableName, int largeIconResID, String displayName,
    		float scale, int category) 
    {
   	 _boundBox = new BoundBox(new Number3d(0,0,0), new Number3d(0,0,0));
   	_objName = objName;
  	_rawResourceName = rawResourceName;
  	_iconDrawableName = iconDrawableName;
  	m_smallIconResId = activity.getResources().getIdentifier(iconDrawableName, "drawable",
  			activity.getPackageName());
  	m_largeIconResId = largeIconResID;
  	m_displayName = displayName;
  	_scale = scale;
  	m_category = category;
  	
  	
  	// Resource IDs take the form "<package>:raw/<name>", for example "pkg:raw/chair" for raw
  	// resource name "chair".
  	resourceId = activity.getPackageName() + ":raw/" + _rawResourceName;
  	_parser = new Parser(activity.getResources(), resourceId);
  	
  	_objectContainer = _parser.buildObjectContainer();
   }
 
	private Activity _activity;
	
	/**
	 * Copies the bound box corner by corner into a new box, but takes the container and both
	 * bitmaps as the same objects, so update() on either instance writes the shared container and
	 * recycling icons in one clears them for both.
	 */
	public ExternalObject(ExternalObject object, Activity context) {
		
		 _boundBox = new BoundBox(new Number3d(0,0,0), new Number3d(0,0,0));
		 
		 _boundBox.getMax().x = object.boundBox().getMax().x;
		 _boundBox.getMax().y = object.boundBox().getMax().y;
		 _boundBox.getMax().z = object.boundBox().getMax().z;
		 
		 
		 _boundBox.getMin().x = object.boundBox().getMin().x;
		 _boundBox.getMin().y = object.boundBox().getMin().y;
		 _boundBox.getMin().z = object.boundBox().getMin().z;
		
		_objectContainer = object._objectContainer;
		_rawResourceName = object._rawResourceName;
		_objName = object._objName;
		m_displayName = object.m_displayName;
		
		_iconDrawableName = object._iconDrawableName;
		_largeIcon = object._largeIcon;
		_smallIcon = object._smallIcon;
		
		// Position, rotation, ID, selection, clash sets and the parser are not copied, so the copy
		// starts at the origin, unrotated, unselected and unclashed.
		_id = object._id;
		_description = object._description;
		
		_smallIconUrl = object._smallIconUrl;
		_largeIconUrl = object._largeIconUrl;
		_objUrl = object._objUrl;
		
		_remoteObject = object._remoteObject;
		_scale = object._scale;		
		resourceId = object.resourceId;
		
		
		// A fresh array is filled element by element so later draws of either instance don't
		// overwrite the other's matrix.
		_inverseLocalMatrix = new float[16];
		for(int i = 0;i < object._inverseLocalMatrix.length;i++)
			_inverseLocalMatrix[i] = object._inverseLocalMatrix[i];
		
		
		m_smallIconPath = object.m_smallIconPath;
		m_largeIconPath = object.m_largeIconPath;
		
		m_smallIconResId = object.m_smallIconResId;
		m_largeIconResId = object.m_largeIconResId;
		m_category = object.m_category;
	}
	
	/**
	 * Each add or remove below recomputes the box colour at once, so the next drawBoundBox uses
	 * it.
	 */
	public void addClashedWithRoomID(int planID)
	{
		clashedWithRoomIDS.add(planID);
		updateColor();
	}
	
	public void addClashedWithObjectID(int objectID)
	{
		clashedWithObjectsIDS.add(objectID);
		updateColor();
	}
	
	public void removeClashedWithRoomID(int planId)
	{
		clashedWithRoomIDS.remove(planId);
		updateColor();
	}
	
	public void removeClashdWithObjectID(int objectID)
	{
		clashedWithObjectsIDS.remove(objectID);
		updateColor();
	}
	
	/**
	 * Selection takes priority: a selected object draws green even while clashing, and red appears
	 * only for an unselected clashing object.
	 */
	public void updateColor()
	{
		if(this.isClashed() && !_selected)
		{
			boundBoxColor = Color.RED;
		}
		else
		{
			boundBoxColor =  Color.GREEN;
		}
	}
	
	/**
	 * Returns the live set, so callers that change it bypass updateColor.
	 */
	public Set<Integer> getClashedWithObjectsIDS()
	{
		return this.clashedWithObjectsIDS;
	}
	
	public Set<Integer> getClashedWithRoomIDS()
	{
		return clashedWithRoomIDS;
	}
	
	/**
	 * True once a container has been built by the second constructor or by a successful Parse.
	 */
	boolean isExists()
	{
		return  (_objectContainer != null);
	}
	
	public void remoteObject(boolean remoteObject)
	{
		_remoteObject = remoteObject;
	}
	
	public boolean remoteObject()
	{
		return _remoteObject;
	}
	
	public void objName(String objName) {
		_objName = objName;
	}
	
	public boolean isClashed()
	{
		return (clashedWithRoomIDS.size() != 0 || clashedWithObjectsIDS.size() != 0) ;
	}
	
	public void id(int id)
	{
		_id = id;
	}
	
	public int id()
	{
		return _id;
	}


	public void description(String desc)
	{
		_description = desc;
	}
	
	public void smallIconUrl(String smallIconUrl)
	{
		// Appends the server image library name and the given file name as two path segments to a
		// fixed base; appendPath encodes each segment, so a '/' inside the name does not split it.
		// largeIconUrl, by contrast, stores its argument unchanged.
		Uri.Builder builder = Uri.parse("http://models.example/api/index.php").buildUpon();
		builder.appendPath(Constants.SERVER_IMAGE_LIB).appendPath(smallIconUrl);
		_smallIconUrl = builder.build().toString();
	}
	
	public String smallIconUrl()
	{
		return _smallIconUrl;
	}
	
	public void largeIconUrl(String largeIconUrl)
	{
		_largeIconUrl = largeIconUrl;
	}
	
	public String largeIconUrl()
	{
		return _largeIconUrl;
	}
	
	public void objUrl(String objUrl)
	{
		_objUrl = objUrl;
	}
	
	public String objUrl()
	{
		return _objUrl;
	}
	
	public void setID(int id) {
		ID = id;
	}
	
	public int getID() {
		return ID;
	}
	
	public void setCategory(int category) {
		m_category = category;
	}
	
	public int getCategory(){
		return m_category;
	}
	
	public void setBoundBoxColor(int color) {
		boundBoxColor = color;
	}

	public String getDisplayName() {
		return m_displayName;
	}
	
	public void setDisplayName(String displayName) {
		this.m_displayName = displayName;
	}

	public void setIsTextureLoaded(boolean isTextureLoaded)
	{
		this.isTextureLoaded = isTextureLoaded;
	}
	
	public Bitmap largeIcon()
	{
		return _largeIcon;
	}
	
	public void largeIcon(Bitmap bmp)
	{
		_largeIcon = bmp;
	}
	
	public Bitmap smallIcon()
	{
		return _smallIcon;
	}
	
	public void smallIcon(Bitmap iconImage)
	{
		_smallIcon = iconImage;
	}
	
	public String objName() {
		return _objName;
	}
	
	/**
	 * Order matters: the matrix for ray tests and the container transform are refreshed before
	 * drawing, then the bound-box program replaces the caller's program only when the box is
	 * drawn.
	 */
	public void draw(int program, GL10 gl, Context context) {		
		
		Utils.calcLocalMatrix(position().x, position().y, position().z, _inverseLocalMatrix);
		update();
		
        GLES20.glUseProgram(program);
        
        _objectContainer.draw(program, gl);
        
        if(_selected || isClashed())
        {
        	GLES20.glUseProgram(Scene.mBoundBoxProgram);            
        	drawBoundBox(gl);
        }
	}
	
	/**
	 * Projects the box onto the floor plane (x and z, ignoring y and rotation) and shifts it by
	 * the position; for a box x in [-1,1], z in [-0.5,0.5] at (3,0,2) the corners are (2,1.5),
	 * (4,1.5), (4,2.5), (2,2.5), in order around the rectangle.
	 */
	public PointF[] getBoundBoxTopPlanePoints()
	{
		PointF[] points = new PointF[4];
		points[0] = new PointF(boundBox().getMin().x + position().x, boundBox().getMin().z + position().z);
		points[1] = new PointF(boundBox().getMax().x + position().x, boundBox().getMin().z + position().z);
		points[2] = new PointF(boundBox().getMax().x + position().x, boundBox().getMax().z + position().z);
		points[3] = new PointF(boundBox().getMin().x + position().x, boundBox().getMax().z + position().z);
				
		return points;
	}
	
	
	private void drawBoundBox(GL10 gl) { 

		// Buffers are built lazily here in case Parse did not initialize them, for example after
		// the copy constructor.
		if(_boundBox.getVertexBuffer() == null)
			_boundBox.InitBuffers();
			
		GLES20.glFrontFace(GLES20.GL_CCW);
	
		float[] myMatrix = new float[16];
		Matrix.setIdentityM(myMatrix, 0);
		
		// Starts from the container's own transform, then the three multiplications put model,
		// view and projection on its left, giving projection × view × model × object.
		_objectContainer.Transform(myMatrix);
	
		Matrix.multiplyMM(myMatrix, 0, Scene.mModelMatrix, 0, myMatrix, 0);
		Matrix.multiplyMM(myMatrix, 0, Scene.mViewMatrix, 0, myMatrix, 0);
		Matrix.multiplyMM(myMatrix, 0, Scene.mProjectMatrix, 0, myMatrix, 0);	
		
		int mvp_loc =  GLES20.glGetUniformLocation(Scene.mBoundBoxProgram, "u_MVPMatrix");
		GLES20.glUniformMatrix4fv(mvp_loc, 1, false , myMatrix, 0);
		
		int positionHandle = GLES20.glGetAttribLocation(Scene.mBoundBoxProgram, "a_Position"); 
		
		_boundBox.getVertexBuffer().position(0);
		GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 
				0, _boundBox.getVertexBuffer());
		GLES20.glEnableVertexAttribArray(positionHandle);
		
        int colorHandle = GLES20.glGetUniformLocation(Scene.mBoundBoxProgram, "v_Color");
        if(boundBoxColor == Color.GREEN)
        {
        	// Alpha 0.20 with the blend function below draws the box as a faint tint over the
        	// mesh.
        	GLES20.glUniform4f(colorHandle, 0.0f, 1.0f, 0.0f, 0.20f);
        }
        else if(boundBoxColor == Color.RED)
        {
        	GLES20.glUniform4f(colorHandle, 1.0f, 0.0f, 0.0f, 0.20f);
        }
        
		// Culling is turned off so the inner faces of the box are drawn too; blending is switched
		// on for this draw alone and off again afterwards.
		GLES20.glDisable(GLES20.GL_CULL_FACE);
		GLES20.glEnable(GLES20.GL_DEPTH_TEST); 

		
		GLES20.glEnable(GLES20.GL_BLEND);
	    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
				
		// Passes getIndices().length × 3 indices, so each entry of that array covers three
		// triangle indices.
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, _boundBox.getIndices().length * 3, GLES20.GL_UNSIGNED_SHORT, _boundBox.getIndexBuffer());
	
		GLES20.glDisable(GLES20.GL_BLEND);
	}

	public String rawResourceName()
	{
		return _rawResourceName;
	}
	
	public void rawResourceName(String rawResourceName)
	{
	  _rawResourceName = rawResourceName;
	}

	public void scale(float scale)
	{
		_scale = scale;
	}
	
	/**
	 * Unlike PanObject, this pushes the new position into the container immediately.
	 */
	public void position(float x, float y, float z) {
		_x = x;
		_y = y;
		_z = z;
		update();
	}

	public float[] getPosition() {
		return new float[] { _x, _y, _z };
	}

	/**
	 * Sets both yaw fields so addRotation continues from this value.
	 */
	public void rotation(float x, float y,float z) {
		
		_rotX = x;
		_rotY = _rotYSum = y;
		_rotZ = z;
	}

	public Number3d position() {
		return new Number3d(_x, _y, _z);
	}

	public Number3d rotation() {
		return new Number3d(_rotX, _rotY, _rotZ);
	}
	
	/**
	 * Copies the stored transform into the container, with the single scale value used on all
	 * three axes; it does nothing before a container exists.
	 */
	private void update()
	{	
		if(_objectContainer != null){
			
			_objectContainer.position().x = _x;		
		_objectContainer.position().y = _y;
		_objectContainer.position().z = _z;
		
		_objectContainer.rotation().x = _rotX;
		_objectContainer.rotation().y = _rotY;
		_objectContainer.rotation().z = _rotZ;
	
		_objectContainer.scale().x = _scale;
		_objectContainer.scale().y = _scale;
		_objectContainer.scale().z = _scale;
		}
	}

	/**
	 * Writes a key/value dict; a remote object writes its name under both "objName" and "name",
	 * and the saved yaw is the snapped _rotY, not _rotYSum.
	 */
	public void SaveXMLData(Activity activity,	XmlSerializer serializer) throws Exception
	{
		MyXML.startTag(serializer, "dict");
				
		MyXML.writeKeyTag(serializer, "objName");
		MyXML.writeValueTag(serializer, "string", _objName);
		
		if(_description != null)
		{
			MyXML.writeKeyTag(serializer, "description");
			MyXML.writeValueTag(serializer, "string", _description);
		}
		
		if(_remoteObject)
		{
			MyXML.writeKeyTag(serializer, "name");
			MyXML.writeValueTag(serializer, "string", _objName);
			
			MyXML.writeKeyTag(serializer, "remoteObject");
			MyXML.writeValueTag(serializer, "integer", "1");
			
			MyXML.writeKeyTag(serializer, "id");
			MyXML.writeValueTag(serializer, "integer", String.valueOf(_id));
			
			MyXML.writeKeyTag(serializer, "object_url");
			MyXML.writeValueTag(serializer, "string", _objUrl);
			
			MyXML.writeKeyTag(serializer, "small_icon_url");
			MyXML.writeValueTag(serializer, "string", _smallIconUrl);
			
			MyXML.writeKeyTag(serializer, "large_icon_url");
			MyXML.writeValueTag(serializer, "string", _largeIconUrl);
			
		}
		else
		{
			MyXML.writeKeyTag(serializer, "remoteObject");
			MyXML.writeValueTag(serializer, "integer", "0");
			
			MyXML.writeKeyTag(serializer, "iconDrawableName");
			MyXML.writeValueTag(serializer, "string", _iconDrawableName);
			
			MyXML.writeKeyTag(serializer, "rawResourceName");
			MyXML.writeValueTag(serializer, "string", _rawResourceName);
		}
		

		
		MyXML.writeKeyTag(serializer, "category_id");
		MyXML.writeValueTag(serializer, "integer", String.valueOf(m_category));
		
		
		MyXML.writeKeyTag(serializer, "position");
		MyXML.startTag(serializer, "array");
		MyXML.writeValueTag(serializer, "real", String.valueOf(_x));
		MyXML.writeValueTag(serializer, "real", String.valueOf(_y));
		MyXML.writeValueTag(serializer, "real", String.valueOf(_z));
		MyXML.endTag(serializer, "array");
		
		
		MyXML.writeKeyTag(serializer, "rotation");
		MyXML.startTag(serializer, "array");
		MyXML.writeValueTag(serializer, "real", String.valueOf(_rotX));
		MyXML.writeValueTag(serializer, "real", String.valueOf(_rotY));
		MyXML.writeValueTag(serializer, "real", String.valueOf(_rotZ));
		MyXML.endTag(serializer, "array");
		
		
		MyXML.writeKeyTag(serializer, "scale");
		MyXML.writeValueTag(serializer, "real", String.valueOf(_scale));
		
		MyXML.endTag(serializer, "dict");   	 
	}
	    
	/**
	 * The field order here must match LoadData exactly; for the branch taken, the URLs and
	 * resource or icon names must not be null, since writeUTF cannot write null.
	 */
	public void  SaveData(Activity activity, int arc_version, ObjectOutputStream out)  throws IOException
	{
		out.writeUTF(_objName);
		
		if(_description != null)
			out.writeUTF(_description);
		else
			out.writeUTF("");
		
		out.writeBoolean(_remoteObject);
		
		
		if(_remoteObject)
		{
			out.writeInt(_id);
			out.writeUTF(_objUrl);
			out.writeUTF(_smallIconUrl);
			out.writeUTF(_largeIconUrl);
		}		
		
		
		if(!_remoteObject)
			out.writeUTF(_rawResourceName);
		
		
		out.writeFloat(_x);
		out.writeFloat(_y);
		out.writeFloat(_z);
		
		out.writeFloat(_rotX);
		out.writeFloat(_rotY);
		out.writeFloat(_rotZ);
		
		out.writeFloat(_scale);
		
		if(!_remoteObject)
			out.writeUTF(_iconDrawableName);
	}
	
	/**
	 * Reads in SaveData's order and returns true only when Parse succeeds; an OutOfMemoryError
	 * while parsing is caught and yields false, while stream errors propagate as IOException.
	 */
	public boolean LoadData(Activity activity, int arc_version, ObjectInputStream in) throws IOException
	{
		boolean result = false;
		
		_objName = in.readUTF();
		
		// A null description was saved as "", so it comes back as an empty string rather than
		// null.
		_description = in.readUTF();
		
		_remoteObject = in.readBoolean();		
		
		if(_remoteObject)
		{
			_id = in.readInt();	
			
			_objUrl = in.readUTF();
			_smallIconUrl = in.readUTF();
			_largeIconUrl = in.readUTF();
			
			// Registers the remote object with the application before its position, rotation and
			// scale have been read.
			myApp.importExternObject(activity, this);
		}
		
		if(!_remoteObject)
		{
			_rawResourceName = in.readUTF();
			Log.d(TAG, "ExternalObject _rawResourceName = in.readUTF(): " + _rawResourceName);
			// older archives stored a path; keep only the last segment
			if(arc_version <= 13)
			{
				// With a path such as "res/raw/chair", index is 7 and the name becomes "chair"; a
				// name with no '/' is left as is.
				int index = _rawResourceName.lastIndexOf('/');
				if(index > -1)
				{
			    	_rawResourceName = _rawResourceName.substring(index + 1);
			    	Log.d(TAG, "ExternalObject rawResourceName.substring: " + _rawResourceName);
				}
			}
		
		}
		
		
        
		_x = in.readFloat();
		_y = in.readFloat();
		_z = in.readFloat();
		
		_rotX = in.readFloat();
		_rotY = _rotYSum = in.readFloat();
		_rotZ = in.readFloat();
		
		_scale = in.readFloat();
		
		if(!_remoteObject)
		{
			String iconDrawableName = in.readUTF();
			iconDrawableName(activity, iconDrawableName);
		}	
		
		try{
			if(Parse(activity))
				result = true;
		}catch (OutOfMemoryError e)
		{
			Log.d(TAG, "ExternalObject.LoadData OutOfMemory");
			e.printStackTrace();
		}
			
		return result;
	}
	
	
	public boolean loadXMLData(Activity activity, HashMap<String, Object> xmlObject, boolean oldXMLStructure)
	{
		boolean result = false;
		_objName = MyXML.getString(xmlObject, "objName");
		
		_description = MyXML.getString(xmlObject, "description");
		
		// The remote branch is chosen by whether an "object_url" key is present, not by the value
		// written under "remoteObject".
		if(xmlObject.containsKey("object_url"))
		{
			_remoteObject = true;
		}
		else
		{
			_remoteObject = false;
		}
		
		
		
		
		if(_remoteObject)
		{
			_id = MyXML.getInt(xmlObject, "id");	
			_objUrl = MyXML.getString(xmlObject, "object_url");
			_smallIconUrl = MyXML.getString(xmlObject, "small_icon_url");
			_largeIconUrl = MyXML.getString(xmlObject, "large_icon_url");
			
			myApp.importExternObject(activity, this);
		}
		else
		{
			_rawResourceName = MyXML.getString(xmlObject, "rawResourceName");
			String iconDrawableName = MyXML.getString(xmlObject, "iconDrawableName");
			iconDrawableName(activity, iconDrawableName);
		}
		
	
	 ArrayList<Object> dictPosition = (ArrayList<Object>)xmlObject.get("position");
	  _x = MyXML.getFloatAt(dictPosition, 0);
	  _y = MyXML.getFloatAt(dictPosition, 1);
	  _z = MyXML.getFloatAt(dictPosition, 2);
	
	  ArrayList<Object> dictRotation = (ArrayList<Object>)xmlObject.get("rotation");
	  _rotX = MyXML.getFloatAt(dictRotation, 0);
	  _rotY = _rotYSum = MyXML.getFloatAt(dictRotation, 1);
	  _rotZ = MyXML.getFloatAt(dictRotation, 2);		
	  // Runs before _scale is read below, so the container keeps its previous scale until the next
	  // update, as from draw.
	  update();
		
	  _scale = MyXML.getFloat(xmlObject, "scale");
			
	 try{
          if(Parse(activity))
        	 result = true;	
          } catch (OutOfMemoryError e) {       	
          Log.d(TAG, "ExternalObject.LoadData OutOfMemory");
      		e.printStackTrace();
          	}	
	  	
		return result;
	}
	
	
	/**
	 * Creates a parser from the raw resource or the remote object's directory, parses it at the
	 * current scale, then builds the container, bound box and box buffers; any exception or a
	 * false parse result returns false and leaves the earlier container in place.
	 */
	public boolean Parse(Activity context)
	{
		boolean result = false;
		if(!_remoteObject){
			String resourceId;
			try {			
				// This local resourceId hides the field, so the field keeps its earlier value.
				resourceId = context.getPackageName() + ":raw/" + _rawResourceName;
				Log.d(TAG, "Extern Object Parse: resourceId = " + resourceId);
				_parser = new Parser(context.getResources(), resourceId	);					
			} catch (Exception e) {			
				e.printStackTrace();
				return result;
			}
		}
		else
		{
			String path;
			try {
				
				path = myApp.getDirExternObjects(context, _id);				
				_parser = new Parser(path);
				
			} catch (Exception e) {			
				e.printStackTrace();
				return result;
			}			
		}
		
		
		try {
			if(!_parser.parse(context, _scale))
				return result;
		} catch (Exception e) {			
			e.printStackTrace();
			return result;
		}	
		
				
		try {
			_objectContainer = _parser.buildObjectContainer();	
			
			calcBoundBox(context);
			
			_boundBox.InitBuffers();
			
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	
	public String iconDrawableName()
	{
			return _iconDrawableName;
	}
		
	public void iconDrawableName(Context context, String iconDrawableName)
	{

		_iconDrawableName = iconDrawableName;
		// getIdentifier returns 0 when no drawable has this name, which loadImages treats as no
		// icon.
		m_smallIconResId = context.getResources().getIdentifier(iconDrawableName, "drawable",
			context.getPackageName());
	}
	public void loadTexture(Context context) {
		if(_objectContainer != null && !isTextureLoaded)
		{
			_objectContainer.loadTexture(context);
			isTextureLoaded = true;
		}
		
	}

	
	/**
	 * Needs _objectContainer to be set, because the computed box center is stored in it at the
	 * end.
	 */
	public void calcBoundBox(Activity context) {		

		if(_boundBox == null)
		_boundBox = new BoundBox(new Number3d(0,0,0), new Number3d(0,0,0));
		
		// Min starts at the largest float and max at its negative so the first vertex sets both;
		// with no vertices the box stays inverted and the center works out to (0,0,0).
		_boundBox.getMin().x = _boundBox.getMin().y = _boundBox.getMin().z = Float.MAX_VALUE;
		_boundBox.getMax().x = _boundBox.getMax().y = _boundBox.getMax().z = -Float.MAX_VALUE;
		
		Number3d boxCenter = new Number3d(0.0f, 0.0f, 0.0f);
				
		//calc boundary box (min, max)
		if(_parser == null)
		{
			resourceId = context.getPackageName() + ":raw/" + _rawResourceName;
			_parser = new Parser(context.getResources(), resourceId);
		}
		ArrayList<ParseObjectData> objectData = _parser.getParseObjects();				
		for(int i =0; i < objectData.size(); i++){
			ParseObjectData o = objectData.get(i);					
			for(int j=0; j < o.vertices().size(); j++){
				float vx = o.vertices().get(j).x;
				float vy = o.vertices().get(j).y;
				float vz = o.vertices().get(j).z;
										
				_boundBox.getMin().x = Math.min(_boundBox.getMin().x, vx);
				_boundBox.getMin().y = Math.min(_boundBox.getMin().y, vy);
				_boundBox.getMin().z = Math.min(_boundBox.getMin().z, vz);					
								
				_boundBox.getMax().x = Math.max(_boundBox.getMax().x, vx);
				_boundBox.getMax().y = Math.max(_boundBox.getMax().y, vy);
				_boundBox.getMax().z = Math.max(_boundBox.getMax().z, vz);
								
			}				
		}
		
		// For vertices (0,0,0) and (2,1,4) the box is min (0,0,0), max (2,1,4) and the center
		// (1,0.5,2).
		boxCenter.x = (_boundBox.getMin().x + _boundBox.getMax().x)*0.5f;
		boxCenter.y = (_boundBox.getMin().y + _boundBox.getMax().y)*0.5f;
		boxCenter.z = (_boundBox.getMin().z + _boundBox.getMax().z)*0.5f;	
			
		
		_objectContainer.center(boxCenter);
	}
	public BoundBox boundBox()
	{
		return _boundBox;
	}

	public Number3d center() {
		return _objectContainer.center();
	}
	
	/**
	 * Treats ray[0] and ray[1] as two points of a line, maps them into box space, and tries the
	 * faces in the order min x, max x, max z, min z, max y, min y; the first face whose hit lies
	 * within its rectangle wins, not the nearest one.
	 */
	public boolean TestRayIntersect(Activity context, float ray[][], float[] dist, Number3d pt)
	{
		//Compute transformed ray:
        
		float[] point1 = new float[4];
        // The points get w = 1 so the matrix's translation applies to them.
        for(int i = 0; i < 3; i++)
        	point1[i] = ray[0][i];
        point1[3] = 1.0f;
        
        
        float[] point2 = new float[4];
        for(int i = 0; i < 3; i++)
        	point2[i] = ray[1][i];
        point2[3] = 1.0f;
        
        point1 = Utils.TransformPoint(_inverseLocalMatrix, point1);
        point2 = Utils.TransformPoint(_inverseLocalMatrix, point2);
        
        float p1x = point1[0];
        float p1y = point1[1];
        float p1z = point1[2];
        
        float p2x = point2[0];
        float p2y = point2[1];
        float p2z = point2[2];

        float tX, tY, tZ;
        
        

        // Here tX holds the line parameter t in p1 + (p2 − p1)·t, not a coordinate; nearly
        // parallel directions (change under 0.0001) are skipped to avoid dividing by almost zero,
        // and t is not limited in range, so hits on either side of point1 count.
        if(Math.abs(p2x - p1x) > 0.0001)
        {
        	tX = (_boundBox.getMin().x - p1x) / (p2x - p1x);
        	tY = p1y + (p2y - p1y) * tX;
        	tZ = p1z + (p2z - p1z) * tX;

        	// pt is written for every face tried, so on a false result it holds the point of the
        	// last face tested.
        	pt.x = _boundBox.getMin().x;
        	pt.y = tY;
        	pt.z = tZ;

        	if(tY >= _boundBox.getMin().y && tY <= _boundBox.getMax().y && tZ >= _boundBox.getMin().z && tZ <= _boundBox.getMax().z)
        	{
        		// For box [-1,1] on each axis, p1 (-5,0,0) and p2 (5,0,0): t = 0.4, tY = tZ = 0,
        		// so pt = (-1,0,0) and dist comes from offsets 4 and 0; only x and z enter the
        		// distance.
        		dist[0] = Utils.getLength(_boundBox.getMin().x - p1x , tZ - p1z);
        		System.out.println("Intersect found left (extern object class)");
        		// Marks selection without calling updateColor, so a clashing object's red box
        		// stays red until updateColor or setSelected runs.
        		_selected = true;
        		
        		return true;
        	}
        }
        
        if(Math.abs(p2x - p1x) > 0.0001)
        {
        	tX = (_boundBox.getMax().x - p1x) / (p2x - p1x);
        	tY = p1y + (p2y - p1y) * tX;
        	tZ = p1z + (p2z - p1z) * tX;

        	pt.x = _boundBox.getMax().x;
        	pt.y = tY;
        	pt.z = tZ;
        	
        	
        	if(tY >= _boundBox.getMin().y && tY <= _boundBox.getMax().y && tZ >= _boundBox.getMin().z && tZ <= _boundBox.getMax().z)
        	{
        		
        		dist[0] = Utils.getLength(_boundBox.getMax().x - p1x , tZ - p1z);
        		System.out.println("Intersect found right (extern object class)");
        		
        		
        		_selected = true;        		
        		return true;
        	}
        }
        
        
        if(Math.abs(p2z - p1z) > 0.0001)
        {
        	tZ = (_boundBox.getMax().z - p1z) / (p2z - p1z);
        	tX = p1x + (p2x - p1x) * tZ;
        	tY = p1y + (p2y - p1y) * tZ;

        	pt.x = tX;
        	pt.y = tY;
        	pt.z = _boundBox.getMax().z;

        	if(tY >= _boundBox.getMin().y && tY <= _boundBox.getMax().y && tX >= _boundBox.getMin().x && tX <= _boundBox.getMax().x)
        	{
        		
        		dist[0] = Utils.getLength(tX - p1x , _boundBox.getMax().z - p1z);
        		System.out.println("Intersect found Front (extern object class)");
        		_selected = true;
        		return true;
        	}
        }
        
        if(Math.abs(p2z - p1z) > 0.0001)
        {
        	tZ = (_boundBox.getMin().z - p1z) / (p2z - p1z);
        	tX = p1x + (p2x - p1x) * tZ;
        	tY = p1y + (p2y - p1y) * tZ;

        	pt.x = tX;
        	pt.y = tY;
        	pt.z = _boundBox.getMin().z;

        	if(tY >= _boundBox.getMin().y && tY <= _boundBox.getMax().y && tX >= _boundBox.getMin().x && tX <= _boundBox.getMax().x)
        	{
        	
        		dist[0] = Utils.getLength(tX - p1x , _boundBox.getMin().z - p1z);
        		System.out.println("Intersect found back (extern object class)");
        		_selected = true;
        		
        		return true;
        	}
        }
        
        if(Math.abs(p2y - p1y) > 0.0001)
        {
        	tY = (_boundBox.getMax().y - p1y)/(p2y - p1y);
        	tX = p1x + (p2x - p1x)*tY;
        	tZ = p1z + (p2z - p1z)*tY;

        	pt.x = tX;
        	pt.y = _boundBox.getMax().y;
        	pt.z = tZ;

        	if(tZ >= _boundBox.getMin().z && tZ <= _boundBox.getMax().z && tX >= _boundBox.getMin().x && tX <= _boundBox.getMax().x)
        	{
        		
        		dist[0] = Utils.getLength(tX - p1x , tZ - p1z);
        		System.out.println("Intersect found top (extern object class)");
        		_selected = true;
        		
        		return true;
        	}
        }
        
        //Try bottom.
        if(Math.abs(p2y - p1y) > 0.0001)
        {
        	tY = (_boundBox.getMin().y - p1y)/(p2y - p1y);
        	tX = p1x + (p2x - p1x)*tY;
        	tZ = p1z + (p2z - p1z)*tY;

        	pt.x = tX;
        	pt.y = _boundBox.getMin().y;
        	pt.z = tZ;

        	if(tZ >= _boundBox.getMin().z && tZ <= _boundBox.getMax().z && tX >= _boundBox.getMin().x && tX <= _boundBox.getMax().x)
        	{
        		
        		dist[0] = Utils.getLength(tX - p1x , tZ - p1z);
        		System.out.println("Intersect found bottom (extern object class)");
        		_selected = true;
        		
        		return true;
        	}
        }
        return false;

	}
	
	/**
	 * Going through updateColor makes selection switch a clashing object's box from red to green
	 * at once.
	 */
	public void setSelected(boolean selected)
	{
		_selected = selected;
		updateColor();
	}
	
	public boolean isSelected()
	{
		return _selected;
	}
	
	/**
	 * Java's % keeps the sign of x, so -10 % 360 is -10, which is shifted to 350.
	 */
	private float mod(float x, float m){
        float a = x%m;
        return a<0 ? a+m : a;
    }
	
	/**
	 * Adds to the unsnapped sum, kept in [0, 360), and sets _rotY to it snapped. For example, 350 +
	 * 15 gives 5, which is not below 5 and so is not snapped.
	 */
	public void addRotation(float delta) {
		// Keeping the unsnapped sum lets slow drags leave a snap window: at sum 42 the drawn yaw
		// is 45, and a further +10 gives 52, which is not snapped.
		_rotY = _rotYSum = mod(_rotYSum + delta, 360);

		// snap to a multiple of 45 degrees when within 5 degrees of it
        if (_rotY < 5 || _rotY > 355)  // 360 snap
        {
            // The windows use strict bounds, so exactly 5 or 355 falls through to the other checks
            // and is not snapped.
            _rotY = 0;
        } 
        // 45 snap
        else if (_rotY < 50 && _rotY > 40)
        {	
                _rotY = 45;
        } 
        	// 90 snap
        else if (_rotY < 95 && _rotY > 85)
        { 
                _rotY = 90;
        } 
        	// 135 snap
        else if (_rotY < 140 && _rotY > 130)
        {
        	_rotY = 135;
        } 
        	// 180 snap
        else if (_rotY < 185 && _rotY > 175)
        {
            _rotY = 180;
        } 
       		// 225 snap
       else if (_rotY < 230 && _rotY > 220)
       {
           _rotY = 225;
       } 
       	    // 270 snap
       else if (_rotY < 275 && _rotY > 265)
       {
           _rotY = 270;
       } 
       		// 315 snap
       else if (_rotY < 320 && _rotY > 310)
       {
           _rotY = 315;
       } 
       else
       {
           Log.d("Rotation", "No snap! " + _rotY);
       }
     	Log.d("Rotation", "" + _rotY);
	}
	
	/**
	 * Changes only the stored position; the container gets it at the next update, which draw
	 * performs.
	 */
	public void PanObject(Number3d vec) {
		_x += vec.x; _y += vec.y; _z += vec.z; 
	}
	
public void loadImages(Activity context) {
	     
        	
        	// Each icon is loaded only while its field is null, from a file path for remote
        	// objects or a resource ID for local ones; a null path or an ID of 0 or less leaves it
        	// null.
        	if (_smallIcon == null)
        	{
        		if(remoteObject())
        		{
        			if(m_smallIconPath != null)
        				_smallIcon = Utils.readBitmap(m_smallIconPath);
        		}
        		else
        		{
        			if (m_smallIconResId > 0)
        				_smallIcon = Utils.getBitmapByResourceID(context, m_smallIconResId);
        		}
        	}
    		
        	if (_largeIcon == null)
        	{
        		if(remoteObject())
        		{
        			if(m_largeIconPath != null)
        				_largeIcon = Utils.readBitmap(m_largeIconPath);
        		}                	
        		else
        		{
        			if (m_largeIconResId > 0)
        				_largeIcon = Utils.getBitmapByResourceID(context, m_largeIconResId);
        		}
        	}           	
        	
        }
		 
	
	
/**
 * Recycled icons are set to null so a later loadImages loads them again instead of using freed
 * bitmaps.
 */
public void recycleImages() {
    
    	
    	if (_smallIcon != null)
    	{
    		_smallIcon.recycle();
    		_smallIcon = null;
    	}
    	
    	if (_largeIcon != null)
    	{
    		_largeIcon.recycle();
    		_largeIcon = null;
    	}
    }
	 
	

	protected class Line
	{
		PointF startPoint = new PointF();
		PointF endPoint = new PointF();
	}
	
	 
}

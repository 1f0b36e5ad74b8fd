/*
 * Runs the full-screen wall-texture editor: a CanvasView plus a toolbar whose buttons add pictures
 * (camera, gallery, downloadable or built-in textures), paint or erase graffiti, and change the
 * selected canvas item. Each click goes through onClick, which first turns off draw and eraser
 * modes unless that button was pressed, then calls into CanvasView or opens a dialog. Pictures
 * chosen in other activities come back through onActivityResult, and downloaded textures come back
 * from a worker thread through m_handler; every route ends in a myView.addBitmap call. The tile
 * and blur button images follow myView.mSelItem and are redrawn by initTileBtn, initBlurBtn and
 * updateToolBar. Done and Cancel each store a fresh "Loading..." dialog in
 * MyApplication.m_progressDlg before the activity closes.
 */
package com.prisalor.myroom;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.prisalor.myroom.Viewer3D.MyApplication;
import com.prisalor.myroom.util.Utils;

import java.io.File;
import java.util.Date;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Serves as the click listener for every toolbar button, as the ColorPickerDialog listener for
 * graffiti paint colour, and as the ITipsDlg passed to TipsDlg.
 */
public class CanvasActivity extends Activity
            implements View.OnClickListener, ColorPickerDialog.OnColorChangedListener, ITipsDlg {
    static final String TAG = "MyRoom";

    /**
     * Request codes given to startActivityForResult and matched in onActivityResult;
     * CAMERA_API_PIC_REQUEST is also used as the request code for runtime permission prompts in
     * onClick.
     */
    private static final int SELECT_PICTURE = 1;
    private static final int CAMERA_PIC_REQUEST = 2;
    private static final int CAMERA_API_PIC_REQUEST = 3;
    private static final int PAINT_CANVAS_REQUEST = 4;

    MyApplication myApp;
    CanvasView myView;
    Button m_pickColorBtn;
    Button m_clearGraffityBtn;
    Button m_drawBtn;
    /**
     * Set by the paint button; any other button clears it. Here it only decides the paint button
     * image and whether the colour dialog opens.
     */
    boolean m_drawMode = false;
    Button m_galleryButton;
    Button m_eraserBtn;
    /**
     * Kept in step with myView.setEraseGrafiti on every click, so the flag and the view agree.
     */
    boolean m_eraser = false;

    Button m_textureGalleryBtn;
    Button m_tileBtn;
    Button m_blurBtn;

    LinearLayout bottomPanel;

    Button m_undoBtn;
    Button m_redoBtn;
    Button m_clearAllBtn;
    Button m_doneBtn;
    Button m_deleteImageBtn;
    Button m_cameraBtn;
    Button m_rotateImageBtn;
    Button m_arrangeImagesBtn;
    Button m_stretchBtn;
    final int buttonSize = 60;

    /**
     * Set by setImageUri each time the camera is launched; onClick also stores it in the
     * "savedImagePath" preference, and that preference is what onActivityResult reads.
     */
    String m_imageCameraPath;
    /**
     * Download target for a URL texture; written on the main thread before the worker starts and
     * read later by m_handler.
     */
    private String m_tempImagePath;

    /**
     * Remains null until showTipsDlg runs; onPause dismisses it and sets it back to null.
     */
    TipsDlg _tipsDlg;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "MyCanvasActivity.onCreate");


        myApp = MyApplication.getInstance();
        // The no-title feature must be requested before setContentView, or the window would
        // already be built.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.canvas_layout);
        // The view is found and given this activity before any button is set up, because
        // initTileBtn and initBlurBtn below read myView.mSelItem.
        myView = (CanvasView) findViewById(R.id.canvas_view);
        myView.setContext(this);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        final int screenWidth = size.x;
        final int screenHeight = size.y;
        // Button sizes scale with the display; for example, a 1920x1080 display gives 1920/13 =
        // 147 px wide by integer division and (int)(1080/5.75) = (int)187.8 = 187 px high.
        int buttonWidth = screenWidth / 13;
        int buttonHeight = (int)(screenHeight / 5.75);

        m_cameraBtn = (Button)this.findViewById(R.id.camera_btn);
        m_cameraBtn.setOnClickListener(this);
        m_cameraBtn.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight));

        m_galleryButton = (Button)this.findViewById(R.id.canvas_gallery_button);
        m_galleryButton.setOnClickListener(this);
        m_galleryButton.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight));

        m_textureGalleryBtn = (Button)this.findViewById(R.id.textureGalleryBtn);
        m_textureGalleryBtn.setOnClickListener(this);
        m_textureGalleryBtn.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight));

        m_pickColorBtn = (Button)this.findViewById(R.id.pick_color_btn);
        m_pickColorBtn.setOnClickListener(this);
        m_pickColorBtn.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight));

        m_drawBtn = (Button)this.findViewById(R.id.paint_button);
        m_drawBtn.setOnClickListener(this);
        m_drawBtn.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight));

        m_eraserBtn = (Button)this.findViewById(R.id.eraser_button);
        m_eraserBtn.setOnClickListener(this);
        m_eraserBtn.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight));

        m_clearGraffityBtn = (Button)this.findViewById(R.id.clear_graffity_btn);
        m_clearGraffityBtn.setOnClickListener(this);
        m_clearGraffityBtn.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight));

        m_clearAllBtn = (Button)this.findViewById(R.id.canvas_clear_all_btn);
        m_clearAllBtn.setOnClickListener(this);
        m_clearAllBtn.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight));

        m_deleteImageBtn = (Button)this.findViewById(R.id.deleteImageBtn);
        m_deleteImageBtn.setOnClickListener(this);
        m_deleteImageBtn.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight));

        m_undoBtn =  (Button)this.findViewById(R.id.undo_btn_canvas);
        m_undoBtn.setOnClickListener(this);
        // Undo and redo start out disabled; only enableUndoBtn and enableRedoBtn turn them on
        // later.
        m_undoBtn.setEnabled(false);
        m_undoBtn.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight));

        m_redoBtn = (Button)this.findViewById(R.id.redo_btn_canvas);
        m_redoBtn.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight));
        m_redoBtn.setOnClickListener(this);
        m_redoBtn.setEnabled(false);

        m_rotateImageBtn = (Button)this.findViewById(R.id.rotateImageBtn);
        m_rotateImageBtn.setOnClickListener(this);
        m_rotateImageBtn.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight));

        m_stretchBtn = (Button)this.findViewById(R.id.stretch_btn);
        m_stretchBtn.setOnClickListener(this);
        m_stretchBtn.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight));

        m_tileBtn = (Button)this.findViewById(R.id.tile_btn);
        m_tileBtn.setOnClickListener(this);
        m_tileBtn.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight));
        // Called only once m_tileBtn is assigned, since setTileButton sets that button's
        // background; initBlurBtn below follows the same order.
        initTileBtn();

        m_blurBtn = (Button)this.findViewById(R.id.blur_btn);
        m_blurBtn.setOnClickListener(this);
        m_blurBtn.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight));
        initBlurBtn();

        m_arrangeImagesBtn = (Button)this.findViewById(R.id.arrangeImagesBtn);
        m_arrangeImagesBtn.setOnClickListener(this);
        m_arrangeImagesBtn.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight));

        // Done and Cancel are wired up but keep the size set in the layout.
        Button doneBtn = (Button)this.findViewById(R.id.done_button);
        doneBtn.setOnClickListener(this);

        Button cancelBtn = (Button)this.findViewById(R.id.cancel_button);
        cancelBtn.setOnClickListener(this);
    }

    /**
     * Any earlier progress dialog is dismissed first, so the shared static field never holds two.
     * The canvas then finishes its texture, a new "Loading..." dialog is shown and stored, and the
     * activity finishes.
     */
    protected void DoneWallTexture()
    {	
        MyApplication.dismissProgressDialog();

		myView.DoneWallTexture();
		MyApplication.m_progressDlg = ProgressDialog.show(this, "" ,"Loading...");
		finish();
    }

    protected void ClearWall()
    {
    	// Reset runs before the item list is emptied; FitWallToCanvas calls Reset alone and leaves
    	// the items in place.
    	myView.Reset();
    	InitActivity();
    }
 
    /* Instance saving... */
    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
    	// super runs first so the bundle keeps the view hierarchy state; canvas state and house
    	// state are added to the same bundle after it.
    	super.onSaveInstanceState(outState);

        Log.d(TAG, "MyCanvasActivity.onSaveInstanceState");

        myView.SaveState(outState);
        myApp.saveHouseState(this, outState);
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState){
    	super.onRestoreInstanceState(savedInstanceState);

        Log.d(TAG, "MyCanvasActivity.onRestoreInstanceState");

        // A null bundle means nothing to restore, so the canvas keeps its current state.
        if(savedInstanceState != null)
    	{
            myView.RestoreState(savedInstanceState);
    	}
    }

	////////////////////////////////////////
    protected void InitActivity() 
    {
    	// Empties the canvas item list directly without calling invalidate; ClearWall is its only
    	// caller here.
    	myView.mCanvasItems.clear();
    }

    protected void BrowseGallery()
    {
		// Opens a chooser over external-storage images; the result comes back to onActivityResult
		// under SELECT_PICTURE.
		Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI );
		startActivityForResult( Intent.createChooser( intent, "Select Picture" ), SELECT_PICTURE );     	
    }
	
	/**
	 * Builds a PNG path under DCIM named after the current epoch milliseconds, such as
	 * image<millis>.png, records its absolute path in m_imageCameraPath and returns it as a file
	 * URI.
	 */
	public Uri setImageUri() 
	{
	     // Store image in dcim
	     File file = new File(Environment.getExternalStorageDirectory()
	                                 + "/DCIM/", "image" + new Date().getTime() + ".png");
	     Uri imgUri = Uri.fromFile(file);
	     this.m_imageCameraPath = file.getAbsolutePath();
	     return imgUri;
	}
	
	public String getImagePath()
	{
	    return m_imageCameraPath;
	}
	
    public void onActivityResult( int requestCode, int resultCode, Intent data ) 
    { 
		// Results other than RESULT_OK are ignored for every request code.
		if( resultCode == RESULT_OK)
		{
		    if( requestCode == SELECT_PICTURE )
		    {
		    	Uri selectedImageUri = data.getData();
		        // URIs from this provider prefix go to addBitmap as a Uri; any other URI is first
		        // turned into a file path by getPath, which returns null when the query gives no
		        // cursor.
		        if ( selectedImageUri.toString().startsWith("content://com.google.android.gallery3d.provider"))
		        {
	                myView.addBitmap(selectedImageUri);
		        }
		        else
		        {
		        	String bmpPath = getPath(selectedImageUri);
		        	myView.addBitmap(bmpPath);
		        }
		    }
		    else if (resultCode != RESULT_CANCELED )
		    {
		        // Two outcomes are possible: a thumbnail bitmap in the "data" extra, or a full
		        // image written to the file given as EXTRA_OUTPUT.
		        if ( requestCode == CAMERA_PIC_REQUEST )
		    	{
		            if (data != null)
		            {
		                // When the camera returns a thumbnail in the "data" extra, that bitmap is
		                // used and the method returns; without one the saved file is read.
		                Bundle aBundle = data.getExtras();
		                if (aBundle != null)
		                {
		                    Bitmap bm = (Bitmap)aBundle.get("data");
		                    if (bm != null)
		                    {
		                        myView.addBitmap(bm, TextureContent.BmpType.CAMERA_PICTURE);

		                        Log.d(TAG, "data.getExtras(): resolution of bitmap: " + bm.getWidth() + ", " + bm.getHeight());
		                        return;
		                    }
		                }
		            }

		            // load the saved image
		            // The path is read back from the preference, not from m_imageCameraPath,
		            // because the preference outlives this instance.
		            String selectedImagePath = MyApplication.getPreference(this, "savedImagePath");
		            Log.d("decodeFileBug", "Calling to decodefile with"+selectedImagePath);
		            // If decoding the saved file fails, a toast is shown and the whole editor
		            // closes, not just the capture.
		            final Bitmap bm = Utils.decodeFile(selectedImagePath);
		            if (bm != null)
		         {
		                myView.addBitmap(bm, TextureContent.BmpType.CAMERA_PICTURE);

		                // A successful capture triggers a media broadcast for the external storage
		                // root: a scan-file intent from KitKat on, and a media-mounted intent
		                // below it.
		                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		                {
		                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		                    Uri contentUri = Uri.parse("file://" + Environment.getExternalStorageDirectory());
		                    mediaScanIntent.setData(contentUri);
		                    this.sendBroadcast(mediaScanIntent);
		                }
		                else
		                {
		                    this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
		                }

		                Log.d(TAG, "file: resolution of bitmap: " + bm.getWidth() + ", " + bm.getHeight());
		            }
		            else
		            {
		                Toast.makeText(this, "Image Capture faild please try again", Toast.LENGTH_LONG).show();
		                finish();
		            }
		        }
		        else if (requestCode == CAMERA_API_PIC_REQUEST)
		        {
		            // This request code expects a String "path" extra holding the image file; with
		            // no extras bundle nothing is added.
		            Bundle bundle = data.getExtras();
		            if (bundle != null) {
		                String bmpPath = (String) bundle.get("path");
		                myView.addBitmap(bmpPath);
		            }
		        }
		        else if (requestCode == PAINT_CANVAS_REQUEST) {
		            // Returning from a paint request only redraws the canvas.
		            myView.invalidate();
		        }
		    }
		}
    }

    /**
     * Chooses the source in a fixed order: an in-memory image, then a URL download when both resId
     * is 0 and imagePath is null, then the resource when resId is above 0, otherwise imagePath.
     * For example, resId 0 with imagePath set goes to addBitmap(imagePath); resId 0 with imagePath
     * and url both null adds nothing.
     */
    public void onSelectTexturePattern(TexturesGridItem item)
    {
        Log.d("Test", "CanvasActivity.onSelectTexturePattern: item.image = " + item.image);
    	if (item.image != null)
    	{
            myView.addBitmap(item.image);
        }
    	else
    	if (item.resId == 0 && item.imagePath == null)
    	{
    	    if (item.url != null)
            {
                final String url = item.url;

                // The file name is fixed, so each download replaces the last. The network work
                // runs on a new thread, and only a successful import posts message 0; a failed one
                // sends nothing.
                m_tempImagePath = myApp.getApplicationFolderDir(this) + "/texture_download.png";
                myApp.makeDirs(m_tempImagePath);
                new Thread(new Runnable() {
                    public void run() {
                        if (myApp.importFileFromURL(CanvasActivity.this, url, m_tempImagePath)) {
                            m_handler.sendEmptyMessage(0);
                        }
                    }
                }).start();
            }
        }
        else
        if (item.resId > 0)
    	    myView.addBitmap(item.resId);
        else
    	    myView.addBitmap(item.imagePath);
    }

    /**
     * The handler is created along with the activity on the main thread, so handleMessage runs
     * there and can touch myView; it decodes the file the worker has just written.
     */
    private Handler m_handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                Bitmap bmp = Utils.readBitmap(m_tempImagePath);
                myView.addBitmap(bmp);
            }
        }
    };
    
    private String getPath(Uri uri) 
    {
        // Requests only the DATA column and reads it from the first row.
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        
        if(cursor!=null)
        {
            int column_index = cursor
            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        }
        else return null;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        super.onCreateOptionsMenu(menu);
        
		// The menu is cleared before inflating so a repeated call does not add the items twice.
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.canvas_menu, menu);
 
		return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
		// Help and tips count as handled; any other item id is passed to the superclass and its
		// result returned.
		boolean succeeded = true;

		switch (item.getItemId())
		{
		case R.id.help:
			Intent intent = new Intent(CanvasActivity.this, ShowHelp.class);
			startActivity(intent);
			break;

        case R.id.tips:
        	showTipsDlg();
            break;

		default:
			succeeded = super.onOptionsItemSelected(item);
		}

		return succeeded;
	}

    /**
     * Shows the selected item's tile flag, or the unselected image when no item is selected.
     */
    private void initTileBtn()
    {
        if ( myView.mSelItem != null )
        {
            boolean tile = myView.mSelItem.m_tile;
            setTileButton( tile );
        }
        else
            setTileButton(false);
    }

    private void setTileButton( boolean selected )
    {
        if( selected )
            m_tileBtn.setBackgroundResource(R.drawable.canvas_tile_selected);
        else
            m_tileBtn.setBackgroundResource(R.drawable.canvas_tile_enabled);
    }

    /**
     * Same pattern as setTileButton, for the blur button images.
     */
    private void setBlurButton( boolean selected )
    {
        if( selected )
            m_blurBtn.setBackgroundResource(R.drawable.blur_selected);
        else
            m_blurBtn.setBackgroundResource(R.drawable.blur_enabled);
    }

    public void initBlurBtn()
    {
        if ( myView.mSelItem != null )
        {
            boolean blur = myView.mSelItem.m_isBlur;
            setBlurButton( blur );
        }
        else
            setBlurButton(false);
    }

    public void showTipsDlg() 
    {
        // Builds a new TipsDlg on each call; the reference is kept so onPause can dismiss it.
        _tipsDlg = new TipsDlg(this, CanvasActivity.class, this);
        _tipsDlg.show();
    }

    private void rotateImage()
    {
    	// Rotates and redraws only with a selected item; otherwise a "no image selected" toast is
    	// shown.
    	if( myView.mSelItem != null )
    	{
    		myView.rotateImage();
    		myView.invalidate();
    	}
    	else
    	{
    		showError(R.string.NoImageSelected);
    	}
    }
    
    /**
     * Public hook that sets whether the stretch button is enabled; nothing in this class calls it.
     */
    public void EnableFitButton( boolean b )
    {
    	m_stretchBtn.setEnabled(b);
    }
    
    public void FitWallToCanvas()
    {
    	myView.Reset();
    }
    
    public void ChooseColor()
    {
    	// A stored -1 means no canvas colour has been chosen yet, so the dialog starts from the
    	// canvas colour. Opaque white, 0xFFFFFFFF, is also -1 as an int, so after picking white
    	// the next dialog again starts from the canvas colour.
    	int color = 0;
		if(myApp.lastCanvasColor == -1)
		color = myView.getCanvasColor();
		else
		color = myApp.lastCanvasColor;
		
		AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, color, new AmbilWarnaDialog.OnAmbilWarnaListener() {
                		@Override
                		public void onOk(AmbilWarnaDialog dialog, int color) {
                			// OK fills the canvas with the chosen colour and saves it app-wide for
                			// the next dialog; cancel changes nothing.
                			myView.createColorBitmap(color);
                			myApp.lastCanvasColor = color;
                		}
                
                		@Override
                		public void onCancel(AmbilWarnaDialog dialog) {
                        
                		}
		});
		
		dialog.show();
    }

	public void onClick(View v) 
 	{
		// Pressing any other button ends draw mode and eraser mode, so at most one of them is
		// active, and only right after its own button is pressed.
		if ( v.getId() != R.id.paint_button )
		{
			m_drawMode = false;
			m_drawBtn.setBackgroundResource(R.drawable.canvas_graffiti_enabled);
		}
		
		if ( v.getId() != R.id.eraser_button )
		{
			m_eraser = false;
			myView.setEraseGrafiti(false);
        	m_eraserBtn.setBackgroundResource(R.drawable.canvas_eraser_enabled);
		}
		
		switch( v.getId() )
 		{
	 		case R.id.camera_btn:
                // Camera and storage permissions are checked one at a time; if either is missing,
                // a prompt is shown and the click ends without launching the camera, so the camera
                // opens only when both are already granted.
                if (!myApp.isPermissionGranted(this, Manifest.permission.CAMERA))
                {
                    ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, CAMERA_API_PIC_REQUEST);
                    return;
                }
                if (!myApp.isPermissionGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                    ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, CAMERA_API_PIC_REQUEST);
                    return;
                }

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                Uri pathForSaveTheImage = setImageUri();
                // The path is saved as a preference before the camera starts, so onActivityResult
                // can still find the file if this activity instance is recreated in the meantime.
                MyApplication.setPreference(this, this.getImagePath(), "savedImagePath");
                Log.d("decodeFileBug", "file location before start new activity : "+getImagePath());
                intent.putExtra(MediaStore.EXTRA_OUTPUT, pathForSaveTheImage);
                startActivityForResult(intent, CAMERA_PIC_REQUEST);
		     	break;
	 		case R.id.canvas_gallery_button:
	 			BrowseGallery();
		     	break;
            case R.id.textureGalleryBtn:
                showTextureCategories();
                break;
	 		case R.id.paint_button:
	 			// Turning draw mode on also opens ColorPickerDialog with the current paint colour;
	 			// the chosen colour returns through colorChanged.
	 			m_drawMode = !m_drawMode;
			if (m_drawMode)
	 			m_drawBtn.setBackgroundResource(R.drawable.canvas_graffiti_selected);
	 		else
	 			m_drawBtn.setBackgroundResource(R.drawable.canvas_graffiti_enabled);

			if ( m_drawMode )
			{
				int color = myView.getPaintColor();
				ColorPickerDialog dlg = new ColorPickerDialog(this, this, color);		        
		        dlg.show();
			}
		 	break;
	
	 		case R.id.pick_color_btn:
	 			ChooseColor();
		 	break;
		 	
	 		case R.id.eraser_button:
	 			m_eraser = !m_eraser;
	 			if ( m_eraser )
	 				m_eraserBtn.setBackgroundResource(R.drawable.canvas_eraser_selected);
	 			else
	 				m_eraserBtn.setBackgroundResource(R.drawable.canvas_eraser_enabled);

	 			// The view's erase flag is updated on both toggles, on and off, to match the
	 			// button.
	 			myView.setEraseGrafiti(m_eraser);
		 	break;
		 	 		 	
	 		case R.id.canvas_clear_all_btn:
	 			ClearWall();
	 		break;	 		
	 		case R.id.clear_graffity_btn:
	 			myView.clearGraffiti();		
		 	break;	
		 	
	 		case R.id.undo_btn_canvas:
	 			myView.undo();
		 	break;	 
	 		case R.id.redo_btn_canvas:
	 			myView.redo();
		 	break;	
	
	 		case R.id.deleteImageBtn:
	 			if( myView.mSelItem != null )
	 			{
	 				myView.deleteSelectedImage();
	 				myView.invalidate();
	 			}
	 			else
	 				showError(R.string.NoImageSelected);
		 	break;
	 		case R.id.rotateImageBtn:
	 			rotateImage();
		 	break;
            case R.id.done_button:
	 			DoneWallTexture();
                // finish() inside DoneWallTexture does not end this method, so the room is
                // unselected after the activity has already been told to finish.
                myApp.getHouse().unselecSelectedRoom();
		 	break;
			case R.id.stretch_btn:
				if( myView.mSelItem != null )
					myView.Stretch();
				else
					showError(R.string.NoImageSelected);
			break;                
			 case R.id.tile_btn:
				 if ( myView.mSelItem != null )
				 {
					 // The undo snapshot is taken before the tile flag flips, so undo returns the
					 // item to how it was before the flip.
					 myView.putUndo();

					 boolean tile = myView.mSelItem.m_tile;
					 tile = !tile;
					 myView.mSelItem.setTile( tile );

					 myView.invalidate();
				 }
				 else
					showError(R.string.NoImageSelected);

				 // Refreshes the button in both branches, so it shows the item's new state or the
				 // unselected image.
				 initTileBtn();
			 break;
            case R.id.blur_btn:
                if ( myView.mSelItem != null )
                {
                    boolean blur = myView.mSelItem.m_isBlur;
                    blur = !blur;
                    myView.mSelItem.setBlur( blur );

                    myView.invalidate();
                }
                else
                    showError(R.string.NoImageSelected);

                initBlurBtn();
                break;
			 case R.id.arrangeImagesBtn:
				 if( myView.mSelItem != null )
				 {
					 // Calls downSelectedItem on the selected item; with no selection a toast is
					 // shown instead.
					 myView.downSelectedItem();					 
				 }
				 else
					 showError(R.string.NoImageSelected);
			 break;
			 
			case R.id.cancel_button:
				// Cancel goes through onBackPressed, so it shows the same loading dialog and
				// clears the canvas just as the back key does.
				onBackPressed();
				break;
		}		 	
 	}

    ///////////////////////////////////////////


    TextureCategoriesAdapter textureCategoryAdapter = new TextureCategoriesAdapter(this);
    /**
     * Alias for this activity used inside the anonymous dialog listener; it is the same object as
     * CanvasActivity.this.
     */
    final CanvasActivity me = this;
    private void showTextureCategories()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_category_of_texture);
        // -1 leaves no row checked; a tap closes the dialog and opens TexturesGrid for that
        // category index.
        builder.setSingleChoiceItems(textureCategoryAdapter, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                new TexturesGrid(me, which);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }


    @Override
    public void colorChanged(int color) 
   	{
   		// Receives the colour chosen in ColorPickerDialog and passes it to the canvas as the paint
   		// colour.
   		myView.changeColor(color);		
   	}

    @Override
    protected void onPause() {

        // The shared progress dialog and the tips dialog are both closed when paused; the tips
        // reference is then cleared so showTipsDlg builds a new one.
        MyApplication.dismissProgressDialog();

        if (_tipsDlg != null && _tipsDlg.isShowing()) {
            _tipsDlg.dismiss();
            _tipsDlg = null;
        }
        myView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Tips show on resume only when the preference is true, and it defaults to false. After
        // the view resumes, any selected item is stretched again.
        if (showTips()) {
            showTipsDlg();
        }
        myView.onResume();
        if( myView.mSelItem != null )
			myView.Stretch();
        super.onResume();
    }

    private void showError(int resId)
 {
 	Toast.makeText(this, this.getString(resId) , Toast.LENGTH_LONG ).show();
 }
 
	////////////////////////////////////////
    public void enableUndoBtn( boolean enable )
    {
    	m_undoBtn.setEnabled(enable);
    }
    
    public void enableRedoBtn( boolean enable )
    {
    	m_redoBtn.setEnabled(enable);
    }
	////////////////////////////////////////
   	public boolean showTips()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	// Missing preference counts as false, so tips stay hidden until showTips(true) has been
    	// stored.
    	return prefs.getBoolean("ShowCanvasActivityTips", false);
    }

    public void showTips( boolean show )
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putBoolean("ShowCanvasActivityTips", show);
        // commit writes synchronously, so a later showTips() call on this thread sees the new
        // value.
        prefEditor.commit();
    }

    /////////////////////////////////////////
	@Override
	public void onBackPressed() {

        MyApplication.dismissProgressDialog();
		// The earlier dialog is dismissed before a new one is stored in the shared field; the
		// canvas content is cleared before the superclass finishes the activity.
		MyApplication.m_progressDlg = ProgressDialog.show(this, "", "Loading...");

        myView.clearCanvasContent();
		super.onBackPressed();
	}

    /////////////////////////////////////////
    public void updateToolBar()
    {
        // Does the same work as initBlurBtn and initTileBtn together, so both buttons match the
        // current selection in a single call.
        if (myView.mSelItem != null) {
            boolean blur = myView.mSelItem.m_isBlur;
            setBlurButton(blur);
        } else {
            setBlurButton(false);
        }

        if (myView.mSelItem != null) {
            boolean tile = myView.mSelItem.m_tile;
            setTileButton(tile);
        } else {
            setTileButton(false);
        }
    }

}

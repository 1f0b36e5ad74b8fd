/*
 * Drives the wall designer under Robolectric. openWallDesigner selects one side of a wall of a
 * placed room in the 3D designer, touches the paint bubble and builds CanvasActivity from the
 * intent this records; backToDesigner finishes that activity and resumes the 3D designer so the
 * wall side can be checked. Pictures come from a content provider registered under the media
 * store's authority, which maps numbered content URIs to file paths and turns the camera's scan
 * call into a new item; takePhoto writes a PNG to that item's file before delivering the result.
 * Each canvas action is a click, an idle of the main looper and a draw on an 800 x 400 bitmap. The
 * later tests check undo limits, the camera permission, the choice of side, project saving and
 * graffiti serialisation.
 */
package com.prisalor.myroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.prisalor.myroom.Viewer3D.GLExteriorActivity;
import com.prisalor.myroom.Viewer3D.House;
import com.prisalor.myroom.Viewer3D.MyApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The wall designer (J38 - J43): opened from a wall's paint bubble, it puts colours, pictures and
 * graffiti on one side of the wall and gives the result back to the 3D view as that side's texture.
 */
public class WallDesignerJobsTest extends AppTestBase {
	/**
	 * Kept between calls so that a second openWallDesigner reuses the same 3D designer and house,
	 * and backToDesigner can drive both lifecycles.
	 */
	private ActivityController<GLExteriorActivity> designerController;
	private ActivityController<CanvasActivity> canvasController;

	/**
	 * The device's media store as far as the designer uses it: media items standing for files, the
	 * file path of an item (the gallery's answer), and the scan that turns the file handed to the
	 * camera into an item, whose file the camera then writes.
	 */
	public static class MediaStoreStandIn extends ContentProvider {
		/**
		 * Static so that the provider instance Robolectric creates and the test's own helpers
		 * share one list; an item's URI ends in its 1-based position in this list.
		 */
		static final List<String> files = new ArrayList<String>();

		static Uri add(String path) {
			files.add(path);
			// The id is the list size after adding, so the first file becomes .../media/1, the
			// second .../media/2.
			return Uri.parse("content://media/external/images/media/" + files.size());
		}

		static String file(Uri uri) {
			// Inverts add: id 3 maps to files.get(2); a last segment that is not a number throws
			// NumberFormatException.
			return files.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
		}

		@Override
		public boolean onCreate() {
			// Runs when the provider is set up before each test, so items from an earlier test are
			// gone.
			files.clear();
			return true;
		}

		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			// The method name is ignored: any call registers the given path as a new item and
			// hands its URI back under EXTRA_STREAM.
			out.putParcelable(Intent.EXTRA_STREAM, add(path));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// One row with only the DATA column, holding the item's file path, whatever
			// projection, selection or order is asked for.
			MatrixCursor row = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			row.addRow(new Object[] { file(uri) });
			return row;
		}

		@Override
		public String getType(Uri uri) {
			// Every item reports PNG, which is what writePicture writes.
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Insert, delete and update store nothing and report nothing changed.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The device's media store and camera folder. */
	@Before
	public void mediaStore() {
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		// Makes the camera folder exist on the emulated external storage.
		new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM).mkdirs();
	}

	/**
	 * A touch on the given side of one of the room's walls in the 3D designer (started with the
	 * room gallery's first room the first time), then on the paint bubble, and the wall designer
	 * that this starts brought up and drawn.
	 */
	private CanvasActivity openWallDesigner(int iWall, int iPlane) {
		House house = myApp.getHouse();
		// Only the first call builds the 3D designer and places a room; later calls reuse both,
		// which lets a test reopen the designer on the same house after backToDesigner.
		if (designerController == null) {
			designerController = Robolectric.buildActivity(GLExteriorActivity.class).setup();
			ShadowLooper.idleMainLooper();
			// GLView.addRoom on a touch at the origin (GL frame never drawn).
			house.addWholeRoom(designerController.get(), 0, new PointF(0, 0));
		}
		GLExteriorActivity designer = designerController.get();
		// GLView.onDown's setWallIntersection on a touch on that wall side (GL frame never drawn).
		house.setIntersectedWallID(iWall, 0, iPlane);
		house.setSelectedAndColorSingleWall(0, iWall, "from wall");
		// The plane index read back here is the iPlane given above, so the designer opens on that
		// side of the wall.
		designer.bubbleView.setSelectedWallID(house.getSelectedWallID(), house.getSelectedRoomID(), myApp.getSelectedPlaneIndex());
		// Opening the wall bubbles shows paintView, so it can take the touch below.
		designer.bubbleView.openBubbles(GLExteriorActivity.BubbleView.WALL_BUBBLE, new PointF(100, 100));

		touch(designer.paintView, MotionEvent.ACTION_DOWN, 0, 0);
		touch(designer.paintView, MotionEvent.ACTION_UP, 0, 0);
		// Robolectric does not start the activity; it only records the intent, which is taken
		// here.
		Intent next = shadowOf(designer).getNextStartedActivity();
		// Paused and stopped as it would be behind the new activity, so that backToDesigner can
		// restart it.
		designerController.pause().stop();
		canvasController = Robolectric.buildActivity(CanvasActivity.class, next).setup();
		CanvasActivity c = canvasController.get();
		draw(c);
		return c;
	}

	/** The wall designer finished and gone, the 3D designer back on screen. */
	private void backToDesigner() {
		// Done and Cancel must have called finish; the controller then runs the rest of the
		// lifecycle by hand.
		assertTrue(canvasController.get().isFinishing());
		canvasController.pause().stop().destroy();
		// The 3D designer comes back through restart, start and resume, so later assertions read
		// the wall as it sees it on return.
		designerController.restart().start().resume();
		ShadowLooper.idleMainLooper();
	}

	private WallLocation wall(int iWall) {
		return myApp.getHouse().getRooms().get(0).getWalls().get(iWall);
	}

	private static void touch(View v, int action, float x, float y) {
		// Down time and event time are both now, and the event is recycled once dispatched.
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** The screen drawing the canvas view (800 x 400), as it does after each invalidate. */
	private static void draw(CanvasActivity c) {
		c.myView.draw(new Canvas(Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888)));
	}

	private static void click(CanvasActivity c, int id) {
		// Idling runs posted work such as toasts and dialogs, and the draw lets the next step see
		// the canvas after its redraw.
		c.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
		draw(c);
	}

	/** The colour dialog: a touch on its hue bar at the given height, its top right corner (full colour), OK. */
	private void pickColour(CanvasActivity c, float hueHeight) {
		click(c, R.id.pick_color_btn);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		View hue = dlg.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewHue);
		View satVal = dlg.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
		// The picker maps height to hue from 360 at the top to 0 at the bottom, so 2/3 of the
		// height gives 360 - 240 = 120, the green the colour test asserts.
		touch(hue, MotionEvent.ACTION_DOWN, 1, hue.getMeasuredHeight() * hueHeight);
		// The far right of the top edge of the saturation/value square is full saturation and full
		// value, so the colour is the pure hue.
		touch(satVal, MotionEvent.ACTION_DOWN, satVal.getMeasuredWidth(), 0);
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		draw(c);
	}

	private void takePhoto(CanvasActivity c, int width, int height) throws Exception {
		takePhoto(c, width, height, new Intent());
	}

	/** The camera button, and the camera writing a width x height picture where it was asked to, then answering. */
	private void takePhoto(CanvasActivity c, int width, int height, Intent answer) throws Exception {
		click(c, R.id.camera_btn);
		IntentForResult capture = shadowOf(c).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The picture is complete before the result arrives, as it is when a camera answers.
		writePicture(new FileOutputStream(MediaStoreStandIn.file(output)), width, height);
		// answer is the data intent the camera returns; an empty one carries no thumbnail, so the
		// picture has to come from the output file.
		shadowOf(c).receiveResult(capture.intent, Activity.RESULT_OK, answer);
		draw(c);
	}

	private static void writePicture(OutputStream out, int width, int height) throws Exception {
		Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// The colour is never checked, only the picture's size.
		picture.eraseColor(Color.CYAN);
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	@Test
	public void paintBubbleOpensTheWallDesignerOnThatWallSide() { // J38
		CanvasActivity c = openWallDesigner(1, 0);
		assertSame(wall(1), c.myView.m_wall);
		assertSame(wall(1).getPlanes()[0], c.myView.mPlane);
		// A delta of 0: the wall's width is expected unchanged.
		assertEquals(wall(1).getWidth(), c.myView.m_widthWall, 0);
		assertTrue(c.myView.mCanvasItems.isEmpty());
	}

	@Test
	public void pickedColourCoversTheWall() { // J39
		CanvasActivity c = openWallDesigner(1, 0);
		pickColour(c, 2 / 3f);
		assertEquals(Color.GREEN, myApp.lastCanvasColor);
		// The colour becomes a single layer sized to the drawing area, m_widthDraw by
		// m_heightDraw.
		assertEquals(1, c.myView.mCanvasItems.size());
		CanvasItem layer = c.myView.mCanvasItems.get(0);
		assertEquals(c.myView.m_widthDraw, layer.mWidth, 0);
		assertEquals(c.myView.m_heightDraw, layer.mHeight, 0);
	}

	@Test
	public void galleryPictureIsPlacedOnTheWall() throws Exception { // J40
		CanvasActivity c = openWallDesigner(1, 0);
		click(c, R.id.canvas_gallery_button);
		IntentForResult pick = shadowOf(c).getNextStartedActivityForResult();
		// The started intent wraps the ACTION_PICK intent in EXTRA_INTENT, as a chooser does, so
		// the action is read from the inner intent.
		Intent inner = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_PICK, inner.getAction());
		// The gallery's answer: a media item whose file is a 100 x 100 picture.
		File file = new File(Environment.getExternalStorageDirectory(), "Pictures/holiday.png");
		file.getParentFile().mkdirs();
		writePicture(new FileOutputStream(file), 100, 100);
		Uri picked = MediaStoreStandIn.add(file.getPath());
		shadowOf(c).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		draw(c);
		CanvasItem item = c.myView.mCanvasItems.get(0);
		assertEquals(file.getPath(), item.bmpPath());
		// The 100 x 100 picture comes out 200 x 200, the full height of the 800 x 200 drawing
		// area, and left at (800 - 200) / 2 = 300, centred.
		assertEquals(200, item.mWidth, 0.5);
		assertEquals(300, item.mLeft, 0.5);
	}

	@Test
	public void cameraPictureIsPlacedOnTheWall() throws Exception { // J40
		CanvasActivity c = openWallDesigner(1, 0);
		takePhoto(c, 100, 50);
		CanvasItem item = c.myView.mCanvasItems.get(0);
		assertEquals(TextureContent.BmpType.CAMERA_PICTURE, item.bmpType());
		// Fitted to the same 200 height with its ratio kept, a 100 x 50 photo becomes 400 x 200.
		assertEquals(400, item.mWidth, 0.5);
		assertEquals(200, item.mHeight, 0.5);
	}

	@Test
	public void catalogueTextureIsPlacedOnTheWall() throws Exception { // J40
		CanvasActivity c = openWallDesigner(1, 0);
		click(c, R.id.textureGalleryBtn);
		ListView categories = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// Category 1; performItemClick needs a view, which is taken from the list's adapter.
		categories.performItemClick(categories.getAdapter().getView(1, null, categories), 1, 1);
		ShadowLooper.idleMainLooper();
		// The bundled textures are gathered on a worker thread behind a progress dialog.
		idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.textures_gridview) != null);
		Dialog grid = ShadowDialog.getLatestDialog();
		assertTrue(grid.isShowing());
		GridView textures = grid.findViewById(R.id.textures_gridview);
		// Position 0 is that category's first bundled texture, sample_wallpaper_1.
		textures.performItemClick(null, 0, 0);
		ShadowLooper.idleMainLooper();
		draw(c);
		CanvasItem item = c.myView.mCanvasItems.get(0);
		assertEquals(R.drawable.sample_wallpaper_1, item.resId());
		assertNotNull(item.mBitmap);
		assertTrue(item.mWidth > 0);
	}

	@Test
	public void canvasItemsAreEditedWithTheToolBar() throws Exception { // J41
		CanvasActivity c = openWallDesigner(1, 0);
		click(c, R.id.rotateImageBtn);
		// With no item selected, rotate only raises the NoImageSelected toast.
		assertEquals(c.getString(R.string.NoImageSelected), ShadowToast.getTextOfLatestToast());
		takePhoto(c, 100, 50);
		takePhoto(c, 100, 100);
		CanvasItem first = c.myView.mCanvasItems.get(0);
		// The photo added last is the selected item.
		CanvasItem square = c.myView.mSelItem;

		// a drag of the square picture (drawn at 300,0 + the 100 px top margin) 40 px right
		touch(c.myView, MotionEvent.ACTION_DOWN, 400, 200);
		touch(c.myView, MotionEvent.ACTION_MOVE, 440, 200);
		touch(c.myView, MotionEvent.ACTION_UP, 440, 200);
		// 300 + 40 = 340: the drag moves the square by the 40 px the finger went.
		assertEquals(340, square.mLeft, 0.5);

		// Stretch toggles, so the second click must put back the left and width it had before, 340
		// and 200.
		click(c, R.id.stretch_btn);
		assertTrue(square.isStretched());
		click(c, R.id.stretch_btn);
		assertEquals(340, square.mLeft, 0.5);
		assertEquals(200, square.mWidth, 0.5);
		// Tile and blur are flags on the selected item, each turned on by one click.
		click(c, R.id.tile_btn);
		click(c, R.id.blur_btn);
		assertTrue(square.m_tile && square.m_isBlur);
		// Arrange moves the selected item to index 0 of the list.
		click(c, R.id.arrangeImagesBtn);
		assertSame(square, c.myView.mCanvasItems.get(0));
		// Delete takes out only the selected square, leaving the first photo.
		click(c, R.id.deleteImageBtn);
		assertEquals(Arrays.asList(first), c.myView.mCanvasItems);

		// The same point now falls on the first photo: 400 x 200 at left 200, it covers x 200 to
		// 600 and, below the 100 px margin, y 100 to 300.
		touch(c.myView, MotionEvent.ACTION_DOWN, 400, 200);
		touch(c.myView, MotionEvent.ACTION_UP, 400, 200);
		click(c, R.id.rotateImageBtn);
		CanvasItem turned = c.myView.mSelItem;
		// Rotating turns the 100 x 50 bitmap into 50 x 100, and fitted to the 200 height it is 100
		// wide.
		assertEquals(50, turned.mBitmap.getWidth());
		assertEquals(100, turned.mWidth, 0.5);
		click(c, R.id.undo_btn_canvas);
		// Undoing the rotation must bring back a bitmap that has not been recycled.
		assertFalse(c.myView.mCanvasItems.get(0).mBitmap.isRecycled());
		click(c, R.id.canvas_clear_all_btn);
		assertTrue(c.myView.mCanvasItems.isEmpty());
	}

	@Test
	public void undoAndRedoButtonsStepThroughCanvasEdits() throws Exception { // J41, J42
		CanvasActivity c = openWallDesigner(1, 0);
		takePhoto(c, 100, 100);
		click(c, R.id.deleteImageBtn);
		assertTrue(c.myView.mCanvasItems.isEmpty());
		click(c, R.id.undo_btn_canvas);
		assertEquals(1, c.myView.mCanvasItems.size());
		// After an undo, redo is enabled; after that redo, undo is enabled again.
		assertTrue(c.m_redoBtn.isEnabled());
		click(c, R.id.redo_btn_canvas);
		assertTrue(c.myView.mCanvasItems.isEmpty());
		assertTrue(c.m_undoBtn.isEnabled());
	}

	@Test
	public void graffitiIsPaintedErasedAndCleared() { // J42
		CanvasActivity c = openWallDesigner(1, 0);
		click(c, R.id.paint_button);
		// Paint mode stays on until the eraser is chosen.
		assertTrue(c.m_drawMode);
		// the picker's swatches, 4 a row: the third row ends with blue
		ViewGroup swatches = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		((ViewGroup) swatches.getChildAt(2)).getChildAt(3).performClick();
		stroke(c);
		// mFingerPainter is private, so it is read by reflection.
		FingerPainter painter = ReflectionHelpers.getField(c.myView, "mFingerPainter");
		ShadowCanvas graffiti = shadowOf(painter.mCanvas);
		// The paint of the last path drawn on the graffiti canvas; blue with no Xfermode is an
		// ordinary painting stroke.
		Paint paint = graffiti.getDrawnPathPaint(graffiti.getPathPaintHistoryCount() - 1);
		assertEquals(Color.BLUE, paint.getColor());
		assertNull(paint.getXfermode());

		click(c, R.id.eraser_button);
		assertFalse(c.m_drawMode);
		stroke(c);
		paint = graffiti.getDrawnPathPaint(graffiti.getPathPaintHistoryCount() - 1);
		// A set Xfermode is what marks the eraser's strokes apart from painting ones.
		assertNotNull(paint.getXfermode());

		painter.mBitmap.setPixel(150, 120, Color.BLUE); // a painted pixel (paths are not rasterised on this host)
		// Clear graffiti also leaves eraser mode and wipes the bitmap to transparent.
		click(c, R.id.clear_graffity_btn);
		assertFalse(c.m_eraser);
		assertEquals(Color.TRANSPARENT, painter.mBitmap.getPixel(150, 120));
	}

	/** A finger stroke across the canvas view, the screen drawing it as it goes. */
	private static void stroke(CanvasActivity c) {
		touch(c.myView, MotionEvent.ACTION_DOWN, 100, 200);
		touch(c.myView, MotionEvent.ACTION_MOVE, 300, 250);
		// Drawn after the move and again after the up, so the stroke is drawn while it is made.
		draw(c);
		touch(c.myView, MotionEvent.ACTION_UP, 300, 250);
		draw(c);
	}

	@Test
	public void doneGivesTheDesignToTheWallSide() throws Exception { // J43
		CanvasActivity c = openWallDesigner(1, 0);
		takePhoto(c, 100, 100);
		click(c, R.id.done_button);
		backToDesigner();
		Plane side = wall(1).getPlanes()[0];
		TextureContent texture = side.getTextureContent();
		// Done writes the design to a file and gives the side an SDCARD texture pointing at that
		// file.
		assertEquals(TextureContent.BmpType.SDCARD, texture.getBmpType());
		assertTrue(new File(texture.getBmpPath()).exists());
		// the canvas (800 x 200) scaled down to powers of two
		Bitmap shown = side.getTextureBitmap(designerController.get());
		// The largest powers of two not above 800 and 200 are 512 and 128.
		assertEquals(512, shown.getWidth());
		assertEquals(128, shown.getHeight());
		// The canvas items stay on the side, so reopening the designer shows them for editing.
		assertEquals(1, side.getCanvasContent().getCanvasItems().size());
	}

	@Test
	public void cancelLeavesTheWallAsItWas() throws Exception { // J43
		CanvasActivity c = openWallDesigner(1, 0);
		takePhoto(c, 100, 100);
		click(c, R.id.cancel_button);
		backToDesigner();
		Plane side = wall(1).getPlanes()[0];
		// Cancel writes nothing: the side has no texture path and no canvas content.
		assertNull(side.getTextureContent().getBmpPath());
		assertNull(side.getCanvasContent());
	}

	// The rules these jobs rest on.

	@Test
	public void undoKeepsTheLatestTwentyStepsInOrder() {
		// Twenty-five steps go in; Get returns them newest first and only the last twenty, steps
		// 24 down to 5, then the buffer is empty and Get gives null.
		UndoBuffer buffer = new UndoBuffer();
		Undo[] steps = new Undo[25];
		for (int i = 0; i < steps.length; i++) {
			steps[i] = new Undo(null);
			buffer.Put(steps[i]);
		}
		for (int i = steps.length - 1; i >= 5; i--)
			assertSame(steps[i], buffer.Get());
		assertTrue(buffer.isEmpty());
		assertNull(buffer.Get());
	}

	@Test
	public void cameraWaitsForItsPermissions() {
		CanvasActivity c = openWallDesigner(1, 0);
		// With CAMERA denied, the click asks for the permission instead of opening the camera.
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		click(c, R.id.camera_btn);
		assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(shadowOf(c).getLastRequestedPermission().requestedPermissions));
		// the permission request, not the camera, is what the click started last
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(c).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void aNewEditAfterUndoDropsTheRedoSteps() throws Exception {
		CanvasActivity c = openWallDesigner(1, 0);
		takePhoto(c, 100, 100);
		click(c, R.id.deleteImageBtn);
		click(c, R.id.undo_btn_canvas);
		// Tile after an undo is a new edit, which drops the redo steps and disables redo.
		click(c, R.id.tile_btn);
		assertFalse(c.m_redoBtn.isEnabled());
	}

	@Test
	public void anItemBroughtBackByUndoStretchesAndShrinksBack() throws Exception {
		CanvasActivity c = openWallDesigner(1, 0);
		takePhoto(c, 100, 100);
		click(c, R.id.deleteImageBtn);
		click(c, R.id.undo_btn_canvas);
		CanvasItem item = c.myView.mSelItem;
		// Stretched and shrunk again, the item restored by undo must come back to its 200 width.
		click(c, R.id.stretch_btn);
		click(c, R.id.stretch_btn);
		assertEquals(200, item.mWidth, 0.5);
	}

	@Test
	public void theDesignGoesOnTheTouchedSideOnlyAndComesBackThere() throws Exception {
		CanvasActivity c = openWallDesigner(1, 1);
		// Side 1 gets the design and side 0 keeps no texture path.
		assertSame(wall(1).getPlanes()[1], c.myView.mPlane);
		takePhoto(c, 100, 100);
		click(c, R.id.done_button);
		backToDesigner();
		assertTrue(wall(1).getPlanes()[1].getTextureContent().getBmpPath().endsWith("TextureContent_1_0_1.jpg"));
		assertNull(wall(1).getPlanes()[0].getTextureContent().getBmpPath());

		c = openWallDesigner(1, 1);
		// Reopening side 1 shows its one item again, while side 0 opens empty.
		assertEquals(1, c.myView.mCanvasItems.size());
		click(c, R.id.cancel_button);
		backToDesigner();
		assertTrue(openWallDesigner(1, 0).myView.mCanvasItems.isEmpty());
	}

	@Test
	public void aSavedProjectNamesTheWallSideTextureAndLoadsItBack() throws Exception {
		CanvasActivity c = openWallDesigner(1, 1);
		takePhoto(c, 100, 100);
		click(c, R.id.done_button);
		backToDesigner();
		// Saving needs a project name; the side's texture is copied into the project's data folder
		// under the same file name.
		myApp.setProjectName("Kitchen");
		assertTrue(myApp.SaveXMLData(designerController.get(), R.id.saveBtn));
		File saved = new File(myApp.getProjctFolderDataPath(app), "TextureContent_1_0_1.jpg");
		assertTrue(saved.exists());

		// Loading the local model points the side at the saved copy, whose bitmap is again 512
		// wide.
		assertTrue(myApp.loadData(designerController.get(), MyApplication.LOCAL_MODEL));
		TextureContent loaded = wall(1).getPlanes()[1].getTextureContent();
		assertEquals(saved.getPath(), loaded.getBmpPath());
		assertEquals(512, loaded.getBitmap(app).getWidth());
	}

	@Test
	public void cameraPictureIsPlacedWhenTheAnswerHasExtrasButNoThumbnail() throws Exception {
		CanvasActivity c = openWallDesigner(1, 0);
		// An answer whose extras bundle is empty still has the picture placed from the output
		// file.
		takePhoto(c, 100, 50, new Intent().putExtras(new Bundle()));
		assertEquals(1, c.myView.mCanvasItems.size());
	}

	@Test
	public void undoAfterComingBackFromTheGalleryKeepsItsPicture() throws Exception {
		CanvasActivity c = openWallDesigner(1, 0);
		click(c, R.id.canvas_gallery_button);
		IntentForResult pick = shadowOf(c).getNextStartedActivityForResult();
		// Google's gallery answers with an item of its own provider, read as a stream.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		writePicture(png, 100, 100);
		Uri picked = Uri.parse("content://com.google.android.gallery3d.provider/picasa/item/1");
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png.toByteArray()));
		// the designer waits behind the gallery, gets its answer and comes back on screen
		canvasController.pause().stop();
		shadowOf(c).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		canvasController.restart().start().resume();
		draw(c);
		click(c, R.id.undo_btn_canvas);
		// After the undo, the first item still holds a bitmap and the 200 width of a 100 x 100
		// picture.
		CanvasItem item = c.myView.mCanvasItems.get(0);
		assertNotNull(item.mBitmap);
		assertEquals(200, item.mWidth, 0.5);
	}

	@Test
	public void graffitiSavedInTheCurrentArchiveLoadsBack() throws Exception {
		CanvasContent saved = new CanvasContent();
		// A 40 x 20 graffiti bitmap is the only content, enough to show it is written and read
		// back.
		saved.getFingerPainter().mBitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		saved.SaveData(app, out, 1, 0, myApp.getArcVersion());
		// The int after the content checks that LoadData reads exactly what SaveData wrote,
		// leaving the stream at the next value.
		out.writeInt(42); // what the archive holds next
		out.close();
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		CanvasContent loaded = new CanvasContent();
		// Loaded with the same numbers and archive version the save used.
		loaded.LoadData(app, in, 1, 0, myApp.getArcVersion());
		assertEquals(40, loaded.getFingerPainter().mBitmap.getWidth());
		assertEquals(42, in.readInt());
	}
}

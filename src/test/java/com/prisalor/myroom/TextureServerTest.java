/*
 * Checks the wall designer's texture grid in three cases: a stub server listing textures per
 * category, no server or no network, and a download whose reply has no length. Each grid test
 * first runs openWallDesigner, which builds the 3D designer, places a room, selects a wall and
 * touches the paint bubble, then builds the canvas activity from the intent that touch records.
 * chooseCategory then clicks a category and waits for the grid dialog. bundled counts the leading
 * items whose url is null, so the server's items start at that index.
 */
package com.prisalor.myroom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PointF;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.prisalor.myroom.Viewer3D.GLExteriorActivity;
import com.prisalor.myroom.Viewer3D.House;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The wall designer's texture catalogue (J40): bundled textures and those the server lists. */
public class TextureServerTest extends ServerTestBase {
	/**
	 * Positions in the category list that chooseCategory clicks; for WALLS the first test expects
	 * three server textures after the bundled ones.
	 */
	private static final int WALLS = 2;
	private static final int TILES = 3;

	@Before
	public void clearCatalogue() {
		// TextureGridData is a singleton, so without this a listing gathered by an earlier test
		// would carry over into the next.
		TextureGridData.getInstance().clear();
	}

	/** The wall designer on a wall of a new room, opened from the wall's paint bubble. */
	private CanvasActivity openWallDesigner() {
		GLExteriorActivity designer = startDesigner();
		House house = myApp.getHouse();
		// GLView.addRoom and the wall touch, as a drawn GL frame would have given them
		house.addWholeRoom(designer, 0, new PointF(0, 0));
		house.setSelectedAndColorSingleWall(0, 1, "from wall");
		designer.bubbleView.setSelectedWallID(house.getSelectedWallID(), house.getSelectedRoomID(), 0);
		MotionEvent down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0);
		designer.paintView.dispatchTouchEvent(down);
		// The bubble touch only records an intent, and building CanvasActivity from it is what
		// brings the designer up on the selected wall.
		return Robolectric.buildActivity(CanvasActivity.class, shadowOf(designer).getNextStartedActivity()).setup().get();
	}

	/** The texture button, then a category of the list it shows. */
	private Dialog chooseCategory(CanvasActivity canvas, int category) throws Exception {
		canvas.findViewById(R.id.textureGalleryBtn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(category);
		// The grid dialog appears only after work off the main thread, so the dialog that is
		// current now is kept and the looper is idled until a different dialog is the latest.
		Dialog before = ShadowDialog.getLatestDialog();
		idleUntil(() -> ShadowDialog.getLatestDialog() != before);
		return ShadowDialog.getLatestDialog();
	}

	private static GridView grid(Dialog texturesGrid) {
		return (GridView) texturesGrid.findViewById(R.id.textures_gridview);
	}

	private static int bundled(GridView grid) {
		int n = 0;
		// Stops at the first item with a url, so all bundled items must come before any server
		// item; with 5 bundled and 3 listed, getCount is 8 and this returns 5.
		while (n < grid.getCount() && ((TexturesGridItem) grid.getAdapter().getItem(n)).url == null)
			n++;
		return n;
	}

	@Test
	public void texturesOfACategoryAreListedFromTheServerAndDownloaded() throws Exception {
		CanvasActivity canvas = openWallDesigner();
		GridView grid = grid(chooseCategory(canvas, WALLS));
		int bundled = bundled(grid);
		assertEquals(bundled + 3, grid.getCount());
		// The first server item sits right after the bundled ones, at index bundled.
		TexturesGridItem brick = (TexturesGridItem) grid.getAdapter().getItem(bundled);
		assertEquals("Brick wall", brick.name);
		// A non-empty file at imagePath shows that the image was downloaded, not only listed.
		assertTrue(new File(brick.imagePath).length() > 0);
		grid.performItemClick(null, bundled, 0);
		// Lets the work the click posted run before the canvas items are counted.
		ShadowLooper.idleMainLooper();
		assertEquals(1, canvas.myView.mCanvasItems.size());
	}

	@Test
	public void withoutNetworkOrServerOnlyTheBundledTexturesShow() throws Exception {
		CanvasActivity canvas = openWallDesigner();
		// The network still looks up, so the failed listing stays quiet: only bundled items show
		// and no toast is raised.
		server.stop();
		GridView grid = grid(chooseCategory(canvas, WALLS));
		assertTrue(grid.getCount() > 0);
		assertEquals(bundled(grid), grid.getCount());
		assertNull(ShadowToast.getLatestToast());

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is the no-network case, which, unlike the stopped server, raises
		// the NetworkConnectionFailed toast.
		shadowOf(cm).setActiveNetworkInfo(null);
		grid = grid(chooseCategory(canvas, TILES));
		assertEquals(bundled(grid), grid.getCount());
		assertEquals(canvas.getString(R.string.NetworkConnectionFailed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTextureServedWithoutALengthIsDownloadedWhole() throws Exception {
		byte[] image = Files.readAllBytes(new File("stubs/server/textures/tex_tile_slate.png").toPath());
		// a server that streams its reply in chunks, naming no Content-Length
		HttpServer chunked = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		chunked.createContext("/", ex -> {
			// A response length of 0 makes HttpServer send a chunked body, so importFileFromURL
			// gets no Content-Length and has to read to the end of the stream.
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write(image);
			ex.close();
		});
		chunked.start();
		try {
			// Port 0 above let the system pick a free port, which is read back here to build the
			// URL.
			String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + chunked.getAddress().getPort() + "/t.png";
			File to = new File(myApp.getApplicationFolderDir(app), "t.png");
			assertTrue(myApp.importFileFromURL(app, url, to.getPath()));
			// Byte-for-byte equality shows that the whole body was written, not a prefix of it.
			assertArrayEquals(image, Files.readAllBytes(to.toPath()));
		} finally {
			chunked.stop(0);
		}
	}

	@Test
	public void textureGalleryShowsEachTextureOfTheChosenCategory() {
		TextureGalleryAdapter gallery = new TextureGalleryAdapter(app);
		gallery.setGallery(WALLS);
		// The walls gallery holds ten bundled sample textures.
		assertEquals(10, gallery.getCount());
		View first = gallery.getView(0, null, null);
		// Passing the first view as the recycled view checks that it is rebound to the second
		// texture rather than left showing the first.
		ImageView second = (ImageView) gallery.getView(1, first, null); // the gallery hands back a scrolled-off item
		assertEquals(R.drawable.sample_wall_2, shadowOf(second.getDrawable()).getCreatedFromResId());
		assertEquals(R.string.sample_wall_2, gallery.getDescId(1));
	}
}

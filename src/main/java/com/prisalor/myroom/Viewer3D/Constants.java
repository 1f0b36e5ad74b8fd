/*
 * Gathers app-wide values: server addresses, world and wall dimensions, camera limits, touch
 * tuning, auto-save settings, and the enums for editing, camera, design, build and movement modes.
 * Everything is static and most fields are final. SERVER_IMAGE_LIB, SERVER_OOBJECTS_LIB and
 * modelScreenShootFileName are not final, so any code can reassign them at run time.
 */
package com.prisalor.myroom.Viewer3D;

public class Constants {

    public static final String SERVER_URL = "http://www.apphost.example";
    public static final String SERVER_API_FOLDER = "BuildApp-API";
    public static final String SERVER_VIEWER_FOLDER = "BuildApp-Viewer";
    public static final String APP_URL = "http://apphost.example/5il/api.php";
    /**
     * Built from SERVER_URL, while the API, viewer and library paths below are built from
     * SERVER_BASE_URL, a different host.
     */
    public static final String UPLOAD_URL = SERVER_URL + "/bshared/upload.php";

    public static final String STORE_PREMIUM_VERSION_URL= "https://play.google.com/store/apps/details?id=com.prisalor.myroom.pro&hl=en";

    // Dimensions
    public static final float WALL_MINIMUM_LENGTH = 2f;
    public static final float SURFACE_LINES_HEIGHT = 0.1f;
    public static final float MIN_ZOOM_VAL = 0.25f;
    public static final int ROOM_SIZE_DEFAULT = 5;
    public static final float TOUCH_PRESENT_FOR_BUILD_RESIZE_WALL = 0.2f;


    public static final int MINIMUM_WALL_LENGTH = 2;
    public static final int MINIMUM_WALL_DISTANCE_FROM_ROOM_CENTER_LENGTH = 1;



    public static final int WORLD_SIZE = 100;

    public static final int RESULT_SERVER_OK = 200;
    public static final int MAX_CAMERA_EYE_RADIUS = 90;

    /**
     * Evaluates to 10.
     */
    public static final int CAMERA_EYE_LIMIT_DISTANCE_FACTOR = 2 * 5;

    public static final String SERVER_BASE_URL = "http://buildserver.example/";
    /**
     * Joins to SERVER_BASE_URL followed by "BuildApp-API/index.php"; SERVER_BASE_URL already ends
     * in a slash, so none is added here.
     */
    public static final String SERVER_API_URL = SERVER_BASE_URL + SERVER_API_FOLDER + "/index.php";
    public static final String SERVER_WEB_VIEWER_URL = SERVER_BASE_URL + SERVER_VIEWER_FOLDER;

    public static final String SHOW_LOAD_AUTO_SAVE = "SHOW_LOAD_AUTO_SAVE";
    public static final String SHOW_TUTORIAL = "SHOW_TUTORIAL";


    public static String SERVER_IMAGE_LIB = SERVER_BASE_URL + SERVER_API_FOLDER + "/img";
    public static String SERVER_OOBJECTS_LIB = SERVER_BASE_URL + SERVER_API_FOLDER + "/file";


    // Android Activity Status
    public static final int FINISH_LOADING_CODE = 1000;



    /**
     * Plane indices 0 to 4, one for each side of the room box except the floor.
     */
    public static final int iLeftPlane = 0;
    public static final int iRightPlane = 1;
    public static final int iFrontPlane = 2;
    public static final int iBackPlane = 3;
    public static final int iTopPlane = 4;


    // Auto Save
    public static final String AUTO_SAVE_FOLDER_NAME = "AutoSave";
    public static final long AUTO_SAVE_RATE = 2 * 60 * 1000L; // 2 minutes
    public static final int MAX_PROJECTS_TO_SAVE = 1;

    /**
     * 180.0f makes this float division, giving 0.5625 rather than the 0 that integer division
     * would give.
     */
    public static final float TOUCH_SCALE_FACTOR = 180.0f / 320;
    public static final float TOUCH_MAGNET_PERCISION = 100000;
    public static final double FAT_MAN_FINGER_RADIUS = 1.0;
    public static final long CAMERA_ANIMATION_DURATION = 1500;
    public static final long WALK_REFRESH_RATE = 50;
    public static final float MOVE_DIFF_MODERATOR = 35;
    public static final float DEFAULT_MOVE_SPEED = (float) (0.08);

    /**
     * The minimum is more negative than the maximum, so the allowed range runs from -89 up to -20.
     */
    public static final double CAMERA_MAX_ANGLE = -20;
    public static final double CAMERA_MIN_ANGLE = -89;


    /**
     * The float literal is widened to double, so the stored value is the float nearest 0.0002 and
     * not exactly 0.0002.
     */
    public static final double NEIGHBOUR_WALLS_DISTANCE_THRESHOLD = 0.0002f;
    /**
     * With FAT_MAN_FINGER_RADIUS at 1.0 this is 0.75, and VERTEX_PROXIMATION_RADIUS below is 1.5,
     * so vertex proximity reaches twice as far as wall proximity.
     */
    public static final double WALLS_PROXIMATION_RADIUS = FAT_MAN_FINGER_RADIUS * 0.75f;
    public static final double VERTEX_PROXIMATION_RADIUS = FAT_MAN_FINGER_RADIUS * 1.5f;
    public static final double ANGLE_RANGE_STICK = 10;

    // Bitmap Gen
    public static final int DARKER_COLOR_REDUCE_VAL = 3;

    public static String modelScreenShootFileName = "modelScreenShoot";

    public static enum EDIT_MODE {
        NONE,
        BUILD,
        DESIGN
    }


    /**
     * Each constant carries an integer id equal to its declaration order; fromValue maps an id
     * back and throws IllegalArgumentException for anything outside 0 to 2.
     */
    public static enum CameraMode {
        LOCKED_IN_90_ANGLE(0),
        ROTATE(1),
        WALKTHROUGH(2);

        private final int id;

        public static CameraMode fromValue(int value)
        {
            switch (value)
            {
                case 0:
                    return LOCKED_IN_90_ANGLE;
                case 1:
                    return ROTATE;
                case 2:
                    return WALKTHROUGH;
                default:
                    throw new IllegalArgumentException();
            }
        }

        private CameraMode(int value)
        {
            id = value;
        }

        public int getValue()
        {
            return id;
        }
    }

    public static enum DesignMode {
        NONE,
        ADD_OBJECT,
        SET_TEXTURE,
        DELETE_OBJECT
    }
    public static enum BUILD_MODE {
        MOVE_ROOM,
        MOVE_WALL_INSIDE_ROOM,
        PAINT_WALL,
        RESIZE_ROOM,
        ADD_ROOM,
        RESIZE_WALL,
        DELETE_WALL,
        ADD_DOOR,
        ADD_WINDOW,
        MOVE_HOLE,
        NONE
    }
    /**
     * Package-private, so only code in the Viewer3D package can use it.
     */
    enum MOVE  {
        NONE,
        FORWARD,
        BACKWARD,
        LEFT,
        RIGHT;
    }

}

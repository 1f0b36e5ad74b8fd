/*
 * Turns touch gestures into moves of a 3D room camera and animates that camera back to a start
 * pose. The GLExternalCamera built in the constructor is shared by every method. The current
 * CameraMode decides how drags rotate it and which angles animateCameraMovementToAngle aims for.
 * setMode cancels any running return animation before switching, and ValueAnimator callbacks write
 * camera fields directly while the GLView renders continuously. Only the mode goes into a Parcel.
 */
package com.prisalor.myroom.Viewer3D;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.prisalor.myroom.util.Utils;
import com.prisalor.objloader.Number3d;

public class NavigatorTouchHelper implements Parcelable{


    private static final String TAG = NavigatorTouchHelper.class.getSimpleName();
    GLExternalCamera    camera;
    /**
     * This is the starting mode, and rotate drags do nothing in it; the constructor never calls
     * setMode, so the camera keeps the state Init gave it.
     */
    Constants.CameraMode cameraMode = Constants.CameraMode.LOCKED_IN_90_ANGLE;


    /**
     * Holds the rotation that animateCameraMovementToAngle recorded last. In ROTATE mode it is the
     * start angle used when GLExteriorActivity.rotateX is -101, so 45,45 applies until some other
     * value is stored.
     */
    private PointF savedRotateVal = new PointF(45,45);
    // the running turn to a mode; a new mode ends it, so it can't move the camera of the new one
    private AnimatorSet cameraAnimation;
    private MyApplication myApp;

    /**
     * Builds and initialises the camera first, because every other method dereferences it.
     */
    public NavigatorTouchHelper(Context context){
        camera = new GLExternalCamera();
        camera.Init(context);
        myApp = MyApplication.getInstance();
    }

    public Constants.CameraMode getMode() {
        return cameraMode;
    }

    public void setMode(Constants.CameraMode mode) {
        this.cameraMode = mode;
        if (cameraAnimation != null)
            cameraAnimation.cancel();
        // WALKTHROUGH puts the eye at height 1 over the origin, looking along +x with zero
        // rotations, and rebuilds the view matrix; the other two modes leave the camera untouched.
        switch (mode){
            case WALKTHROUGH:
                camera.setPosition(new float[]{0, 1.0f, 0});
                camera.setViewDir(new float[]{1, 0, 0});
                camera.setRotateX(0);
                camera.setRotateY(0);
                camera.updateViewMatrix();
                break;
            case LOCKED_IN_90_ANGLE:
                break;
            case ROTATE:
                break;
        }
    }

    /**
     * Uses the application as the context, so the camera is freshly initialised and only the
     * parcelled mode is restored; setMode then applies that mode's reset.
     */
    public NavigatorTouchHelper(Parcel in){
        this(MyApplication.getInstance());
        this.setMode(Constants.CameraMode.fromValue(in.readInt()));
    }

    public void Zoom(float newZoom){
        camera.Zoom(newZoom);
    }

    public void rotate(float dX, float dY) {
        // Deltas are negated and scaled, e.g. dX 10 gives rotX of -10 times TOUCH_SCALE_FACTOR;
        // horizontal drags drive the Y rotation and vertical drags the X rotation.
        float rotX = -dX * Constants.TOUCH_SCALE_FACTOR;
        float rotY = -dY * Constants.TOUCH_SCALE_FACTOR;
        switch (this.getMode()){
            case WALKTHROUGH:
                // The vertical value is passed first here, unlike the ROTATE branch below.
                camera.rotateViewDirection(rotY,rotX);
                break;
            case LOCKED_IN_90_ANGLE:
                break;
            case ROTATE:
                camera.RotateY(rotX);
                camera.RotateX(rotY);
                break;
        }
    }

    public void moveEye(float dx, float dy) {
        camera.moveEye(dx, dy);
    }


    public double getZoom() {
        return camera.getM_zoom();
    }


    /*This method make back-animation
        * For Rotate & Fixed mode - make back rotate,
        * For Walktrough - move z, x and view point and make rotation back if it necessary
        * */
    public void animateCameraMovementToAngle(final GLView glView){
        float x,y;
        Number3d currPosition;
        switch (this.getMode()){
            case WALKTHROUGH:
                //do animation back to walktrough position
                x = (float) camera.getRotateX();
                y = (float) camera.getRotateY();
                savedRotateVal = new PointF(x,y);

                // X goes to CAMERA_MIN_ANGLE and Y goes to whichever of 3600 or 0 is nearer, e.g.
                // rotateY 2000 is 1600 from 3600 and 2000 from 0, so the target is 3600.
                x= (float) Constants.CAMERA_MIN_ANGLE;
                if(Math.abs(3600-savedRotateVal.y) < Math.abs(0-savedRotateVal.y))
                    y = 3600;
                else y = 0;
                // The position is already the start point, so distanceToMove is 0 and the position
                // and view point animators get zero duration, which makes them jump before the
                // rotation starts.
                currPosition = new Number3d(camera.STARTPOS_X, 0f, camera.STARTPOS_Z);
                break;
            case LOCKED_IN_90_ANGLE:
                //do animation back to locked_90_angle
                x = (float) camera.getRotateX();
                y = (float) camera.getRotateY();
                savedRotateVal = new PointF(x,y);

                x= (float) Constants.CAMERA_MIN_ANGLE;
                // Same choice with 360, e.g. rotateY 200 targets 360 and rotateY 100 targets 0.
                if(Math.abs(360-savedRotateVal.y) < Math.abs(0-savedRotateVal.y))
                    y = 360;
                else y = 0;
                currPosition = new Number3d(camera.STARTPOS_X, 0f, camera.STARTPOS_Z);
                break;
            case ROTATE:
                //do it for rotate
                if(GLExteriorActivity.rotateX != -101){
                    this.savedRotateVal.x = (float) GLExteriorActivity.rotateX;
                    this.savedRotateVal.y = (float) GLExteriorActivity.rotateY;
                }
                // For Y, 300 is 60 from 360, so the target becomes 60; 100 is nearer 0, so it
                // stays 100.
                x = savedRotateVal.x;
                //Always go back to front-side of Room
                if (Math.abs(360 - savedRotateVal.y) < Math.abs(savedRotateVal.y))
                    y = 360 - savedRotateVal.y;
                else y = savedRotateVal.y;
                // The camera's real position is used here, so this mode also moves the camera back
                // across the floor.
                currPosition = camera.get3DPosition();
                break;
            default:
                //TODO this is not normal
                Log.e(TAG, "what the fuck? it's enum");
                currPosition = new Number3d();
                x = 0; y = 0;
                break;
        }
        //do animation here
        float[] viewPoint = camera.getViewPoint();
        /*a) check distance to move + time needed
        * b) check rotation delta
        */
        float distanceToMove = Utils.getDistance(new PointF(currPosition.x, currPosition.z), new PointF(camera.STARTPOS_X, camera.STARTPOS_Z));
        Log.d(TAG, "distance of currPosition = " + distanceToMove);
        long duration = (long) (distanceToMove / 40f * Constants.CAMERA_ANIMATION_DURATION);

        // Measures the straight-line distance in (rotateX, rotateY) space against 360, e.g. going
        // from (30, 300) to (30, 60) is 240 away, two thirds of the base duration.
        long durationRotation =(long) (Utils.getDistance(new PointF((float) camera.getRotateX(),(float) camera.getRotateY()), new PointF(x, y)) / 360f * Constants.CAMERA_ANIMATION_DURATION);
        Math.max(durationRotation, duration);
        TimeInterpolator accelerationInterpolator = new AccelerateInterpolator();
        TimeInterpolator decelerationInterpolator = new DecelerateInterpolator();
        // Movement accelerates and the later rotations decelerate.
        ValueAnimator cameraPositionX = Utils.getCameraAnimator(currPosition.x, camera.STARTPOS_X, duration, accelerationInterpolator);
        ValueAnimator cameraPositionZ = Utils.getCameraAnimator( currPosition.z, camera.STARTPOS_Z, duration, accelerationInterpolator);
        ValueAnimator cameraViewPointX = Utils.getCameraAnimator(viewPoint[0], camera.START_VIEW_POINT_X, duration, accelerationInterpolator);
        ValueAnimator cameraViewPointZ= Utils.getCameraAnimator(viewPoint[2], camera.START_VIEW_POINT_Z, duration, accelerationInterpolator);
        ValueAnimator cameraRotateX= Utils.getCameraAnimator((float) camera.getRotateX(), x, durationRotation, decelerationInterpolator);
        ValueAnimator cameraRotateY= Utils.getCameraAnimator((float)camera.getRotateY(), y, durationRotation, decelerationInterpolator);

        // Kept in cameraAnimation so setMode can cancel it. The view point and position animators
        // start together, and both rotations start once cameraPositionX ends.
        AnimatorSet s = cameraAnimation = new AnimatorSet();
        s.play(cameraViewPointX).with(cameraViewPointZ).with(cameraPositionX);
        s.play(cameraPositionX).with(cameraPositionZ).before(cameraRotateX);
        s.play(cameraRotateX).with(cameraRotateY);
        // Attached to the whole set, so it switches the render mode around the full sequence and
        // not around each animator.
        Animator.AnimatorListener renderModeChanger =  new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Draws one frame at once, then renders continuously while values change.
                    glView.requestRender();
                    glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Goes back to on-demand rendering and draws one final frame at the end pose.
                    glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
                    glView.requestRender();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    // A cancel only restores on-demand rendering; the camera stays where the last
                    // update left it.
                    glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            };
        //finish with camera parameters
        cameraPositionX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Writes straight into the camera array without rebuilding the matrix; the view
                // point Z listener, which runs over the same span, does the rebuild.
                camera.Position[0] = (float) animation.getAnimatedValue();
            }
        });
        cameraPositionZ.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                camera.Position[2] = (float) animation.getAnimatedValue();
            }
        });
        cameraViewPointX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                camera.ViewPoint[0] = (float) animation.getAnimatedValue();
            }
        });
        cameraViewPointZ.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The matrix is rebuilt and a frame requested only here for all four movement
                // animators, so changing its duration would leave the others' values unseen.
                camera.ViewPoint[2] = (float) animation.getAnimatedValue();
                camera.updateViewMatrix();
                glView.requestRender();
            }
        });
        cameraRotateX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each rotation step rebuilds the matrix and asks for a frame itself.
                camera.setRotateX((float) animation.getAnimatedValue());
                camera.updateViewMatrix();
                glView.requestRender();
            }
        });
        cameraRotateY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                camera.setRotateY((float) animation.getAnimatedValue());
                camera.updateViewMatrix();
                glView.requestRender();
            }
        });
        s.addListener(renderModeChanger);
        s.start();

    }

    public GLExternalCamera getCamera() {
        return camera;
    }

    public void setCamera(GLExternalCamera camera) {
        this.camera = camera;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the mode's int value; zoom, position and angles are not parcelled, so the
        // camera is re-created when the Parcel is read back.
        dest.writeInt(this.getMode().getValue());
    }

    public static final Parcelable.Creator<NavigatorTouchHelper> CREATOR = new Parcelable.Creator<NavigatorTouchHelper>() {
        public NavigatorTouchHelper createFromParcel(Parcel in) {
            return new NavigatorTouchHelper(in);
        }

        public NavigatorTouchHelper[] newArray(int size) {
            return new NavigatorTouchHelper[size];
        }
    };

}

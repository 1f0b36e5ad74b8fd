/*
 * A HoleInfo whose one override is the top drawable, window_top; all three constructors pass
 * straight to HoleInfo, one copying another WindowInfo and one rebuilding from a Parcel.
 */
package com.prisalor.myroom.Viewer3D;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import com.prisalor.myroom.R;

public class WindowInfo extends HoleInfo {
    @Override
    public int getTopResource() {
        return R.drawable.window_top;
    }

    public WindowInfo(PointF centerPosition, PointF relativePosition, PointF leftWallPoint, float size, float wallLength) {
        super(centerPosition, relativePosition, leftWallPoint, size, wallLength);
    }

    public WindowInfo(WindowInfo objToClone) {
        super(objToClone);
    }


    /**
     * Lets Android recreate parcelled objects as WindowInfo rather than as HoleInfo.
     */
    public static final Parcelable.Creator<WindowInfo> CREATOR = new Parcelable.Creator<WindowInfo>() {
        public WindowInfo createFromParcel(Parcel in) {
            return new WindowInfo(in);
        }

        public WindowInfo[] newArray(int size) {
            return new WindowInfo[size];
        }
    };

    public WindowInfo(Parcel in) {
        super(in);
    }
}

package com.prisalor.myroom;

import android.app.Application;

/**
 * Base of the application class (Viewer3D.MyApplication). No tracking is done.
 */
public class AnalyticsApplication extends Application
{
}

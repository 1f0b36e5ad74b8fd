/*
 * Turns a drawable resource id into a Bitmap through BitmapFactory with scaling turned off, so
 * textures load at their stored pixel size; the one static method needs a Context only to reach
 * the resources.
 */
package com.prisalor.objloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class Utils {

    /**
     * Decodes a drawable at its stored size (no density scaling), so a texture keeps its pixel
     * dimensions. Returns null when the id is unknown or the data does not decode.
     */
    public static Bitmap makeBitmapFromResourceId(Context $context, int $id) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        return BitmapFactory.decodeResource($context.getResources(), $id, options);
    }
}

/*
 * Groups child meshes under one placement and draws them together: draw composes Transform with
 * Scene's model matrix, derives the model-view, projection and normal matrices, uploads them and
 * draws each child with the same program, so every child shares the placement. addChild and
 * removeChild keep each child's parent link matching the list. Scene's matrices must be current
 * before draw, which reads them both to build and to restore.
 */
package com.prisalor.objloader;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.prisalor.utils.Scene;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * A model made of child objects that share one placement: position, then a rotation (degrees)
 * about center(). The vertices already carry the model's scale, so scale() is not applied again.
 */
public class Object3dContainer extends Object3d implements IObject3dContainer {

    private Number3d _center = new Number3d(0f, 0f, 0f);

    public Object3dContainer() {
        super(0, 0);
        // Created here so children can be added right after construction.
        _children = new ArrayList<Object3d>();
    }

    public void addChild(Object3d $o) {
        _children.add($o);
        $o.parent(this);
    }

    public void removeChild(Object3d $o) {
        // The parent link is cleared only when the child was in the list, so removing an object
        // held elsewhere leaves its parent untouched.
        if (_children.remove($o))
            $o.parent(null);
    }

    /**
     * The point the rotation turns about, in the vertices' space.
     */
    public void center(Number3d $center) {
        _center = $center;
    }

    public Number3d center() {
        return _center;
    }

    /**
     * Multiplies m on the right by this container's placement:
     * m * translate(position) * translate(center) * rotate * translate(-center).
     */
    public void Transform(float[] $m) {
        // Because each call multiplies on the right, a vertex undergoes these in reverse: shift by
        // -center, rotate about z, then y, then x, shift back by center, then move by position.
        Matrix.translateM($m, 0, position().x, position().y, position().z);
        Matrix.translateM($m, 0, _center.x, _center.y, _center.z);
        Matrix.rotateM($m, 0, rotation().x, 1f, 0f, 0f);
        Matrix.rotateM($m, 0, rotation().y, 0f, 1f, 0f);
        Matrix.rotateM($m, 0, rotation().z, 0f, 0f, 1f);
        Matrix.translateM($m, 0, -_center.x, -_center.y, -_center.z);
    }

    /**
     * Sets this program's u_MVMatrix, u_MVPMatrix and u_NMatrix for the scene matrices times
     * Transform, draws every child with it, then puts the scene matrices back so later draws with
     * the same program are not moved. Must run on the GL thread; gl may be null.
     */
    @Override
    public void draw(int $program, GL10 gl) {
        GLES20.glUseProgram($program);

        float[] model = new float[16];
        Matrix.setIdentityM(model, 0);
        Transform(model);
        // Scene's model matrix goes on the left, so the container's placement acts first and the
        // scene's transform wraps it.
        Matrix.multiplyMM(model, 0, Scene.mModelMatrix, 0, model, 0);

        float[] modelView = new float[16];
        float[] modelViewProject = new float[16];
        float[] normalMatrix = new float[16];
        float[] inverse = new float[16];
        Matrix.multiplyMM(modelView, 0, Scene.mViewMatrix, 0, model, 0);
        Matrix.multiplyMM(modelViewProject, 0, Scene.mProjectMatrix, 0, modelView, 0);
        Matrix.invertM(inverse, 0, modelView, 0);
        // The inverse-transpose of model-view keeps normals perpendicular to their surfaces even
        // under non-uniform scale.
        Matrix.transposeM(normalMatrix, 0, inverse, 0);

        setMatrices($program, modelView, modelViewProject, normalMatrix);

        // A location of -1 means the shader has no such attribute, and disabling index -1 is an
        // invalid call, hence the checks below.
        int texCoord = GLES20.glGetAttribLocation($program, "a_TexCoordinate");
        int color = GLES20.glGetAttribLocation($program, "a_Color");
        for (Object3d child : _children) {
            // Arrays left enabled by earlier draws would be read past their end here, and a child
            // enables only those it has.
            if (texCoord >= 0)
                GLES20.glDisableVertexAttribArray(texCoord);
            if (color >= 0)
                GLES20.glDisableVertexAttribArray(color);
            child.draw($program, gl);
        }

        // The restore uses Scene's combined matrices as they stand now, not values saved before
        // the upload.
        setMatrices($program, Scene.mModelViewMatrix, Scene.mModelViewProjectMatrix, Scene.mNMatrix);
    }

    private static void setMatrices(int $program, float[] $mv, float[] $mvp, float[] $n) {
        // Each location is looked up on every call; a uniform the shader lacks gives -1, which
        // glUniformMatrix4fv ignores.
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation($program, "u_MVMatrix"), 1, false, $mv, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation($program, "u_MVPMatrix"), 1, false, $mvp, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation($program, "u_NMatrix"), 1, false, $n, 0);
    }

    /**
     * Loads every child's texture. Must run on the GL thread.
     */
    @Override
    public void loadTexture(Context $context) {
        for (Object3d child : _children)
            child.loadTexture($context);
    }
}

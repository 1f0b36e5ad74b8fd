/*
 * Holds one mesh for OpenGL ES 2.0 rendering: vertex and face lists, render flags, position,
 * rotation and scale, and optional diffuse, specular and ambient material colours. loadTexture
 * turns a bitmap, taken from a resource id or a file path as bmType selects, into a GL texture and
 * sets _hasTexture. draw then sends the material colours, the texture and whichever normal,
 * position and colour buffers exist to the given shader program, and draws _numFaces triangles.
 * Both issue GL calls, so the GL context must be current on the calling thread, and loadTexture
 * must run before draw for the texture to show. clear empties the vertex lists and detaches the
 * object from its parent container, if it has one.
 */
package com.prisalor.objloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class Object3d {
    String TAG = "MyRoom";

    private IObject3dContainer _parent;
    private String _name;
    private RenderType _renderType = RenderType.TRIANGLES;
    private boolean _isVisible = true;
    private boolean _vertexColorsEnabled = true;
    private boolean _doubleSidedEnabled = false;
    private boolean _texturesEnabled = true;
    private boolean _normalsEnabled = true;
    private boolean _ignoreFaces = false;
    private boolean _colorMaterialEnabled = false;
    private boolean _lightingEnabled = true;

    private Color4f _diffuseColorMat;
    private Color4f _specularColorMat;
    private Color4f _ambientColorMat;

    private Number3d _position = new Number3d(0f, 0f, 0f);
    private Number3d _rotation = new Number3d(0f, 0f, 0f);
    private Number3d _scale = new Number3d(1, 1, 1);

    private Color4 _defaultColor = new Color4();

    private float material_Ke[] = {0.00f, 0.00f, 0.00f, 0.00f};

    private ShadeModel _shadeModel = ShadeModel.SMOOTH;

    private float _pointSize = 3f;
    private boolean _pointSmoothing = true;
    private float _lineWidth = 1;
    private boolean _lineSmoothing = false;

    public String texturePath;

    /**
     * bmType picks the bitmap source in loadTexture; any value other than Parser.RESOURCES or
     * Parser.SDCARD loads no texture.
     */
    public int bmResourceID = -1;
    public int bmType = -1;
    /**
     * Set only by loadTexture after a successful upload; draw takes the textured path only when it
     * is true.
     */
    boolean _hasTexture = false;
    /**
     * draw submits three vertices per face, so 12 faces give 36 vertices.
     */
    int _numFaces;
    /**
     * One-element array because glGenTextures writes the new texture name into an array.
     */
    int[] _texId = new int[1];

    protected ArrayList<Object3d> _children;
    protected Vertices _vertices;
    protected FacesBufferedList _faces;
    protected boolean _animationEnabled = false;

    FloatBuffer _normalsBuffer;
    FloatBuffer _vertexBuffer;
    FloatBuffer _textureBuffer;
    FloatBuffer _colorBuffer;

    public Object3d(int $maxVertices, int $maxFaces) {

        _vertices = new Vertices($maxVertices, true, true, true);
        _faces = new FacesBufferedList($maxFaces);
    }

    public Vertices vertices() {
        return _vertices;
    }

    public FacesBufferedList faces() {
        return _faces;
    }

    public boolean isVisible() {
        return _isVisible;
    }

    /**
     * Takes a boxed Boolean, so passing null throws NullPointerException on unboxing;
     * vertexColorsEnabled and texturesEnabled take a Boolean in the same way.
     */
    public void isVisible(Boolean $b) {
        _isVisible = $b;
    }

    public boolean doubleSidedEnabled() {
        return _doubleSidedEnabled;
    }

    public void doubleSidedEnabled(boolean $b) {
        _doubleSidedEnabled = $b;
    }

    public boolean colorMaterialEnabled() {
        return _colorMaterialEnabled;
    }

    public boolean lightingEnabled() {
        return _lightingEnabled;
    }


    public void lightingEnabled(boolean $b) {
        _lightingEnabled = $b;
    }

    public void colorMaterialEnabled(boolean $b) {
        _colorMaterialEnabled = $b;
    }

    public boolean animationEnabled() {
        return _animationEnabled;
    }

    public void animationEnabled(boolean $b) {
        _animationEnabled = $b;
    }

    public boolean vertexColorsEnabled() {
        return _vertexColorsEnabled;
    }

    public void vertexColorsEnabled(Boolean $b) {
        _vertexColorsEnabled = $b;
    }

    public boolean texturesEnabled() {
        return _texturesEnabled;
    }

    public void texturesEnabled(Boolean $b) {
        _texturesEnabled = $b;
    }

    public boolean normalsEnabled() {
        return _normalsEnabled;
    }

    public void normalsEnabled(boolean $b) {
        _normalsEnabled = $b;
    }

    public boolean ignoreFaces() {
        return _ignoreFaces;
    }

    public void ignoreFaces(boolean $b) {
        _ignoreFaces = $b;
    }

    public RenderType renderType() {
        return _renderType;
    }

    public void renderType(RenderType $type) {
        _renderType = $type;
    }

    public ShadeModel shadeModel() {
        return _shadeModel;
    }

    public void shadeModel(ShadeModel $shadeModel) {
        _shadeModel = $shadeModel;
    }

    /**
     * These accessors hand back the lists held by _vertices.
     */
    public Number3dBufferList points() {
        return _vertices.points();
    }

    public UvBufferList uvs() {
        return _vertices.uvs();
    }

    public Number3dBufferList normals() {
        return _vertices.normals();
    }

    public Color4BufferList colors() {
        return _vertices.colors();
    }


    public boolean hasUvs() {
        return _vertices.hasUvs();
    }

    public boolean hasNormals() {
        return _vertices.hasNormals();
    }

    public boolean hasVertexColors() {
        return _vertices.hasColors();
    }

    /**
     * Clears each vertex list that is not null, then asks the parent, if any, to remove this
     * object; the face list is left as it is.
     */
    public void clear() {
        if (vertices().points() != null)
            vertices().points().clear();
        if (vertices().uvs() != null)
            vertices().uvs().clear();
        if (vertices().normals() != null)
            vertices().normals().clear();
        if (vertices().colors() != null)
            vertices().colors().clear();

        if (parent() != null) {
            parent().removeChild(this);
        }
    }

    public Color4 defaultColor() {
        return _defaultColor;
    }


    public void defaultColor(Color4 color) {
        this._defaultColor = color;
    }

    /**
     * Returns the live Number3d, so a caller changes the object's position in place; rotation and
     * scale work the same way.
     */
    public Number3d position() {
        return _position;
    }

    public Number3d rotation() {
        return _rotation;
    }

    public Number3d scale() {
        return _scale;
    }

    public float pointSize() {
        return _pointSize;
    }

    public void pointSize(float $n) {
        _pointSize = $n;
    }

    public boolean pointSmoothing() {
        return _pointSmoothing;
    }

    public void pointSmoothing(boolean $b) {
        _pointSmoothing = $b;
    }

    public float lineWidth() {
        return _lineWidth;
    }

    public void lineWidth(float $n) {
        _lineWidth = $n;
    }

    public boolean lineSmoothing() {
        return _lineSmoothing;
    }

    public void lineSmoothing(boolean $b) {
        _lineSmoothing = $b;
    }

    public String name() {
        return _name;
    }

    public void name(String $s) {
        _name = $s;
    }

    public IObject3dContainer parent() {
        return _parent;
    }

    /**
     * Package-private, so code outside this package cannot set the parent directly.
     */
    void parent(IObject3dContainer $container) {
        _parent = $container;
    }

    /**
     * Returns false here; a subclass can override it.
     */
    public Boolean customRenderer(GL10 gl) {
        return false;
    }

    public void specularColorMat(Color4f specular) {
        _specularColorMat = specular;
    }

    public Color4f specularColorMat() {
        return _specularColorMat;
    }

    public void diffuseColorMat(Color4f diffuse) {
        _diffuseColorMat = diffuse;
    }

    public Color4f diffuseColorMat() {
        return _diffuseColorMat;
    }

    public void ambientColorMat(Color4f ambient) {
        _ambientColorMat = ambient;
    }

    public Color4f ambientColorMat() {
        return _ambientColorMat;
    }

    /**
     * Any exception is caught and printed, so a failure partway skips the rest of this object's
     * drawing and drawing goes on with the next object.
     */
    public void draw(int mProgram, GL10 gl) {

        try {

            GLES20.glUseProgram(mProgram);

            // A material uniform is set only when its colour is not null; otherwise it keeps
            // whatever value it last had in this program, such as one from an earlier object.
            if (diffuseColorMat() != null) {
                int materialDiffuse = GLES20.glGetUniformLocation(mProgram,
                        "u_MaterialDiffuse");
                GLES20.glUniform4fv(materialDiffuse, 1, diffuseColorMat()
                        .color(), 0);
            }

            if (specularColorMat() != null) {
                int materialSpecular = GLES20.glGetUniformLocation(mProgram,
                        "u_MaterialSpecular");
                GLES20.glUniform4fv(materialSpecular, 1, specularColorMat()
                        .color(), 0);
            }

            if (ambientColorMat() != null) {
                int materialAmbient = GLES20.glGetUniformLocation(mProgram,
                        "u_MaterialAmbient");
                GLES20.glUniform4fv(materialAmbient, 1, ambientColorMat()
                        .color(), 0);
            }

            // The value sent is the reverse of the field: 0 for a textured object and 1 for an
            // untextured one.
            int u_hasTexture = GLES20.glGetUniformLocation(mProgram,
                    "u_hasTexture");
            if (_hasTexture) {
                GLES20.glUniform1i(u_hasTexture, 0);
                _textureBuffer.position(0);
                int textureUV = GLES20.glGetAttribLocation(mProgram,
                        "a_TexCoordinate");
                // Two floats per vertex, tightly packed (stride 0).
                GLES20.glVertexAttribPointer(textureUV, 2, GLES20.GL_FLOAT,
                        false, 0, _textureBuffer);
                GLES20.glEnableVertexAttribArray(textureUV);

                int imageUniform = GLES20.glGetUniformLocation(mProgram,
                        "u_Texture");
                // Binds to the active texture unit, and the sampler below is set to read unit 0.
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _texId[0]);
                GLES20.glUniform1i(imageUniform, 0);
            } else {
                GLES20.glUniform1i(u_hasTexture, 1);
                // else the coordinates of an earlier textured object would be read for this
                // one's vertices
                GLES20.glDisableVertexAttribArray(GLES20.glGetAttribLocation(mProgram, "a_TexCoordinate"));
            }


            // Attributes are bound only for buffers that exist: normals take three floats per
            // vertex, positions three and colours four, all tightly packed.
            if (_normalsBuffer != null) {
                _normalsBuffer.position(0);
                int normal = GLES20.glGetAttribLocation(mProgram, "a_Normal");
                GLES20.glVertexAttribPointer(normal, 3, GLES20.GL_FLOAT,
                        false, 0, _normalsBuffer);
                GLES20.glEnableVertexAttribArray(normal);
            }

            if (_vertexBuffer != null) {
                _vertexBuffer.position(0);
                int position = GLES20.glGetAttribLocation(mProgram, "a_Position");
                GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT,
                        false, 0, _vertexBuffer);
                GLES20.glEnableVertexAttribArray(position);
            }
            if (_colorBuffer != null) {
                _colorBuffer.position(0);
                int color = GLES20.glGetAttribLocation(mProgram, "a_Color");
                GLES20.glVertexAttribPointer(color, 4, GLES20.GL_FLOAT,
                        false, 0, _colorBuffer);
                GLES20.glEnableVertexAttribArray(color);
            }


            // Draws without indices, so each bound buffer must cover _numFaces * 3 vertices; for
            // 100 faces that is 300 vertices, meaning 900 position floats, 600 UV floats and 1200
            // colour floats.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, _numFaces * 3);


        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    public void loadTexture(Context $context) {
        // Cleared first, so when no bitmap loads the object is drawn untextured.
        _hasTexture = false;
        Bitmap bmp = null;
        
        if (bmType == Parser.RESOURCES) {
            // An id of 0 is only logged; the load is still tried.
            if (bmResourceID == 0) {
                Log.d(TAG, "bmResourceID == 0, name = " + _name + ", texturePath = " + texturePath);
            }

            bmp = Utils.makeBitmapFromResourceId($context, bmResourceID);
        } else if (bmType == Parser.SDCARD) {
            bmp = BitmapFactory.decodeFile(texturePath);
        }

        if (bmp != null) {

            // No mipmaps are made, so the minifying filter must be a non-mipmap one such as
            // NEAREST; with the mipmap default the texture would be incomplete and sample as
            // black.
            GLES20.glGenTextures(1, _texId, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _texId[0]);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);

            // The pixels are in GL by this point, so the Bitmap's memory can be freed.
            bmp.recycle();

            // Unbinding keeps later texture calls from changing this texture.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            _hasTexture = true;
        }
    }
}

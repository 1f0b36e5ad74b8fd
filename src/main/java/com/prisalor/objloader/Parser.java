/*
 * Turns OBJ text into drawable meshes in two stages: parse fills file-wide vertex,
 * texture-coordinate and normal lists plus per-group triangle lists, reading each referenced MTL
 * file as it is met; buildObjectContainer then splits each group by material and copies positions,
 * normals and texture coordinates into direct float buffers, three corners per triangle. Building
 * reads the lists parse left, so parse must succeed first. All state lives in the instance and
 * each parse clears it, so one instance holds one model at a time.
 */
package com.prisalor.objloader;

import android.app.Activity;
import android.content.res.Resources;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Reads a Wavefront OBJ model (v, vt, vn, f, o, g, usemtl, mtllib) and its MTL materials (newmtl,
 * Ka, Kd, Ks, d, Tr, map_Kd), either from a raw resource or from the first .obj file of a folder.
 *
 * Raw resources are looked up by name: the OBJ by the "package:raw/name" it was built with, a
 * "mtllib x.mtl" as raw "x_mtl", and a "map_Kd t.png" as drawable "t" (names lower-cased, any
 * character other than a-z, 0-9 and _ turned into _). In a folder, both are files relative to the
 * OBJ.
 */
public class Parser {
    private static final String TAG = "Parser";

    // Object3d.bmType values; -1 there means no texture.
    public static final int RESOURCES = 0;
    public static final int SDCARD = 1;

    /**
     * A non-null _resources selects resource mode everywhere below; otherwise _dir is used and
     * _resources and _resourceId stay null.
     */
    private Resources _resources;
    private String _resourceId;
    private String _packageName;
    private String _dir;

    private String _name;
    /**
     * File-wide lists indexed by the zero-based indices that face tokens are converted to;
     * positions are stored already scaled.
     */
    private ArrayList<Number3d> _vertices = new ArrayList<Number3d>();
    private ArrayList<float[]> _uvs = new ArrayList<float[]>();
    private ArrayList<Number3d> _normals = new ArrayList<Number3d>();
    private ArrayList<ParseObjectData> _parseObjects = new ArrayList<ParseObjectData>();
    /**
     * Keyed by the full text after newmtl; a repeated name replaces the earlier entry.
     */
    private HashMap<String, Material> _materials = new HashMap<String, Material>();

    private static class Material {
        /**
         * Used for any key an MTL entry omits, and for faces with no usemtl or an unknown material
         * name.
         */
        float[] ambient = {0.2f, 0.2f, 0.2f};
        float[] diffuse = {0.8f, 0.8f, 0.8f};
        float[] specular = {0f, 0f, 0f};
        float alpha = 1f;
        String texture;
        /**
         * Zero when getIdentifier finds no matching drawable.
         */
        int textureResourceID;
    }

    /**
     * Reads from the raw resource named as "package:raw/name".
     */
    public Parser(Resources $resources, String $resourceId) {
        _resources = $resources;
        _resourceId = $resourceId;
        // colon > 0 keeps a leading colon from yielding an empty package; with no package, parse
        // uses the activity's own.
        int colon = $resourceId.indexOf(':');
        _packageName = colon > 0 ? $resourceId.substring(0, colon) : null;
        // For "app:raw/teapot" this gives package "app" and name "teapot"; with no slash the whole
        // id becomes the name.
        _name = $resourceId.substring($resourceId.lastIndexOf('/') + 1);
    }

    /**
     * Reads the first .obj file (by name) in the given folder; a path to an .obj file is read
     * directly.
     */
    public Parser(String $dir) {
        _dir = $dir;
        // getName gives the last path element, so a direct .obj path keeps its extension in the
        // model name.
        _name = new File($dir).getName();
    }

    /**
     * Reads the model, multiplying every vertex by scale. Returns false, after logging why, when
     * the model is missing or malformed; the earlier result is then gone.
     */
    public boolean parse(Activity $context, float $scale) {
        // On failure the lists hold only what this attempt read before the bad line, and no
        // group's vertices() is filled.
        _vertices.clear();
        _uvs.clear();
        _normals.clear();
        _parseObjects.clear();
        _materials.clear();

        // Set once, so later parses keep the package chosen the first time.
        if (_packageName == null)
            _packageName = $context.getPackageName();

        InputStream in = null;
        try {
            File baseDir = null;
            if (_resources != null) {
                // The full "package:raw/name" string is passed as the name, so the type and
                // package arguments can be null.
                int id = _resources.getIdentifier(_resourceId, null, null);
                if (id == 0) {
                    Log.e(TAG, "no raw resource " + _resourceId);
                    return false;
                }
                in = _resources.openRawResource(id);
            } else {
                File obj = findObjFile(new File(_dir));
                if (obj == null) {
                    Log.e(TAG, "no .obj file in " + _dir);
                    return false;
                }
                // baseDir stays null in resource mode, where MTL and texture names are resolved as
                // resources instead.
                baseDir = obj.getParentFile();
                in = new FileInputStream(obj);
            }
            // Malformed lines surface as NumberFormatException or IndexOutOfBoundsException, which
            // includes a line with too few tokens; both are caught below.
            readObj(in, baseDir, $scale);
        } catch (IOException e) {
            Log.e(TAG, "cannot read " + _name, e);
            return false;
        } catch (NumberFormatException e) {
            Log.e(TAG, "bad number in " + _name, e);
            return false;
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, "bad index in " + _name, e);
            return false;
        } finally {
            // Runs on every path, including the early returns, so an opened OBJ stream is always
            // closed.
            close(in);
        }

        for (ParseObjectData o : _parseObjects)
            o.collectVertices(_vertices);
        return true;
    }

    /**
     * The groups read by the last parse; empty before any parse.
     */
    public ArrayList<ParseObjectData> getParseObjects() {
        return _parseObjects;
    }

    /**
     * Builds one child Object3d per group and material, with de-indexed buffers (three vertices
     * per face). Before any parse the container is empty.
     */
    public Object3dContainer buildObjectContainer() {
        Object3dContainer container = new Object3dContainer();
        container.name(_name);

        for (ParseObjectData o : _parseObjects) {
            // LinkedHashMap keeps materials in first-use order, so children follow the order the
            // file first used each material; faces with no usemtl gather under a null key.
            LinkedHashMap<String, ArrayList<ParseObjectData.Face>> byMaterial =
                    new LinkedHashMap<String, ArrayList<ParseObjectData.Face>>();
            for (ParseObjectData.Face f : o.faces) {
                ArrayList<ParseObjectData.Face> list = byMaterial.get(f.material);
                if (list == null) {
                    list = new ArrayList<ParseObjectData.Face>();
                    byMaterial.put(f.material, list);
                }
                list.add(f);
            }
            for (String materialName : byMaterial.keySet())
                container.addChild(buildObject(o.name, byMaterial.get(materialName), materialName));
        }
        return container;
    }

    /**
     * Builds one mesh for faces sharing a material; a null or unknown material name falls back to
     * Material's defaults, so a missing material never stops the build.
     */
    private Object3d buildObject(String $name, ArrayList<ParseObjectData.Face> $faces, String $materialName) {
        int numFaces = $faces.size();
        Object3d object = new Object3d(numFaces * 3, numFaces);
        object.name($name);

        Material m = $materialName != null ? _materials.get($materialName) : null;
        if (m == null)
            m = new Material();

        // Each triangle contributes 3 corners of 3 floats, so 10 faces need 90 floats; texture
        // coordinates add 2 floats per corner only when the material names a texture.
        FloatBuffer vertexBuffer = newFloatBuffer(numFaces * 3 * 3);
        FloatBuffer normalsBuffer = newFloatBuffer(numFaces * 3 * 3);
        FloatBuffer textureBuffer = m.texture != null ? newFloatBuffer(numFaces * 3 * 2) : null;

        for (ParseObjectData.Face f : $faces) {
            Number3d a = _vertices.get(f.v[0]);
            Number3d b = _vertices.get(f.v[1]);
            Number3d c = _vertices.get(f.v[2]);

            // Without a normal on every corner the face's own normal is used for all three.
            Number3d faceNormal = null;
            if (f.vn == null) {
                // Cross product (b - a) x (c - a): for a = (0,0,0), b = (1,0,0), c = (0,1,0) it
                // gives (0,0,1), facing the side from which the corners run counter-clockwise; a
                // degenerate triangle gives a zero vector, which normalize leaves at zero.
                faceNormal = new Number3d(
                        (b.y - a.y) * (c.z - a.z) - (b.z - a.z) * (c.y - a.y),
                        (b.z - a.z) * (c.x - a.x) - (b.x - a.x) * (c.z - a.z),
                        (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x));
                faceNormal.normalize();
            }

            for (int i = 0; i < 3; i++) {
                Number3d p = _vertices.get(f.v[i]);
                vertexBuffer.put(p.x).put(p.y).put(p.z);

                // f.vn is non-null only when every corner had a normal, so f.vn[i] exists whenever
                // it is read here.
                Number3d n = faceNormal != null ? faceNormal : _normals.get(f.vn[i]);
                normalsBuffer.put(n.x).put(n.y).put(n.z);

                if (textureBuffer != null) {
                    if (f.vt != null) {
                        float[] uv = _uvs.get(f.vt[i]);
                        // GL reads the bitmap's first row at t = 0, while OBJ puts v = 0 at the
                        // bottom of the image.
                        textureBuffer.put(uv[0]).put(1f - uv[1]);
                    } else {
                        // Faces without vt get (0, 0) at every corner, so the buffer keeps two
                        // floats per corner and stays aligned with the vertices.
                        textureBuffer.put(0f).put(0f);
                    }
                }
            }
        }
        // put advanced each buffer's position to its end; rewinding to 0 lets readers start at the
        // first float.
        vertexBuffer.position(0);
        normalsBuffer.position(0);
        if (textureBuffer != null)
            textureBuffer.position(0);

        object._vertexBuffer = vertexBuffer;
        object._normalsBuffer = normalsBuffer;
        object._textureBuffer = textureBuffer;
        object._numFaces = numFaces;

        // The material's alpha goes into all three colours, so d or Tr affects every lighting
        // term.
        object.ambientColorMat(new Color4f(m.ambient[0], m.ambient[1], m.ambient[2], m.alpha));
        object.diffuseColorMat(new Color4f(m.diffuse[0], m.diffuse[1], m.diffuse[2], m.alpha));
        object.specularColorMat(new Color4f(m.specular[0], m.specular[1], m.specular[2], m.alpha));

        if (m.texture != null) {
            if (_resources != null) {
                // In resource mode texturePath holds the map_Kd text as written beside the
                // resolved id; in folder mode it holds the absolute path built by readMtl.
                object.bmType = RESOURCES;
                object.bmResourceID = m.textureResourceID;
                object.texturePath = m.texture;
            } else {
                object.bmType = SDCARD;
                object.texturePath = m.texture;
            }
        }
        return object;
    }

    private void readObj(InputStream $in, File $baseDir, float $scale) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader($in, "UTF-8"));
        // A default group named after the model catches faces that come before any o or g line.
        ParseObjectData current = new ParseObjectData(_name);
        _parseObjects.add(current);
        // The active material carries across o and g lines until the next usemtl.
        String material = null;

        String line;
        while ((line = reader.readLine()) != null) {
            String[] t = tokens(line);
            if (t.length == 0)
                continue;
            String key = t[0];

            if (key.equals("v")) {
                // Only positions are scaled; normals are directions and stay as given, and any w
                // after z is ignored.
                _vertices.add(new Number3d(Float.parseFloat(t[1]) * $scale,
                        Float.parseFloat(t[2]) * $scale, Float.parseFloat(t[3]) * $scale));
            } else if (key.equals("vt")) {
                // A vt with only u gets v = 0; any third value is ignored.
                float v = t.length > 2 ? Float.parseFloat(t[2]) : 0f;
                _uvs.add(new float[] {Float.parseFloat(t[1]), v});
            } else if (key.equals("vn")) {
                _normals.add(new Number3d(Float.parseFloat(t[1]), Float.parseFloat(t[2]),
                        Float.parseFloat(t[3])));
            } else if (key.equals("f")) {
                addFaces(current, t, material);
            } else if (key.equals("o") || key.equals("g")) {
                String name = restOf(line, key);
                if (name.length() == 0)
                    name = _name;
                // A name line before any faces renames the current group instead of leaving an
                // empty one; o and g both start groups, so a g inside an o splits it.
                if (current.faces.isEmpty()) {
                    current.name = name;
                } else {
                    current = new ParseObjectData(name);
                    _parseObjects.add(current);
                }
            } else if (key.equals("usemtl")) {
                // The whole rest of the line is the name, matching how newmtl names are read, so
                // names containing spaces still match.
                material = restOf(line, key);
            } else if (key.equals("mtllib")) {
                // Each token after mtllib is read as its own file, at once, into _materials.
                for (int i = 1; i < t.length; i++)
                    readMtl(t[i], $baseDir);
            }
        }

        // A group that got no faces draws nothing and bounds nothing.
        for (int i = _parseObjects.size() - 1; i >= 0; i--) {
            if (_parseObjects.get(i).faces.isEmpty())
                _parseObjects.remove(i);
        }
    }

    /**
     * Adds the polygon as a fan of triangles around its first corner.
     */
    private void addFaces(ParseObjectData $o, String[] $t, String $material) {
        // Tokens after f are corners; fewer than three cannot form a triangle, so the line adds
        // nothing.
        int corners = $t.length - 1;
        if (corners < 3)
            return;
        int[] v = new int[corners];
        int[] vt = new int[corners];
        int[] vn = new int[corners];
        // vt and vn are kept only when every corner supplies them; one missing corner drops them
        // for the whole polygon.
        boolean hasVt = true;
        boolean hasVn = true;
        for (int i = 0; i < corners; i++) {
            // The -1 limit keeps trailing empty fields, so "3//5" splits into "3", "" and "5", and
            // the empty middle means no texture coordinate.
            String[] parts = $t[i + 1].split("/", -1);
            v[i] = index(parts[0], _vertices.size());
            if (parts.length > 1 && parts[1].length() > 0)
                vt[i] = index(parts[1], _uvs.size());
            else
                hasVt = false;
            if (parts.length > 2 && parts[2].length() > 0)
                vn[i] = index(parts[2], _normals.size());
            else
                hasVn = false;
        }
        // A pentagon with corners 0 to 4 yields triangles (0,1,2), (0,2,3) and (0,3,4).
        for (int i = 1; i < corners - 1; i++) {
            ParseObjectData.Face f = new ParseObjectData.Face();
            f.v = new int[] {v[0], v[i], v[i + 1]};
            if (hasVt)
                f.vt = new int[] {vt[0], vt[i], vt[i + 1]};
            if (hasVn)
                f.vn = new int[] {vn[0], vn[i], vn[i + 1]};
            f.material = $material;
            $o.faces.add(f);
        }
    }

    /**
     * OBJ indices start at 1; a negative one counts back from the last element read so far.
     */
    private static int index(String $s, int $count) {
        int i = Integer.parseInt($s);
        // With 10 elements read, "3" gives 2 and "-1" gives 9, the last one; "0" gives 10 and is
        // rejected.
        int index = i > 0 ? i - 1 : $count + i;
        if (index < 0 || index >= $count)
            throw new IndexOutOfBoundsException("index " + i + " of " + $count);
        return index;
    }

    /**
     * A missing MTL is logged and skipped, so the model still loads, with default materials for
     * the names it would have defined.
     */
    private void readMtl(String $file, File $baseDir) throws IOException {
        InputStream in;
        if (_resources != null) {
            String name = resourceName($file);
            int id = _resources.getIdentifier(name, "raw", _packageName);
            if (id == 0) {
                Log.e(TAG, "no raw resource " + name + " for " + $file);
                return;
            }
            in = _resources.openRawResource(id);
        } else {
            // Relative names resolve against the OBJ's folder, not the working directory.
            File f = new File($file).isAbsolute() ? new File($file) : new File($baseDir, $file);
            if (!f.isFile()) {
                Log.e(TAG, "no material file " + f);
                return;
            }
            in = new FileInputStream(f);
        }

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            Material m = null;
            String line;
            while ((line = reader.readLine()) != null) {
                String[] t = tokens(line);
                if (t.length == 0)
                    continue;
                String key = t[0];

                if (key.equals("newmtl")) {
                    m = new Material();
                    _materials.put(restOf(line, key), m);
                } else if (m == null) {
                    continue;
                } else if (key.equals("Ka")) {
                    m.ambient = rgb(t);
                } else if (key.equals("Kd")) {
                    m.diffuse = rgb(t);
                } else if (key.equals("Ks")) {
                    m.specular = rgb(t);
                } else if (key.equals("d")) {
                    // The last token is taken, so an option such as "-halo" before the value is
                    // passed over.
                    m.alpha = Float.parseFloat(t[t.length - 1]);
                } else if (key.equals("Tr")) {
                    // Tr is the complement of d: Tr 0.25 gives alpha 0.75, and whichever of d or
                    // Tr comes last wins.
                    m.alpha = 1f - Float.parseFloat(t[t.length - 1]);
                } else if (key.equals("map_Kd")) {
                    // Options may come first; the file name is last.
                    String texture = t[t.length - 1];
                    if (_resources != null) {
                        // For "tex\Wood.PNG" the folder parts are dropped for both slash kinds and
                        // the extension removed, leaving "Wood", which resourceName lower-cases to
                        // "wood".
                        String name = texture.substring(texture.lastIndexOf('/') + 1);
                        name = name.substring(name.lastIndexOf('\\') + 1);
                        int dot = name.lastIndexOf('.');
                        // dot > 0 keeps a name such as ".png" whole instead of emptying it.
                        if (dot > 0)
                            name = name.substring(0, dot);
                        m.texture = texture;
                        // getIdentifier returns 0 for a missing drawable, and nothing is logged
                        // here.
                        m.textureResourceID = _resources.getIdentifier(resourceName(name),
                                "drawable", _packageName);
                    } else {
                        File f = new File(texture).isAbsolute() ? new File(texture)
                                : new File($baseDir, texture);
                        m.texture = f.getAbsolutePath();
                    }
                }
            }
        } finally {
            // Closed even when a number fails to parse; the exception still reaches parse.
            close(in);
        }
    }

    private static float[] rgb(String[] $t) {
        float r = Float.parseFloat($t[1]);
        // A single value stands for all three channels.
        float g = $t.length > 2 ? Float.parseFloat($t[2]) : r;
        float b = $t.length > 3 ? Float.parseFloat($t[3]) : r;
        return new float[] {r, g, b};
    }

    /**
     * The resource name a file name maps to: "Wood.mtl" gives "wood_mtl".
     */
    private static String resourceName(String $file) {
        // Only '/' is split off here, so any backslash left in the name becomes an underscore.
        String name = $file.substring($file.lastIndexOf('/') + 1);
        return name.toLowerCase().replaceAll("[^a-z0-9_]", "_");
    }

    private static File findObjFile(File $dir) {
        if ($dir.isFile())
            return $dir.getName().toLowerCase().endsWith(".obj") ? $dir : null;
        File[] files = $dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".obj");
            }
        });
        // listFiles returns null when the path is not a readable folder, which is treated like an
        // empty one.
        if (files == null || files.length == 0)
            return null;
        // Sorting by path makes the choice repeatable: of b.obj and a.obj, a.obj is read.
        Arrays.sort(files);
        return files[0];
    }

    private static String[] tokens(String $line) {
        String s = $line.trim();
        // The check runs after trimming, so indented # lines are skipped too; a # later in a line
        // stays part of the tokens.
        if (s.length() == 0 || s.charAt(0) == '#')
            return new String[0];
        // Splitting on runs of whitespace lets tabs and repeated spaces separate tokens.
        return s.split("\\s+");
    }

    private static String restOf(String $line, String $key) {
        // The trimmed line starts with the key, since the key is its first token, so cutting its
        // length leaves just the rest.
        return $line.trim().substring($key.length()).trim();
    }

    private static FloatBuffer newFloatBuffer(int $floats) {
        // Four bytes per float; GLES20 vertex attribute arrays take a direct buffer, and native
        // byte order makes the floats read back as written.
        ByteBuffer bb = ByteBuffer.allocateDirect($floats * 4);
        bb.order(ByteOrder.nativeOrder());
        return bb.asFloatBuffer();
    }

    private static void close(InputStream $in) {
        if ($in != null) {
            try {
                $in.close();
            } catch (IOException e) {
                // nothing left to read from it
            }
        }
    }
}

/*
 * Holds the process-wide list of ExternalObject instances behind one instance created at class
 * load, and moves that list to and from two formats. The XML path writes each object inside an
 * "array" element and reads them back from an already parsed map. The binary path writes an int
 * count followed by each object and reads the same layout back. Both load methods append to the
 * list without clearing it, so a caller that wants to replace the content must call clear first.
 */
package com.prisalor.myroom;

import android.app.Activity;
import android.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.xmlpull.v1.XmlSerializer;

/**
 * This class provide common container for extern objects.
 * As it seems fit, it's a singleton.
 */
public class ContainerExternObjects {
	private static final String TAG = "MyRoom";

	/**
	 * Created when the class loads, so getInstance never returns null.
	 */
	private static ContainerExternObjects _instance = new ContainerExternObjects();

	Vector<ExternalObject> _externObjects = new Vector<ExternalObject>();

	private ContainerExternObjects() {

	}

	public static ContainerExternObjects getInstance() {
		return _instance;
	}

	public void add(ExternalObject externObject) {
		_externObjects.add(externObject);
	}

	public ExternalObject get(int i) {
		return _externObjects.get(i);
	}

	public int size() {
		return _externObjects.size();
	}

	public void clear() {
		_externObjects.clear();
	}

	public void SaveXMLData(Activity context, XmlSerializer xmlData)
			throws Exception {
		MyXML.startTag(xmlData, "array");
		int nObjects = _externObjects.size();
		for (int i = 0; i < nObjects; i++) {
			ExternalObject o = _externObjects.get(i);
			o.SaveXMLData(context, xmlData);
		}
		MyXML.endTag(xmlData, "array");
	}

	@SuppressWarnings("unchecked")
	public void loadXMLData(Activity context,
			HashMap<String, Object> xmlDataModel) {
		// Expects the parsed model to keep the objects under key externObjectsArray, with each
		// element being a map of one object's fields.
		ArrayList<Object> xmlExternObjects = (ArrayList<Object>) xmlDataModel
				.get("externObjectsArray");
		int nObjects = xmlExternObjects.size();
		for (int i = 0; i < nObjects; i++) {
			HashMap<String, Object> xmlObject = (HashMap<String, Object>) xmlExternObjects
					.get(i);

			ExternalObject o = new ExternalObject(context);
			o.loadXMLData(context, xmlObject, true);
			_externObjects.add(o);
		}

	}

	public void SaveData(Activity context, int arcVersion,
			ObjectOutputStream out) throws IOException {
		int nObjects = _externObjects.size();
		// The count goes first so LoadData knows how many objects follow; objects must be read
		// back in the same order they were written.
		out.writeInt(nObjects);
		for (int i = 0; i < nObjects; i++) {
			ExternalObject o = _externObjects.get(i);
			o.SaveData(context, arcVersion, out);
		}
	}

	public void LoadData(Activity context, int arcVersion, ObjectInputStream in)
			throws IOException {

		int nObjects = in.readInt();
		Log.d(TAG, "LoadData: nObjects = " + nObjects);
		for (int i = 0; i < nObjects; i++) {

			ExternalObject o = new ExternalObject(context);
			// An object whose LoadData returns false is not added, so the list can end up shorter
			// than the stored count.
			if (o.LoadData(context, arcVersion, in)) {
				_externObjects.add(o);
			}
		}
	}

	public void remove(int i) {
		// Later elements shift down by one, so indexes held from before this call point one past
		// their object.
		_externObjects.removeElementAt(i);
	}

	public void recycleImages() {
		for (ExternalObject o : _externObjects) {
			o.recycleImages();
		}
	}
}

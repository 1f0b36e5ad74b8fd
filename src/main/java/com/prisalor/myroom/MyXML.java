/*
 * Reads plist-style XML into nested HashMap and ArrayList values, and writes the same tags through
 * an XmlSerializer. readDict walks a dict's child elements as key and value pairs, and readArray
 * walks an array's child elements; both recurse into nested array and dict elements. integer, real
 * and string values are kept as their raw text String, and the get helpers parse them when read.
 * The writers follow each tag with a CRLF text node, which the reader skips because it moves only
 * between element nodes.
 */
package com.prisalor.myroom;

import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXParseException;
import org.xmlpull.v1.XmlSerializer;

public class MyXML
{
	/**
	 * Log tag for the parse trace written while reading.
	 */
	private static final String TAG = "test";
	
	public static final String PLIST = "plist";	
	public static final String INTEGER = "integer";
	public static final String REAL = "real";
	public static final String STRING = "string";
	public static final String DICT = "dict";
	public static final String ARRAY = "array";	
	
	public static void readXML(InputStream is, HashMap<String, Object> hashMap) throws Exception
	{
	 	try
	    {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or fetch the DTD that the saved files name, where
			// the parser supports switching them off
			try
			{
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch (ParserConfigurationException e)
			{
				// feature not supported by this parser
			}
		    DocumentBuilder db = dbf.newDocumentBuilder();
		    // Only SAXParseException is caught below, and other errors propagate. Parsing finishes
		    // before readDict runs, so a malformed file leaves hashMap untouched.
		    Document dom = db.parse(is);
		    Element docEle = dom.getDocumentElement(); // Element plist
		    // The first element under the plist root is read as the top-level dict.
		    Node dictNode = readFirstChildElement( docEle );
		    readDict(dictNode, hashMap);
	    }
		catch (SAXParseException ex)
	    {
	        ex.printStackTrace();
	    }    
	}

	private static Node readNextElement(Node fst)
	{
		// Skips text, comment and other non-element siblings; returns null when no element
		// follows.
		Node sib = fst.getNextSibling();
		while( sib != null && sib.getNodeType() != Node.ELEMENT_NODE )
			sib = sib.getNextSibling();
		return sib;
	}

	private static String readElementText(Node element)
	{
		// Only the first text child is used, so an empty value element yields null.
		Node text = element.getFirstChild();
		while( text != null && text.getNodeType() != Node.TEXT_NODE )
			text = text.getNextSibling();

		String str = null;
		if(text != null)
			str = text.getNodeValue();
		return str;
	}

	private static Node readFirstChildElement(Node parentNode)
	{
		Node fst = parentNode.getFirstChild();
		while( fst != null && fst.getNodeType() != Node.ELEMENT_NODE )
			fst = fst.getNextSibling();
		return fst;
	} 

	private static void readArray(Node arrayNode, ArrayList<Object> array)
	{
		Node valToken = readFirstChildElement(arrayNode);
		while(valToken != null)
		{
			String str = valToken.getNodeName();
			// Scalar values are stored as text, so numbers stay Strings until getIntAt or
			// getFloatAt parses them; elements with other names are skipped.
			if(str.equals(INTEGER) || str.equals(REAL) || str.equals(STRING))
			{
				str = readElementText(valToken);
				if(str != null)
					Log.d(TAG, str);
				else
					Log.d(TAG, "null");
				array.add(str);
			}
			else if(str.equals(ARRAY))
			{
				ArrayList<Object> newArray = new ArrayList<Object>();
				readArray(valToken, newArray);
				array.add(newArray);
			}
			else if(str.equals(DICT))
			{
				HashMap<String, Object> newHash = new HashMap<String, Object>();
				readDict(valToken, newHash);
				array.add(newHash);
			}
			valToken = readNextElement(valToken);
		}
	}

	private static void readDict(Node dictNode, HashMap<String, Object> dict)
	{
		Node keyToken = readFirstChildElement(dictNode);
		while(keyToken != null)
		{
			String str = keyToken.getNodeName();
			Log.d(TAG, str);
			// The key element's name is only logged, not checked; its text becomes the map key.
			str = readElementText(keyToken);
			Log.d(TAG, str);
			String key = str;
		
			// The value is taken as the next element after the key, so keys and values must
			// alternate.
			Node valToken = readNextElement(keyToken);
			str = valToken.getNodeName();
			Log.d(TAG, str);
			
			if(str.equals(INTEGER) || str.equals(REAL) || str.equals(STRING))
			{
				str = readElementText(valToken);
				if(str != null)
					Log.d(TAG, str);
				else
					Log.d(TAG, "null");
				// A repeated key overwrites the earlier value, as HashMap.put does, and an empty
				// value element stores null.
				dict.put(key, str);
			}
			else if(str.equals(ARRAY))
			{
				ArrayList<Object> array = new ArrayList<Object>();
				readArray(valToken, array);
				dict.put(key, array);
			}
			else if(str.equals(DICT))
			{
				HashMap<String, Object> newHash = new HashMap<String, Object>();
				readDict(valToken, newHash);
				dict.put(key, newHash);
			}		
			// The next key is read after the value element, so a value whose tag is of an unknown
			// type is dropped together with its key.
			keyToken = readNextElement(valToken);
		}
	}
	
	// write XML
	
	public static void startTag(XmlSerializer serializer, String name) throws Exception
	{
		// Uses an empty namespace, and the CRLF after each start and end tag puts them on separate
		// lines.
		serializer.startTag("", name);
		serializer.text("\r\n");
	}
	
	public static void endTag(XmlSerializer serializer, String name) throws Exception
	{
		serializer.endTag("", name);
		serializer.text("\r\n");
	}
	
	public static void writeValueTag(XmlSerializer serializer, String tagName, String value) throws Exception
	{
		serializer.startTag("", tagName);
		// The value becomes the element's text, and the trailing CRLF puts each value element on
		// its own line.
		serializer.text(value);
		serializer.endTag("", tagName);
		serializer.text("\r\n");
	}	
	
	public static void writeKeyTag(XmlSerializer serializer, String value) throws Exception
	{
		// Same as writeValueTag with the tag name key, the element readDict expects before each
		// value.
		serializer.startTag("", "key");
		serializer.text(value);
		serializer.endTag("", "key");
		serializer.text("\r\n");
	}
	
	
	public static int getInt(HashMap<String, Object> hm, String key)
	{
		Object obj = hm.get(key);
		// A missing key gives 0, while stored real text such as "2.5" makes Integer.parseInt throw
		// NumberFormatException.
		int result = 0;
		if(obj != null)
			result = Integer.parseInt((String) obj);
		return result;
	}
	
	public static float getFloat(HashMap<String, Object> hm, String key)
	{
		Object obj = hm.get(key);
		// A missing key gives 0; both "3" and "2.5" parse, to 3.0 and 2.5.
		float result =0.f;
		if(obj != null)
			result = Float.parseFloat((String) obj);
		return result;
	}
	
	public static String getString(HashMap<String, Object> hm, String key)
	{
		Object obj = hm.get(key);
		// A missing key and a key stored with null text both return null.
		String result = null;
		if(obj != null)
			result = (String)obj;
		return result;
	}
	
	
	public static int getIntAt(ArrayList<Object> array, int i)
	{
		// Unlike getInt there is no default: a null entry makes parseInt throw
		// NumberFormatException, and an index out of range throws IndexOutOfBoundsException.
		return Integer.parseInt( (String) array.get(i) );
	}
	
	public static float getFloatAt(ArrayList<Object> array, int i)
	{
		// Same rules as getIntAt, parsing float text instead, so "2.5" gives 2.5.
		return Float.parseFloat( (String) array.get(i) );
    }
}

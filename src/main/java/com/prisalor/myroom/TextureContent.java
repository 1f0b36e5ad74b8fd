package com.prisalor.myroom;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.prisalor.myroom.Viewer3D.MyApplication;
import com.prisalor.myroom.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlSerializer;

//content of objects that displays texture
public class TextureContent
{
	private final String TAG = "MyRoom";
	Bitmap m_bitmap = null;
	MyApplication app = MyApplication.getInstance();
	private int m_resId;	//Id of the resource that holds the texture
	public enum BmpType { NONE, ASSETS, SDCARD, DRAWABLE, CAMERA_PICTURE, URI };
	BmpType m_bmpType = BmpType.NONE;
	private String m_bmpPath; //texture file path to load the texture from (file system or assets)
	private boolean textureLoaded;

	public TextureContent()
	{
		m_bmpType = BmpType.NONE;
	}

	/**
	 * Only ASSETS, SDCARD and DRAWABLE are loaded here; NONE, CAMERA_PICTURE and URI fall through
	 * to the default bitmap.
	 */
	private Bitmap createBitmap(Context context)
	{
		Bitmap bitmap = null;

		if(m_bmpType == BmpType.ASSETS)
		{
			try
			{
				InputStream is = context.getAssets().open(m_bmpPath);
				bitmap = Utils.readBitmap(is);
			} catch (IOException e) 
			{
				// A failed asset read is only logged; the default bitmap below is used instead.
				e.printStackTrace();
			}
		}
		if(m_bmpType == BmpType.SDCARD)
		{
			bitmap = Utils.readBitmap(m_bmpPath);
		}
		if(m_bmpType == BmpType.DRAWABLE)
		{
			bitmap = Utils.getBitmapByResourceID(context, m_resId);
		}
		
		//return default bitmap in case something went wrong
		if(bitmap == null)
		{
			bitmap = app.getDefaultBitmap(context);
		}
		return bitmap;
	}

	public Bitmap getBitmap(Context context)
	{
		// this is to fetch the bitmap if scene serialization has been done
		// and subsequent loadData() was called
		if (m_bitmap == null || m_bitmap.isRecycled()){
			m_bitmap = createBitmap(context);
		}

		return m_bitmap;
	}

	//saves texture to a file in folderPath and writes its file name to the XML
	public void SaveXMLData(Activity context, XmlSerializer serializer
						, int iWall, int iRoom, int iPlane, String folderPath) throws Exception
	{
		String textureFileName = app.getTextureFileName(context, iWall, iRoom, iPlane);
		String path = folderPath + "/" + textureFileName;
		boolean bSave = false;

		// The loaded bitmap is written first, so a texture supplied only through putBitmap is
		// saved as long as it is still loaded.
		if(m_bitmap != null && !m_bitmap.isRecycled()) //check if bitmap is still loaded
		{
			Utils.writeBitmap(m_bitmap, path, null);
			bSave = true;
		}
		else if(m_bmpType == BmpType.ASSETS ||
				m_bmpType == BmpType.SDCARD ||
				m_bmpType == BmpType.DRAWABLE)
		{
			Bitmap bitmap = createBitmap(context);
			if(bitmap == null) return; //something went wrong - just skip this texture
			Log.d("SaveXMLData", "Texture Path " + path);
			Utils.writeBitmap(bitmap, path, null);
			// This bitmap was built only for writing and is not cached, so it is released here.
			bitmap.recycle();
			bSave = true;
		}
		// The texturePath key is written only when a file was written; loading treats a missing
		// key as no texture.
		if(bSave)
		{
			//save texture file name
			MyXML.writeKeyTag(serializer, "texturePath");
			MyXML.writeValueTag(serializer, "string", textureFileName);
		}
	}

	public void LoadXMLData(Activity context
								, HashMap<String, Object> xmlWall
								, int modelType)
	{
		MyApplication app = MyApplication.getInstance();
		String fileName = MyXML.getString(xmlWall, "texturePath");

		// Without a texturePath key, path and type keep their current values.
		if(fileName != null) //file specified to load
		{
			// Model types 1 and 2 read from the file system (project data folder or auto-save data
			// folder); 3 and 4 read from assets. Other values change nothing.
			if(modelType == 1 ||
					modelType == 2)
			{
				String texturePath;
				if(modelType == 1)
				{
					texturePath = app.getProjctFolderDataPath(context) + "/" + fileName;
				}
				else
				{
					texturePath = app.getAutoSaveFolderPath(context) + "/data/" + fileName;
				}
				m_bmpPath = texturePath;
				m_bmpType = BmpType.SDCARD;
			}
			else if(modelType == 3)
			{
				m_bmpPath = "templates/" + app.m_templateName + "/data/" + fileName;
				m_bmpType = BmpType.ASSETS;
			}
			else if(modelType == 4)
			{
				m_bmpPath = "sample/data/" + fileName;
				m_bmpType = BmpType.ASSETS;
			}
		}
	}
	
	//data archiving
	public void SaveData(Context context, ObjectOutputStream out, int iWall, int iPlane, int iRoom, int archiveVersion) throws IOException
	{
		String fileName = app.getTextureFileName(context, iWall, iRoom, iPlane);
		String textureFilePath = app.getProjctFolderDataPath(context) + "/" + fileName;
		
		//check if we have bitmap loaded
		if(m_bitmap != null && !m_bitmap.isRecycled())
		{
			out.writeInt(1);
			Utils.writeBitmap(m_bitmap, textureFilePath, null);
		}
		else if(m_bmpType == BmpType.ASSETS ||
				m_bmpType == BmpType.SDCARD ||
				m_bmpType == BmpType.DRAWABLE)
		{
			Bitmap bitmap = createBitmap(context); 
			if(bitmap == null) //something went wrong - just skip texture
			{
				out.writeInt(0); //texture is not set
			}
			else
			{
				out.writeInt(1);
				Utils.writeBitmap(bitmap, textureFilePath, null);
				bitmap.recycle();
			}
		}
		else
		{
			out.writeInt(0); //use this field to save info if texture was set and bitmap was saved to the file
		}
	}
	
	/**
	 * The type is set from modelType before the flag is read, so it changes even when no bitmap
	 * was saved.
	 */
	public void LoadData(Context context, ObjectInputStream in, int iWall, int iPlane, int archiveVersion, int modelType) throws IOException
	{
		String archiveDir;
		if(modelType == 1)
		{
			archiveDir = app.getProjctFolderDataPath(context);
			m_bmpType = BmpType.SDCARD;
		}
		else if(modelType == 3)
		{
			archiveDir = app.TemplatesArchiveDir(context);
			m_bmpType = BmpType.ASSETS;
		}
		else if(modelType == 4)
		{
			archiveDir = app.SampleArchiveDir(context);
			m_bmpType = BmpType.ASSETS;
		}
		else
		{
			Log.d("MyRoom", "TextureContent.LoadData: unknown model type");
			return;
		}
		// Reads the flag written by SaveData; on 0 the path keeps its previous value.
		int iBitmapSaved = in.readInt();
		if(iBitmapSaved == 1)
		{
			// iPlane -1 means no plane index, e.g. iWall 2 gives TextureContent_2.jpg, while
			// iPlane 0 gives TextureContent_2_0.jpg.
			if(iPlane == -1)
				m_bmpPath = archiveDir + File.separator + "TextureContent_" + iWall + ".jpg";
			else
				m_bmpPath = archiveDir + File.separator + "TextureContent_" + iWall + "_" + iPlane + ".jpg";
		}
	}
	
	public String getBmpPath()
	{
		return m_bmpPath;
	}
	
	public BmpType getBmpType()
	{
		return m_bmpType;
	}
	
	public void putBmpPath(String path, BmpType bmpType)
	{
		m_bmpPath = path;
		m_bmpType = bmpType;
		m_bitmap = null; // loaded from the new path on the next getBitmap
	}
	
	/**
	 * The reference is kept after recycling; getBitmap sees isRecycled() and rebuilds it.
	 */
	public void Clear()
	{
		//clear loaded textures
		if(m_bitmap != null && !m_bitmap.isRecycled())
			m_bitmap.recycle();
	}
	
	/**
	 * The bitmap is cached as given; the type and path are left unchanged.
	 */
	public void putBitmap(Bitmap bitmap)
	{
		m_bitmap = bitmap;
	}

	public void putDrawableId(int iResId, BmpType bmpType)
	{
		m_resId = iResId;
		m_bmpType = bmpType;
	}

	public int getResId()
	{
		return m_resId;
	}
}

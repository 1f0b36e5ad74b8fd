/*
 * Holds texture grid items grouped by integer category, with one shared instance reached through
 * getInstance. addTextureByCategory creates a category's vector on first use and appends to it.
 * get returns that same vector, so changes made by callers show up in the store, and clear drops
 * every category at once.
 */
package com.prisalor.myroom;

import java.util.HashMap;
import java.util.Vector;

//singleton
public class TextureGridData 
{
	private HashMap<Integer, Vector<TexturesGridItem>> _textures; 
	/**
	 * Created when the class loads; the constructor is public, so other instances can also be
	 * made.
	 */
	private static TextureGridData _instance = new TextureGridData();
	
	public TextureGridData()
	{
		_textures = new HashMap<Integer, Vector<TexturesGridItem>>();
	}
	
	public static TextureGridData getInstance()
	{
		return _instance;
	}
	
	public void addTextureByCategory(int textureCategory, TexturesGridItem newItem)
	{
		Vector<TexturesGridItem> list = null;
		if(_textures.containsKey(textureCategory))
		{
			list = _textures.get(textureCategory);
		}
		else
		{
			list = new Vector<TexturesGridItem>();
			_textures.put(textureCategory, list);
		}
		// Duplicates are not checked, so adding the same item twice stores it twice.
		list.add(newItem);
	}
	
	//returns null if there is no such category in the data
	public Vector<TexturesGridItem> get(int textureCategory)
	{
		// Stays null when the category was never added or after clear; an empty vector is never
		// returned for a missing category.
		Vector<TexturesGridItem> result = null;
		if(_textures.containsKey(textureCategory))
		{
			result = _textures.get(textureCategory);
		}
		return result;
	}
	
	public boolean contains(int textureCategory)
	{
		return _textures.containsKey(textureCategory);
	}

	public void clear()
	{
		_textures.clear();
	}
}

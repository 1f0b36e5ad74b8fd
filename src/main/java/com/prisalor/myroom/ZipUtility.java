/*
 * Packs a folder tree into one zip file and extracts an archive into a folder. zipDirectory walks
 * the tree through addFolder, which builds each entry name from its parent's prefix. Both
 * directions stream bytes through copy with a 4096-byte buffer. Every stream is closed in a
 * finally block, so an exception mid-entry still releases the file handles.
 */
package com.prisalor.myroom;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zips a folder and unzips an archive. Entry names are relative to the zipped folder, e.g.
 * "data/MyRoomData.plist" for a project folder.
 */
public class ZipUtility
{
	private static final int BUFFER_SIZE = 4096;

	public static void zipDirectory(String dir, String zipFile) throws IOException
	{
		ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
		try
		{
			// The empty prefix keeps the root folder's own name out of the entries, so dir/a/b.txt
			// is stored as a/b.txt.
			addFolder(zos, new File(dir), "");
		}
		finally
		{
			zos.close();
		}
	}

	private static void addFolder(ZipOutputStream zos, File folder, String prefix) throws IOException
	{
		File[] files = folder.listFiles();
		// listFiles gives null when folder is not a directory or cannot be read.
		if (files == null)
			throw new IOException("not a folder: " + folder);
		for (File f : files)
		{
			String name = prefix + f.getName();
			if (f.isDirectory())
			{
				// Folders get no entry of their own, only a prefix for their files, so empty
				// folders are not stored.
				addFolder(zos, f, name + "/");
			}
			else
			{
				zos.putNextEntry(new ZipEntry(name));
				InputStream in = new BufferedInputStream(new FileInputStream(f));
				try
				{
					copy(in, zos);
				}
				finally
				{
					in.close();
				}
				zos.closeEntry();
			}
		}
	}

	public static void unzip(String zipFile, String destDir) throws IOException
	{
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
		try
		{
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null)
			{
				File f = new File(destDir, entry.getName());
				if (entry.isDirectory())
				{
					f.mkdirs();
				}
				else
				{
					// Parents are created because a file entry can come before, or without, an
					// entry for its folder.
					f.getParentFile().mkdirs();
					OutputStream out = new BufferedOutputStream(new FileOutputStream(f));
					try
					{
						// ZipInputStream's read returns -1 at the end of the current entry, so
						// copy stops there and not at the archive's end.
						copy(zis, out);
					}
					finally
					{
						out.close();
					}
				}
				zis.closeEntry();
			}
		}
		finally
		{
			zis.close();
		}
	}

	/**
	 * Neither stream is closed here; the callers own them.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[BUFFER_SIZE];
		int n;
		while ((n = in.read(buffer)) != -1)
			out.write(buffer, 0, n);
	}
}

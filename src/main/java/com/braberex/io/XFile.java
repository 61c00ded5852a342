/*
 * Gives path-named byte files that are read from an in-memory cache, then a record store, then a
 * bundled resource, and written through a buffer. A file opened with mode 2 collects bytes in
 * memory, and close puts them into the static cache and into a record store named from the path's
 * hash, so a later open of that path finds them. Other modes load the whole content at
 * construction and serve it by moving a read position.
 */
package com.braberex.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

public class XFile
{
	/**
	 * Path-to-bytes cache shared by every instance; filled by close and by record store loads, and
	 * no entry is removed in this class.
	 */
	private static final Hashtable store = new Hashtable();

	private String name;
	private byte[] data;
	private int pos;

	private ByteArrayOutputStream out;
	private int mode;

	/**
	 * The path is normalized first so cache, record store and resource lookups all use the same
	 * key; a read-mode open throws IOException when no source has the path.
	 */
	public XFile(String pathName, int mode) throws IOException
	{
		this.name = normalize(pathName);
		this.mode = mode;
		this.pos = 0;

		// Mode 2 creates a new file; any other mode reads existing data
		if (mode == 2)
		{
			this.out = new ByteArrayOutputStream();
			this.data = new byte[0];
		}
		else
		{
			byte[] b = (byte[]) store.get(this.name);
			if (b == null)
				b = loadRms(this.name);
			if (b == null)
				b = loadResource(this.name);
			if (b == null)
				throw new IOException();
			this.data = b;
		}
	}

	/**
	 * Always opens for reading (mode 1); e.g. dir "data" and file "a.bin" become "/data/a.bin"
	 * after normalize.
	 */
	public XFile(String dir, String file) throws IOException
	{
		this(join(dir, file), 1);
	}

	private static String join(String dir, String file)
	{
		if (dir == null || dir.length() == 0)
			return file;
		if (file == null || file.length() == 0)
			return dir;
		StringBuffer s = new StringBuffer();
		s.append(dir);
		if (!dir.endsWith("/"))
			s.append('/');
		s.append(file);
		return s.toString();
	}

	/**
	 * Turns backslashes into slashes, keeps a single leading slash and adds one if absent: a path
	 * like \a\b gives "/a/b", "//x" gives "/x", and null or "" gives "/".
	 */
	private static String normalize(String s)
	{
		if (s == null || s.length() == 0)
			return "/";
		String r = s.replace('\\', '/');
		while (r.startsWith("//"))
			r = r.substring(1);
		if (!r.startsWith("/"))
		{
			StringBuffer sb = new StringBuffer();
			sb.append('/');
			sb.append(r);
			r = sb.toString();
		}
		return r;
	}

	private static String rmsName(String path)
	{
		// Masking the sign bit keeps the number non-negative; e.g. a hash of -1 yields
		// "XF2147483647".
		int h = path.hashCode() & 0x7fffffff;
		StringBuffer sb = new StringBuffer();
		sb.append("XF");
		sb.append(h);
		return sb.toString();
	}

	private static InputStream openResource(String path)
	{
		try
		{
			return new Object().getClass().getResourceAsStream(path);
		}
		catch (Throwable t)
		{
		}
		return null;
	}

	private static byte[] loadResource(String path)
	{
		InputStream in = null;
		try
		{
			in = openResource(path);
			// Falls back to the name without its leading slash when the absolute lookup finds
			// nothing.
			if (in == null && path.startsWith("/"))
				in = openResource(path.substring(1));
			if (in == null)
				return null;

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[512];
			int n;
			// read returns -1 at end of stream, which ends the loop; any error makes the method
			// return null.
			while ((n = in.read(b)) > 0)
				out.write(b, 0, n);
			return out.toByteArray();
		}
		catch (Throwable t)
		{
			return null;
		}
		finally
		{
			try
			{
				if (in != null)
					in.close();
			}
			catch (Throwable ignored)
			{
			}
		}
	}

	private static byte[] loadRms(String path)
	{
		RecordStore rs = null;
		try
		{
			// Passing false means a missing store is not created; the resulting exception is
			// caught and reported as null.
			rs = RecordStore.openRecordStore(rmsName(path), false);
			if (rs == null)
				return null;
			if (rs.getNumRecords() <= 0)
				return null;
			// Only record 1 holds file content; the copy is cached so later opens of the path skip
			// the record store.
			byte[] b = rs.getRecord(1);
			store.put(path, b);
			return b;
		}
		catch (Throwable t)
		{
			return null;
		}
		finally
		{
			try
			{
				if (rs != null)
					rs.closeRecordStore();
			}
			catch (Throwable ignored)
			{
			}
		}
	}

	private static void saveRms(String path, byte[] b) throws IOException
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(rmsName(path), true);
			// Creates the store if needed and writes the bytes as record 1, replacing earlier
			// content.
			if (rs.getNumRecords() <= 0)
				rs.addRecord(b, 0, b.length);
			else
				rs.setRecord(1, b, 0, b.length);
		}
		catch (Throwable t)
		{
			throw new IOException();
		}
		finally
		{
			try
			{
				if (rs != null)
					rs.closeRecordStore();
			}
			catch (Throwable ignored)
			{
			}
		}
	}

	private static byte[] load(String path)
	{
		byte[] b = loadRms(path);
		if (b != null)
			return b;
		return loadResource(path);
	}

	/**
	 * A record store hit also fills the cache through loadRms; a resource hit is not cached.
	 */
	public static boolean exists(String pathName)
	{
		String p = normalize(pathName);
		if (store.get(p) != null)
			return true;
		if (loadRms(p) != null)
			return true;
		return loadResource(p) != null;
	}

	public int available()
	{
		if (data == null)
			return 0;
		int n = data.length - pos;
		return n < 0 ? 0 : n;
	}

	/**
	 * All or nothing: if fewer than count bytes remain it throws and leaves pos unchanged, e.g.
	 * with 10 bytes and pos 8 a read of 3 fails.
	 */
	public int read(byte[] b, int offset, int count) throws IOException
	{
		if (b == null || count <= 0)
			return 0;
		if (data == null)
			throw new IOException();
		if (data.length - pos < count)
			throw new IOException();
		System.arraycopy(data, pos, b, offset, count);
		pos += count;
		return count;
	}

	/**
	 * Buffers bytes in any mode, but only close in mode 2 keeps them.
	 */
	public int write(byte[] b, int offset, int count) throws IOException
	{
		if (out == null)
			out = new ByteArrayOutputStream();
		if (b != null && count > 0)
			out.write(b, offset, count);
		return count;
	}

	public void close() throws IOException
	{
		if (mode == 2 && out != null)
		{
			byte[] bb = out.toByteArray();
			store.put(name, bb);
			saveRms(name, bb);
		}
	}
}

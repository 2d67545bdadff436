/*
 * Sends form posts to one ad server url and downloads files from lists of mirror urls, each call
 * on a new thread that reports to a ServerListener. Every call takes a fresh id from a shared
 * counter and returns it at once, so callers match later callbacks by id. A request ends in
 * ServerResponce or ServerFail. A download ends in DownloadCompleted or DownloadFailed, after any
 * DownloadProgress. Downloads are written to a .part file, which matches checks before it replaces
 * the target.
 */
package com.obvovel.AdSystem;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Talks to the ad server: form requests and file downloads, each on its own background thread,
 * reported to a ServerListener from that thread under the id the call returned.
 */
class Server
{
	private final String url;
	private final ServerListener listener;
	/**
	 * Shared by every thread that starts a call; only nextID touches it, under the object's lock.
	 */
	private int lastID = 0;

	Server(String url, ServerListener listener)
	{
		this.url = url;
		this.listener = listener;
	}

	private synchronized int nextID()
	{
		// Pre-increment, so the first id handed out is 1.
		return ++lastID;
	}

	/**
	 * Sends the fields as they are at the call, as a form-encoded POST to the server's url.
	 */
	int SendRequest(HashMap<String, String> data)
	{
		final int id = nextID();
		final HashMap<String, String> fields = new HashMap<String, String>(data);
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				String responce;
				try
				{
					responce = post(fields);
				} catch (Exception e)
				{
					// Any exception from post, including its own non-200 IOException, ends the
					// call here, so ServerResponce is not sent for this id.
					listener.ServerFail(id, e);
					return;
				}
				listener.ServerResponce(id, responce);
			}
		}).start();
		return id;
	}

	private String post(HashMap<String, String> fields) throws IOException
	{
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> field : fields.entrySet())
		{
			// Fields are joined as key=value pairs with & in map order, and a null value leaves
			// just key=; for example {a: "x y", b: null} becomes a=x+y&b= (or b=&a=x+y).
			if (form.length() > 0)
				form.append('&');
			form.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=');
			if (field.getValue() != null)
				form.append(URLEncoder.encode(field.getValue(), "UTF-8"));
		}
		byte[] body = form.toString().getBytes("UTF-8");
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try
		{
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// The body length is known beforehand, so the request goes out with a fixed
			// Content-Length instead of being buffered or chunked.
			connection.setFixedLengthStreamingMode(body.length);
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream responce = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;)
				responce.write(buffer, 0, n);
			in.close();
			// Bytes are gathered first and decoded once as UTF-8, so a multibyte character split
			// across two reads stays whole.
			return responce.toString("UTF-8");
		} finally
		{
			connection.disconnect();
		}
	}

	int downloadFile(String[] urls, String path, Context context, String crc)
	{
		// Uses the Server's own listener, with overwrite off, so an existing file that passes the
		// CRC check is kept.
		return downloadFile(urls, path, context, crc, false, listener);
	}

	/**
	 * Tries each url in turn into a temporary file beside path, checks the CRC32 (hex) when one is
	 * given, and moves the file to path. A file already at path is kept unless overwrite is set.
	 */
	int downloadFile(final String[] urls, final String path, Context context, final String crc,
			final boolean overwrite, final ServerListener downloadListener)
	{
		final int id = nextID();
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				File file = new File(path);
				// With overwrite off, a file already present that passes matches counts as done at
				// once, and no download is made; with an empty crc, any existing file passes.
				if (!overwrite && file.exists() && matches(file, crc))
				{
					downloadListener.DownloadCompleted(id, path);
					return;
				}
				// Each mirror writes to path plus .part, so a broken or wrong download never
				// replaces path; for example, levels.dat is first written as levels.dat.part.
				File temp = new File(path + ".part");
				String error = "no url";
				for (String fileUrl : urls)
				{
					try
					{
						fetch(fileUrl, temp, id, downloadListener);
						if (!matches(temp, crc))
							throw new IOException("CRC mismatch for " + fileUrl);
						// An existing target is deleted first. If that delete or the rename fails,
						// this url counts as failed and the next url is tried.
						if (file.exists() && !file.delete() || !temp.renameTo(file))
							throw new IOException("cannot move the download to " + path);
						downloadListener.DownloadCompleted(id, path);
						return;
					} catch (IOException e)
					{
						Log.d("ADSystem", "Download failed: " + e);
						error = e.toString();
						// The partial file is removed so the next url starts from an empty file.
						temp.delete();
					}
				}
				// Reached when every url failed, with only the last failure's text; an empty url
				// list reports "no url".
				downloadListener.DownloadFailed(id, error);
			}
		}).start();
		return id;
	}

	private static void fetch(String fileUrl, File temp, int id, ServerListener downloadListener) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(fileUrl).openConnection();
		try
		{
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode() + " from " + fileUrl);
			// getContentLength gives -1 when the server sends no length, and then no progress is
			// reported.
			long length = connection.getContentLength();
			// The parent directories are created, because FileOutputStream needs them to exist.
			temp.getParentFile().mkdirs();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			try
			{
				byte[] buffer = new byte[8192];
				long done = 0;
				int percent = -1;
				for (int n; (n = in.read(buffer)) > 0;)
				{
					out.write(buffer, 0, n);
					done += n;
					// Progress is sent only when the whole percent changes; for a 20000-byte file
					// read in 8192-byte chunks, the reports are 40 (8192*100/20000), 81 and then
					// 100.
					if (length > 0 && done * 100 / length != percent)
					{
						percent = (int) (done * 100 / length);
						downloadListener.DownloadProgress(id, percent);
					}
				}
			} finally
			{
				out.close();
				in.close();
			}
		} finally
		{
			connection.disconnect();
		}
	}

	/**
	 * True when no CRC is given, or the file's CRC32 equals the hex value in any case.
	 */
	private static boolean matches(File file, String crc)
	{
		if (crc == null || crc.length() == 0)
			return true;
		try
		{
			CRC32 sum = new CRC32();
			InputStream in = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;)
				sum.update(buffer, 0, n);
			in.close();
			// The text is parsed as a hex long, so "1f" and "1F" both pass only for a file whose
			// CRC32 is 31; text that isn't hex fails the check instead of throwing.
			return Long.parseLong(crc, 16) == sum.getValue();
		} catch (IOException e)
		{
			// A missing or unreadable file counts as a mismatch.
			return false;
		} catch (NumberFormatException e)
		{
			return false;
		}
	}
}

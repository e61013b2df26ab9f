package org.nikkii.embedhttp;

import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Stand-in for org.nikkii.embedhttp.LocalFileServer (embedded HTTP file server, served by no registry):
 * serves the files under a root directory on localhost, handing on to NanoHTTPD.
 */
public class LocalFileServer extends NanoHTTPD {

	private static final String TAG = "LocalFileServer";
	private static boolean printLog;
	private static LocalFileServer server;

	private final File root;

	private LocalFileServer(File root, int port) {
		super("127.0.0.1", port);
		this.root = root;
	}

	public static void setPrintLog(boolean print) {
		printLog = print;
	}

	/** Starts serving root on 127.0.0.1:port; a server already running is stopped first. */
	public static synchronized void start(String root, int port) throws IOException {
		if (server != null) {
			server.stop();
		}
		server = new LocalFileServer(new File(root), port);
		server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
	}

	@Override
	public Response serve(IHTTPSession session) {
		String uri = session.getUri();
		File file = new File(root, uri);
		if (printLog) {
			Log.d(TAG, session.getMethod() + " " + uri);
		}
		try {
			if (!uri.contains("..") && file.isFile()) {
				return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(uri),
						new FileInputStream(file), file.length());
			}
		} catch (IOException e) {
			Log.e(TAG, "read " + file, e);
		}
		return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
	}
}

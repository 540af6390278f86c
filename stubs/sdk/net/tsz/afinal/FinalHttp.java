// Stand-in for afinal's FinalHttp: only download(), a plain HttpURLConnection GET to a file.
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.tsz.afinal.http.AjaxCallBack;

public class FinalHttp {
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Downloads url into target on a background thread; with isResume an existing partial file is
	 * continued when the server answers a Range request with 206. The callback runs on the main
	 * thread.
	 */
	public void download(final String url, final String target, final boolean isResume,
			final AjaxCallBack<File> callBack) {
		// Starts one thread per call and returns nothing, unlike afinal, which returns an
		// HttpHandler that can stop the download; onStart and onLoading are never called.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final File file = new File(target);
				int code = 0;
				try {
					if (file.getParentFile() != null) {
						file.getParentFile().mkdirs();
					}
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					long have = file.length();
					if (isResume && have > 0) {
						conn.setRequestProperty("Range", "bytes=" + have + "-");
					}
					code = conn.getResponseCode();
					if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
						conn.disconnect();
						throw new IOException("HTTP " + code);
					}
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(file, code == HttpURLConnection.HTTP_PARTIAL);
					try {
						byte[] buf = new byte[8192];
						int n;
						while ((n = in.read(buf)) != -1) {
							out.write(buf, 0, n);
						}
					} finally {
						out.close();
						in.close();
						conn.disconnect();
					}
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							callBack.onSuccess(file);
						}
					});
				} catch (final IOException e) {
					final int errorNo = code;
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							callBack.onFailure(e, errorNo, e.getMessage());
						}
					});
				}
			}
		}).start();
	}
}

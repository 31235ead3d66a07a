/*
 * Fetches a URL's text through JalvilixNetwork.wgetText on an AsyncTask, but each asyncWget blocks
 * on get() until the task finishes, so callers receive the text directly. The task uses its
 * timeout as both the socket and the connect limit and makes three tries. A one-element argument
 * array uses the default SDK user agent, and a two-element one passes the second element as the
 * user agent.
 */
package com.jalvilix.androidsdk.util;

import android.os.AsyncTask;

import java.util.concurrent.ExecutionException;

public class JalvilixAsyncUtil {

	public static String asyncWget(String urlString, int timeout) {
		String text = null;
		try {
			String[] params = { urlString };
			// Interruption or a failure inside the task is printed, and null is returned.
			text = (String) new JalvilixAsyncUtilNetwork(timeout).execute(params).get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return text;
	}

	public static String asyncWget(String urlString, int socketTimeout, String userAgent) {
		String text = null;
		try {
			String[] params;
			if (userAgent != null) {
				params = new String[] { urlString, userAgent };
			} else {
				// An empty user agent makes the fetch skip setting the User-Agent header, unlike
				// the one-argument path, which sends the SDK's.
				params = new String[] { urlString, "" };
			}
			text = (String) new JalvilixAsyncUtilNetwork(socketTimeout).execute(params).get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return text;
	}

	private static class JalvilixAsyncUtilNetwork extends AsyncTask {
		private int timeout;

		protected JalvilixAsyncUtilNetwork(int timeout) {
			this.timeout = timeout;
		}

		/**
		 * Called from onPostExecute with the fetched text. Does nothing here.
		 * 
		 * @param result the fetched text
		 */
		protected void handleResult(String result) {
		}

		/**
		 * Performs the fetch.
		 * 
		 * @param args the address, optionally followed by a user-agent string
		 * @return the fetched text
		 */
		protected String fetch(String... args) {
			String result = "";
			if (args.length == 1) {
				result = JalvilixNetwork.wgetText(args[0], 3, timeout, timeout);
			} else {// Supply user-agent string
				result = JalvilixNetwork.wgetText(args[0], 3, timeout, timeout, args[1]);
			}

			return result;
		}

		@Override
		protected Object doInBackground(Object... args) {
			// The cast holds because execute receives a String[], which becomes the varargs array
			// itself.
			return fetch((String[]) args);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleResult((String) result);
		}
	}
}

/*
 * Joins a map's entries into one query text, percent-encoding each name and value as UTF-8 so that
 * a space becomes '+'. The text is built once in the constructor.
 */
package com.jalvilix.intent.player;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * A URL query built from a map of parameters.
 */
public class QueryString {

	private final StringBuilder query = new StringBuilder();

	/**
	 * Encodes each name and value as UTF-8, in the map's order. An empty value gives "name=".
	 */
	public QueryString(Map<String, String> params) throws UnsupportedEncodingException {
		for (Map.Entry<String, String> param : params.entrySet()) {
			// The separator goes before every entry but the first, so no trailing '&' is left.
			if (query.length() > 0)
				query.append('&');
			query.append(URLEncoder.encode(param.getKey(), "UTF-8"))
					.append('=')
					.append(URLEncoder.encode(param.getValue(), "UTF-8"));
		}
	}

	/**
	 * Returns "k=v&k2=v2", or "" for an empty map.
	 */
	@Override
	public String toString() {
		return query.toString();
	}
}

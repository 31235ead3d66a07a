package com.jalvilix.androidsdk.util;

import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.jalvilix.androidsdk.JalvilixCoreSDK;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class JalvilixNetwork {

	private static final String LOG_TAG = "Util.JalvilixNetwork";
	/**
	 * Shared by all requests: openStreamWithRetries and getHead attach it to each new client. It
	 * is replaced only by fetches made with sendcookie true.
	 */
	private static CookieStore cookieStore = null;
	/** The most redirects one request follows, as java.net's HTTP client does by default. */
	private static final int MAX_REDIRECTS = 20;

	/**
	 * Opens a stream to the address using the default user agent.
	 */
	private static InputStream openStream(String address, int tries, boolean sendcookie, int soTimeout, int connectTimeout) {
		return openStreamWithRetries(address, tries, sendcookie, soTimeout, connectTimeout, buildUserAgent());

	}

	/**
	 * Opens a stream to the address, following redirects and retrying on timeouts
	 * and unknown hosts. Gzip encoded content is decompressed.
	 */
	private static InputStream openStreamWithRetries(String address, int tries, boolean sendcookie, int soTimeout, int connTimeout, String userAgent) {
		InputStream value = null;
		// tries is the total number of attempts, not extra retries. Zero or less fetches nothing.
		if(tries < 1) {
		    AnvtLog.e(LOG_TAG, "Zero or less numMaxTry?? "+tries);
		    return null;
		} 
		// Only addresses starting with "http" pass this check, which covers https.
		if(address.startsWith("http")){
		    HttpParams params = new BasicHttpParams();
		    // Redirects are followed by hand below, so each Location is resolved against the
		    // current address and cookies are saved on every hop.
		    params.setParameter("http.protocol.handle-redirects", false);

		    //Set the timeout in milliseconds until a connection is established.
		    //Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
		    if (connTimeout > 0) {
		        HttpConnectionParams.setConnectionTimeout(params, connTimeout);
		    }
		    if (soTimeout > 0) {
		        HttpConnectionParams.setSoTimeout(params, soTimeout);
		    }

		    //indicate if there is a redirect header
		    org.apache.http.Header loc = null;
		    HttpResponse response=null;
		    InputStream is = null;
		    int attempt = 0;
		    int redirects = 0;
		    DefaultHttpClient mClient = null;
		    String nextUrl = address;
		    try{
		    	
		        while (attempt < tries) {
		        	
		        	URI mUri;
		            try{
		                mUri = new URI(nextUrl);
		                // Gives the request a target host even when java.net.URI parses none.
		                mUri = fixUriHost(mUri, nextUrl);
		            }catch (URISyntaxException e) {
		                return value;
		            }

		            try {
		                // Execute...
		                mClient = new DefaultHttpClient(params);
		                if(cookieStore != null){
		                	mClient.setCookieStore(cookieStore);
		                }
		                HttpGet mGet = new HttpGet(mUri);                       
		                // Gzip is requested explicitly, so the body is decompressed below rather
		                // than by the client.
		                mGet.addHeader("Accept-Encoding", "gzip");
		                if(userAgent != null && !userAgent.isEmpty()){
		                	mGet.setHeader("User-Agent", userAgent);
		                }
		                
		                response = mClient.execute(mGet); 

		                /*
		                 * check for redirect header
		                 */
		                loc = response.getFirstHeader("location");
		                
		                // save cookies...
		                if (sendcookie) {
		                	cookieStore =  mClient.getCookieStore();
		                }
		                
		                // A Location header, matched in any case, means another hop. Without one,
		                // this response is the final one.
		                if (loc == null) {
		                    break;
		                }
		                nextUrl = resolveUrl(nextUrl, loc.getValue());
		                
		                if (nextUrl == null || ++redirects > MAX_REDIRECTS) {
		                    AnvtLog.e(LOG_TAG, "Unable to redirect request. " + loc.getValue());
		                    return null;
		                } else {
		                    // A redirect does not use up an attempt. Only the failures below
		                    // advance the counter; MAX_REDIRECTS ends a redirect cycle.
		                    continue;
		                }
		            } catch (java.net.SocketTimeoutException | org.apache.http.conn.ConnectTimeoutException e) {
		                AnvtLog.e(LOG_TAG, "Socket timed out while downloading: " + nextUrl);

		                // If we modified the "running" then leave.
		                if (!JalvilixCoreSDK.running) return null;
		            } catch (java.net.UnknownHostException e) {
		                AnvtLog.e(LOG_TAG, "Request has failed: " + e.getMessage());
		            } catch (IllegalArgumentException e){
		            	AnvtLog.e(LOG_TAG, "Invalid address: " + nextUrl);
		            	return null;
		            } 

		            if (attempt >= tries) return null;

		            // Only timeouts (socket or connect) and unknown hosts reach here. Each failed
		            // attempt, the last one included, sleeps 500 ms, so 3 failed tries spend about
		            // 1.5 s asleep.
		            // Retrying stops as soon as JalvilixCoreSDK.running is false. Other I/O errors
		            // end the loop through the outer catch.
		            if (!JalvilixCoreSDK.running) return null;
		            UtilityFunctions.sleep(500);
		            AnvtLog.d(LOG_TAG, "Retrying...");
		            attempt++;
		        }
		    }catch(ClientProtocolException e){
		        e.printStackTrace();
		        return null;
		    }catch(IllegalStateException e){
		        e.printStackTrace();
		        return null;
		    } catch(IOException e) {
		        e.printStackTrace();
		        return null;
		    }

		    // A response that still redirects, kept when the attempts ran out, is not the content.
		    if (response == null || loc != null) return null;
		    if (null == mClient) return null;

		    HttpEntity mentity = response.getEntity();


		    // Statuses of 400 and above give null. Any other final response returns its body.
		    if (response.getStatusLine().getStatusCode() >= 400) {
		            AnvtLog.d(LOG_TAG, "Request has failed: HTTP " + response.getStatusLine().getStatusCode() + " from: " + nextUrl);
		        return null;
		    } else {
		        if(mentity!=null){
		            try {
		                is = mentity.getContent();
		                Header contentEncoding = response.getFirstHeader("Content-Encoding");

		                // Callers always read plain bytes. The caller owns the returned stream and
		                // must close it.
		                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
		                    is = new GZIPInputStream(is);
		                }

		                value = is;
		            } catch (ClientProtocolException e) {
		                 e.printStackTrace();
		            } catch (IllegalStateException e) {
		                 e.printStackTrace();
		            } catch (IOException e) {
		                e.printStackTrace();
		            }
		        } else {
		            value = null;
		        }
		    }
		}else{
		    AnvtLog.e(LOG_TAG, "Bad URL: no http: " + address);
		    value = null;
		}

		return value;
	}

	/**
	 * Posts a string body to the address.
	 * 
	 * @param urlString
	 * @param args
	 * @param contentType
	 * @return the response stream, or null on failure
	 */
	private static InputStream postStringStream(String urlString, String args, String contentType) {
		DefaultHttpClient mClient = new DefaultHttpClient();
		HttpPost mPost = new HttpPost(urlString);
		mPost.setHeader("Content-Type", contentType);
		try {
			// The body is sent as UTF-8. This client sets no timeouts, so the library defaults
			// apply.
			mPost.setEntity(new StringEntity(args, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		return executeRequest(mClient, mPost);
	}
	
	/**
	 * Posts URL encoded form parameters to the address.
	 * 
	 * @param address
	 * @param args
	 * @param contentType
	 * @return the response stream, or null on failure
	 */
	private InputStream postFormStream(String address, List args, String contentType) {
		DefaultHttpClient mClient = new DefaultHttpClient();
		HttpPost mPost = new HttpPost(address);
		mPost.setHeader("Content-Type", contentType);
		try {
			// Without a charset argument, the form is encoded with the library's default charset.
			mPost.setEntity(new UrlEncodedFormEntity(args));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		return executeRequest(mClient, mPost);
	}

	/**
	 * Executes the request with the SDK user agent.
	 * 
	 * @param mClient
	 * @param req
	 * @return the response stream, or null on failure
	 */
	private static InputStream executeRequest(DefaultHttpClient mClient, HttpUriRequest req) {
		InputStream value = null;
		
		if(mClient == null)AnvtLog.e(LOG_TAG, "Null http client?");
		else try {
			req.setHeader("User-Agent", JalvilixCoreSDK.getSDKVersionLong()+" (Linux; Android "+android.os.Build.VERSION.RELEASE+"; "+android.os.Build.MODEL+")");
			
			HttpResponse response = mClient.execute(req);
			if(response != null){
				HttpEntity mEntity = response.getEntity();
				// Error statuses are only logged. A body is returned only for statuses below 400.
				if (response.getStatusLine().getStatusCode() >= 400) {
		            AnvtLog.d(LOG_TAG, "Request has failed: HTTP " + response.getStatusLine().getStatusCode() + " from: " + req.getRequestLine());
		        } else if (mEntity != null) {
		        	value = mEntity.getContent();
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return value;
	}
	
	private static String buildUserAgent(){
		// The trailing space is part of the header value whenever a caller does not supply its own
		// user agent.
		return JalvilixCoreSDK.getSDKVersionLong()+" (Linux; Android "+android.os.Build.VERSION.RELEASE+"; "+android.os.Build.MODEL+") ";
	}

	/**
	 * Takes a URL address and a HTTP redirect Location, and returns the full
	 * form URL as string
	 */
	private static String resolveUrl(String base, String location) {
	    // Returns null when base or location cannot be parsed. A location that starts with neither
	    // "/" nor "." must be a full URL.
	    String ret = null;
	    try{
	        if (location.startsWith("/")) {
	            // Absolute root location
	            URL baseUrl = new URL(base);
	            ret = new URL(baseUrl.getProtocol(), baseUrl.getHost(), baseUrl.getPort(), location).toString();
	        } else if(location.startsWith(".")){
	            // Relative, resolved against the base's directory
	            URL baseUrl = new URL(base);
	            ret = new URL(baseUrl, location).toString();
	        } else {
	            // Full URL
	            ret = new URL(location).toString();
	        }
	    } catch(java.net.MalformedURLException ex) { }
	    return ret;
	}

    /**
     * When URI.getHost() returns null, sets the URI's host field through reflection
     * to the host parsed from the source URL.
     */
    private static URI fixUriHost(URI uri, String sourceUrl) {
        try {
            String host = uri.getHost();
            // java.net.URI leaves the host null when the authority does not parse as a server
            // host, e.g. one with underscores. The host parsed by java.net.URL is then written
            // into URI's private field. Any reflection or parsing failure is logged and the uri is
            // returned as it is.
            if (host == null) {
                Field hostField = URI.class.getDeclaredField("host");
                hostField.setAccessible(true);
                URL url = new URL(sourceUrl);
                hostField.set(uri, url.getHost());
            }
        } catch (java.lang.IllegalArgumentException e) {
            Log.w(LOG_TAG, "Currupted URI class", e);
        } catch (IllegalAccessException e) {
            Log.w(LOG_TAG, "Currupted URI class", e);
        } catch (NoSuchFieldException e) {
            Log.w(LOG_TAG, "Currupted URI class", e);
        } catch (MalformedURLException e) {
            Log.w(LOG_TAG, "Currupted URL ", e);
        }
        return uri;
    }
    
    /**
	 * Encodes the address, or returns it unchanged if it cannot be encoded.
	 * 
	 * @param address
	 * @return the encoded address
	 */
	public static String encodeURI(String address){
		// The path, query and fragment keep their escapes, so an escaped "&", "=" or "/" stays
		// escaped, and only characters illegal in a URI are quoted in them. So "a%20b" and "a b"
		// both come out as "a%20b", never encoded twice.
		Uri uri = android.net.Uri.parse(address);
		String scheme = uri.getScheme();
		String authority = uri.getAuthority();
		String path = uri.getEncodedPath();
		String query = uri.getEncodedQuery();
		String frag = uri.getEncodedFragment();
		String rest = (path == null ? "" : path) + (query == null ? "" : "?" + query) + (frag == null ? "" : "#" + frag);
		
		
		URI dest;
		try{
			dest = new URI(new URI(scheme,authority,null,null,null) + Uri.encode(rest, "%/?#@!$&'()*+,;=:"));
			return dest.toString();
		} catch (URISyntaxException e){
			AnvtLog.d(LOG_TAG, "Unable to encode string, return original address");
			e.printStackTrace();
			return address;
		}
		
	}
	
	/**
	 * Sends a HEAD request, following redirects.
	 * 
	 * @param address
	 * @return the HTTP status code, or -1 on failure
	 */
	public static Integer getHead(String address) {
		// Stays -1 for bad addresses, unresolvable or endless redirects and I/O errors. Otherwise
		// holds the status of the last response in the redirect chain.
		int responseCode = -1;
		try{
		    HttpParams params = new BasicHttpParams();
            params.setParameter("http.protocol.handle-redirects", false);
			DefaultHttpClient mClient = new DefaultHttpClient(params);
			if(cookieStore != null){
            	mClient.setCookieStore(cookieStore);
            }
			HttpResponse response = null;
			org.apache.http.Header loc = null;
			// MAX_REDIRECTS ends a redirect cycle.
			int redirects = 0;
			// Loops until a response has no Location header. One client serves every hop, so
			// cookies set along the chain reach later hops. The shared cookieStore is never
			// updated here.
			while(true){
			    URI mUri;
            	try{
                	mUri = new URI(address);
                	mUri = fixUriHost(mUri, address);
            	}catch (URISyntaxException e) {
                	e.printStackTrace();
                	return -1;
            	}
				HttpHead mHead = new HttpHead(mUri);
				mHead.addHeader("Accept-Encoding", "gzip");
				mHead.setHeader("User-Agent", JalvilixCoreSDK.getSDKVersionLong()+" (Linux; Android "+android.os.Build.VERSION.RELEASE+"; "+android.os.Build.MODEL+") ");
				
				response = mClient.execute(mHead); 
				
				loc = response.getFirstHeader("location");
	            if (loc != null){
	                address = resolveUrl(address, loc.getValue());
	                if (address == null || ++redirects > MAX_REDIRECTS){
	                    AnvtLog.e(LOG_TAG, "Unable to redirect request. " + loc.getValue());
	                    return -1;
	                } 
	            }else{
	            	break;
	            }
			}
			StatusLine status;
			status = response.getStatusLine();
			responseCode = status.getStatusCode();

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return responseCode;
	}

	

	public static InputStream getInputStream(String address) {
		// Three attempts, 10 s connect and socket timeouts, and cookies saved for later requests.
		return openStream(address, 3, true, 10000,10000);
	} 
	
	public static InputStream getInputStream(String address, String userAgent) {
		return openStreamWithRetries(address, 3, true, 10000, 10000,userAgent);
	} 
	
	public static boolean wgetDataToFile(String address, File dest) {
		return wgetDataToFile(address, dest, 10000,10000);
	}
	
	/**
	 * Downloads the address into the destination file.
	 * 
	 * @param address
	 * @param dest
	 * @param soTimeout
	 * @param connectTimeout
	 * @return true if the whole content was written
	 */
	public static boolean wgetDataToFile(String address, File dest, int soTimeout, int connectTimeout) {
		boolean ret = false;
		// File downloads never save cookies into the shared store.
		InputStream fin = openStream(address, 3, false,soTimeout, connectTimeout);
		if (fin == null)
			return ret;
		int count;
		byte[] buffer = new byte[2048 * 1048];
		OutputStream output = null;
		try {
			output = new FileOutputStream(dest);
			while (true){

				count = fin.read(buffer);
				if (count == -1)
					break;
				if(count > 0){
					output.write(buffer, 0, count);
					
				}
			}
			output.close();
			// true is set only after the whole body is written and the file closed. A failure
			// partway through can leave a partial file. A failed close of the input turns the
			// result back to false.
			ret = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			try {
				// Closing again after a successful close does nothing.
				if (output != null) output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				fin.close();
			} catch (IOException e) {
				e.printStackTrace();
				ret = false;
			}
		}

		return ret;

	}

	public static String wgetText(String address, int tries) {
		return wgetText(address,tries, 10000,10000);
	}

	public static String wgetText(String address, int tries, int soTimeout, int connectTimeout) {
	    String userAgent = buildUserAgent();
	    return wgetText(address, tries, soTimeout, connectTimeout, userAgent);
	}
	
	/**
	 * Fetches the address as text.
	 * 
	 * @param address
	 * @param tries
	 * @param soTimeout
	 * @param connectTimeout
	 * @param userAgent
	 * @return the content, or null on failure
	 */
	public static String wgetText(String address, final int tries, final int soTimeout, final int connectTimeout, String userAgent) {
	    // tries is the total number of attempts. Zero or less gives null.
        InputStream fin = openStreamWithRetries(address, tries, true, soTimeout, connectTimeout, userAgent);
        if (fin == null)
            return null;
        StringBuffer buffer = new StringBuffer();
        String str;
        BufferedReader reader = null;
        try {
            // The reader decodes with the platform default charset.
            reader = new BufferedReader(new InputStreamReader(fin));
            while (true) {
                str = reader.readLine();
                if (str == null)
                    break;
                // Lines are rejoined with "\n", so "a\r\nb" comes back as "a\nb\n" and an empty
                // body as "".
                buffer.append(str + "\n");
            }
        } catch (IOException e) {
            AnvtLog.e(LOG_TAG, "fetchURLAsText() IO exception while reading content: " + e.getMessage());
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException e) {
                    // ignored
                }
        }
        return buffer.toString();
    }

	public static String wpostString(String address, String args) {
		// Defaults to form encoding. args is sent as the body verbatim, so it must already be
		// encoded.
		return wpostString(address, args, "application/x-www-form-urlencoded");
	}

	/**
	 * Posts a string body and returns the response as text.
	 * 
	 * @param address
	 * @param args
	 * @param contentType
	 * @return the response, or null on failure
	 */
	public static String wpostString(String address, String args, String contentType) {
		
		InputStream fin = postStringStream(address, args, contentType);
		if (fin == null)
			return null;
		StringBuffer buffer = new StringBuffer();
		String str;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(fin));

			while (true) {
				str = reader.readLine();
				if (str == null)
					break;
				buffer.append(str + "\n");
			}
		} catch (IOException e) {
			AnvtLog.e(LOG_TAG, "fetchURLAsText() IO exception while reading content: " + e.getMessage());
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (reader != null) reader.close();
			} catch (IOException e) {
				// ignored
			}
		}
		return buffer.toString();
	}

}

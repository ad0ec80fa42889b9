/*
 * Static helpers for URLs: testing for http or https schemes, turning a URI into a relative local
 * path, and dropping a query parameter or fragment. The String overloads parse with Uri.parse and
 * delegate to the Uri ones. Null input passes through as false, an empty path or null.
 */
package jp.co.seltazo.html5app.common;

import android.net.Uri;
import android.text.TextUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlUtils {

    /**
     * Group 1 is the name and group 3 the value; for "a=1&b&c=" it matches "a=1", "b" and "c=".
     */
    private static final String REGEXP_URI_QUERY_PARAMETERS =
            "([^?=&]+)(=([^&]*))?";

    /**
     * Case-insensitive, so "HTTPS" counts; a null scheme gives false.
     */
    public static boolean isHttpScheme(String scheme) {
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    public static boolean isHttpUri(Uri uri) {
        String scheme;
        boolean isActive;

        if (uri != null) {
            scheme = uri.getScheme();
            isActive = isHttpScheme(scheme);
        }
        else {
            isActive = false;
        }

        return isActive;
    }

    public static boolean isHttpUrl(String uriString) {
        boolean isActive;
        Uri uri;

        if (uriString != null) {
            uri = Uri.parse(uriString);
            isActive = isHttpUri(uri);
        }
        else {
            isActive = false;
        }

        return isActive;
    }

    public static String getLocalPath(Uri uri) {
        StringBuilder builder = new StringBuilder();

        if (uri != null) {
            String host = uri.getHost();
            String path = uri.getPath();

            if (!TextUtils.isEmpty(host)) {
                builder.append(host);
            }

            if (!TextUtils.isEmpty(path)) {
                builder.append(path);
            }
        }

        return flattenRelativePath(builder.toString());
    }

    public static String getLocalPath(String uriString) {
        String path = "";

        if (uriString != null) {
            Uri uri = Uri.parse(uriString);
            path = getLocalPath(uri);
        }

        return path;
    }

    /**
     * Resolves "." and ".." with URI.normalize, then drops any ".." segments that remain:
     * "a/./b/../c" gives "a/c" and "../x" gives "x". Segments are rejoined with "/", so a leading
     * slash is lost. Text that URI.create rejects, such as one containing a space, gives "".
     */
    public static String flattenRelativePath(String relPath) {
    	URI normalizedURI = null;
    	
        try {
			normalizedURI = URI.create(relPath).normalize();
		}
		catch (IllegalArgumentException e) {
		}

        ArrayList<String> newpaths = new ArrayList<String>();

        if (normalizedURI != null) {
	        Uri uri = Uri.parse(normalizedURI.getPath());
	        List<String> paths = uri.getPathSegments();
	        
	        for (String path : paths) {
	            if (!"..".equals(path)) {
	                newpaths.add(path);
	            }
	        }
        }

        return TextUtils.join("/", newpaths);
    }

    public static String removeQueryParameter(String url, String key) {
        if (url != null) {
            Uri uri = Uri.parse(url);
            url = removeQueryParameter(uri, key).toString();
        }

        return url;
    }

    /**
     * groupCount is fixed by the pattern at 3, so the test reduces to a name match. The name is
     * compared in its encoded form, and every occurrence is removed: "a=1&b=2&a=3" without "a"
     * leaves "b=2". A URI with no query is returned as it is.
     */
    public static Uri removeQueryParameter(Uri uri, String key) {
        if (uri != null) {
            Uri.Builder builder = uri.buildUpon();
            String encodedQuery = uri.getEncodedQuery();

            if (encodedQuery != null) {
                Pattern p = Pattern.compile(REGEXP_URI_QUERY_PARAMETERS);
                Matcher m = p.matcher(encodedQuery);
                Vector<String> encodedQueries = new Vector<String>();

                while (m.find()) {
                    if ((1 == m.groupCount() ||
                         3 == m.groupCount()) &&
                        m.group(1).equals(key)) {
                        // matching parameter is dropped
                    }
                    else {
                        encodedQueries.add(m.group(0));
                    }
                }

                builder.encodedQuery(TextUtils.join("&", encodedQueries));
                uri = builder.build();
            }
        }

        return uri;
    }

    public static Uri removeFragment(Uri uri) {
        if (uri != null) {
            Uri.Builder builder = uri.buildUpon();

            builder.fragment(null);
            uri = builder.build();
        }

        return uri;
    }
}

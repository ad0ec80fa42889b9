/*
 * Loads URL allow-rules from a whitelist.xml file under an app root directory and answers whether
 * a given URL may be used in a given scope or by a given API. Loading runs a small state machine
 * over pull-parser events and builds each rule's pattern as a regular expression, keyed by scope
 * or by a lowercase "api" or "api.param" key. Before matching, a query turns file URLs under known
 * app directories into short pseudo-scheme URLs, so rules can be written against those forms. A
 * single shared instance holds the rule maps and directory prefixes, so load must run before
 * queries give meaningful answers.
 */
package jp.co.seltazo.html5app.common;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Held as a process-wide singleton; every caller that goes through getSharedInstance sees the same
 * maps, so a later load replaces the rules for all of them.
 */
public final class Whitelist {

    /**
     * Pseudo-scheme prefixes that reverseScheme puts in place of the matching app directory's file
     * URL prefix, so rules can name these instead of device-specific paths.
     */
    public static final String APPLICAN_WHITELIST_URI_SCHEME_APP_FILE       = "app-file://";
    public static final String APPLICAN_WHITELIST_URI_SCHEME_APP_EXT_FILE   = "app-ext-file://";
    public static final String APPLICAN_WHITELIST_URI_SCHEME_APP_CACHE      = "app-cache://";
    public static final String APPLICAN_WHITELIST_URI_SCHEME_APP_EXT_CACHE  = "app-ext-cache://";

    /**
     * URLs rewritten to this prefix, or parsed with the scheme "local", pass any rule vector
     * without a pattern check.
     */
    public static final String APPLICAN_WHITELIST_URI_SCHEME_APP_LOCAL      = "local://";
    public static final String APPLICAN_WHITELIST_URI_SCHEME_APP_APPLICAN   = "applican-api://";

    // API WHITELIST SCOPE
    public static final String API_GAMESOUND_LOADBGM                        = "applican.gamesound.loadbgm";
    /**
     * API names are lowercase dotted strings, the same shape as the keys load builds from the api
     * and param attributes.
     */
    public static final String API_GAMESOUND_LOADSE                         = "applican.gamesound.loadse";
    public static final String API_MEDIA                                    = "applican.media";
    public static final String API_MEDIA_PLAY                               = "applican.media.play";
    public static final String API_MEDIA_STARTRECORD                        = "applican.media.startrecord";
    public static final String API_VIDEO_PLAY                               = "applican.video.play";
    public static final String API_CAMERA_SAVETOPHOTOALBUM                  = "applican.camera.savetophotoalbum";
    public static final String API_FILEREADER                               = "applican.filereader";
    public static final String API_FILEWRITER                               = "applican.filewriter";
    public static final String API_FILEENTRY                                = "applican.fileentry";
    public static final String API_FILEENTRY_MOVETO                         = "applican.fileentry.moveto";
    public static final String API_FILEENTRY_COPYTO                         = "applican.fileentry.copyto";
    public static final String API_FILEENTRY_REMOVE                         = "applican.fileentry.remove";
    public static final String API_DIRECTORYENTRY                           = "applican.directoryentry";
    public static final String API_DIRECTORYENTRY_MOVETO                    = "applican.directoryentry.moveto";
    public static final String API_DIRECTORYENTRY_COPYTO                    = "applican.directoryentry.copyto";
    public static final String API_DIRECTORYENTRY_REMOVE                    = "applican.directoryentry.remove";
    public static final String API_DIRECTORYENTRY_GETFILE                   = "applican.directoryentry.getfile";
    public static final String API_DIRECTORYENTRY_GETDIRECTORY              = "applican.directoryentry.getdirectory";
    public static final String API_DIRECTORYREADER                          = "applican.directoryreader";
    public static final String API_WEBSOCKET_OPEN                           = "applican.websocket.open";
    public static final String API_FILETRANSFER_DOWNLOAD                    = "applican.filetransfer.download";
    public static final String API_FILETRANSFER_UPLOAD                      = "applican.filetransfer.upload";
    public static final String API_UTILITIES_DOWNLOAD                       = "applican.utilities.download";
    public static final String API_UTILITIES_UNZIP                          = "applican.utilities.unzip";
    public static final String API_LAUNCHER_URLSCHEME                       = "applican.launcher.urlscheme";
    public static final String API_LAUNCHER_WEBVIEW                         = "applican.launcher.webview";
    public static final String API_LOCALNOTIFICATION_SCHEDULE               = "applican.localnotification.schedule";
    public static final String API_HTTP_POST                                = "applican.http.post";
    public static final String API_HTTP_GET                                 = "applican.http.get";

    /**
     * Compared case-insensitively with the parsed scheme; a URL with this scheme is always allowed
     * by a rule.
     */
    private static final String SCHEME_LOCAL = "local";

    /**
     * The holder's static field is created on first access to InstanceHolder, giving a lazily
     * built single instance without explicit locking.
     */
    private static final class InstanceHolder {
        private static final Whitelist instance = new Whitelist();
    }

    /**
     * Scope of a rule, chosen by a rules element's scope attribute; lookups fall back to
     * SCOPE_DEFAULT rules when a scope has none of its own.
     */
    public enum WhitelistScope {
        SCOPE_DEFAULT,
        SCOPE_LAUNCH_URL,
        SCOPE_LAUNCH_BROWSER,
        SCOPE_LAUNCH_WEBVIEW,
        SCOPE_LAUNCH_TAB,
        SCOPE_URLSCHEME,
        SCOPE_API;

        /**
         * Returns the attribute spelling for each scope, the same strings load compares against;
         * the empty string is only reached if a new constant has no case here.
         */
        @Override
        public String toString() {
            switch (this) {
                case SCOPE_DEFAULT:
                    return APPLICAN_WHITELIST_SCOPE_VALUE_DEFAULT;

                case SCOPE_LAUNCH_URL:
                    return APPLICAN_WHITELIST_SCOPE_VALUE_LAUNCH_URL;

                case SCOPE_LAUNCH_BROWSER:
                    return APPLICAN_WHITELIST_SCOPE_VALUE_LAUNCH_BROWSER;

                case SCOPE_LAUNCH_WEBVIEW:
                    return APPLICAN_WHITELIST_SCOPE_VALUE_LAUNCH_WEBVIEW;

                case SCOPE_LAUNCH_TAB:
                    return APPLICAN_WHITELIST_SCOPE_VALUE_LAUNCH_TAB;

                case SCOPE_URLSCHEME:
                    return APPLICAN_WHITELIST_SCOPE_VALUE_URLSCHEME;

                case SCOPE_API:
                    return APPLICAN_WHITELIST_SCOPE_VALUE_API;

                default:
                    break;
            }

            return "";
        }
    }

    /**
     * Chosen per allowed element by getFormat: wildcard patterns are rewritten into regular
     * expressions, regexp patterns are used as written.
     */
    private enum WhitelistFormat {
        FORMAT_WILDCARDS,
        FORMAT_REGEXP;
    }

    /**
     * One allow pattern; the condition is converted once at construction, so each check only
     * normalises the incoming URL and runs String.matches.
     */
    private class WhitelistRule {

        private final WhitelistScope scope;
        /**
         * Lowercase "api" or "api.param" key for API-scoped rules; null for rules stored by scope.
         */
        private final String apiScope;
        /**
         * Already a regular expression; for wildcard rules it is the output of convertCondition.
         */
        private final String condition;
        private final WhitelistFormat format;

        WhitelistRule(
                final WhitelistScope _scope,
                final String _condition,
                final WhitelistFormat _format) {

            scope = _scope;
            apiScope = null;
            // Converting here means a malformed regexp-format pattern only fails later, when
            // matches compiles it during a check.
            condition = convertCondition(_format, _condition);
            format  = _format;
        }

        WhitelistRule(
                final WhitelistScope _scope,
                final String _apiScope,
                final String _condition,
                final WhitelistFormat _format) {

            scope = _scope;
            apiScope = _apiScope;
            condition = convertCondition(_format, _condition);
            format = _format;
        }

        /**
         * Used only for the debug dump at the end of load; the api part appears only when an api
         * key is set.
         */
        @Override
        public String toString() {

            if (TextUtils.isEmpty(apiScope)) {
                return "scope=" + scope + ", condition=" + condition;
            } else {
                return "scope=" + scope + ", api=" + apiScope + ", condition=" + condition;
            }
        }

        /**
         * String.matches needs the whole URL to match the condition, not just a part of it; a null
         * URL is refused.
         */
        boolean isAllowed(String _url) {
            if (_url == null) {
                return false;
            }

            Uri testUri = Uri.parse(_url);
            String scheme = testUri.getScheme();
            if (SCHEME_LOCAL.equalsIgnoreCase(scheme)) {
                return true;
            }

            // The URL is normalised the same way the pattern was, so for wildcard rules scheme and
            // host compare without regard to case while the path stays case-sensitive.
            String allowedUrl = hostnameToUpperCase(format, _url);
            return allowedUrl.matches(condition);
        }

        /**
         * Checks a URL the same way as isAllowed; which API asked is settled earlier, when
         * isAllowedApiUrl picks this rule's vector.
         */
        boolean isApiAllowed(
                final String apiName,
                String _url) {

            if (_url == null) {
                return false;
            }

            Uri testUri = Uri.parse(_url);
            String scheme = testUri.getScheme();
            if (SCHEME_LOCAL.equalsIgnoreCase(scheme)) {
                return true;
            }

            String allowedUrl = hostnameToUpperCase(format, _url);
            return allowedUrl.matches(condition);
        }
    }

    /**
     * Parser position: ROOT outside the root element, then inside it, inside a top-level allowed,
     * inside rules, or inside an allowed nested in rules.
     */
    private enum WhiteListXmlParsingStage {
        WHITELIST_XML_PARSING_STAGE_ROOT,
        WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST,
        WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST_ALLOWED,
        WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST_RULES,
        WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST_RULES_ALLOWED
    }

    /**
     * Resolved against the root directory given to load.
     */
    private static final String APPLICAN_WHITELIST_URL                          = "/contents/web/whitelist.xml";
    private static final String APPLICAN_WHITELIST_ROOT_TAG                     = "applican-whitelist";
    private static final String APPLICAN_WHITELIST_RULES_TAG                    = "rules";
    private static final String APPLICAN_WHITELIST_RULE_TAG                     = "allowed";
    private static final String APPLICAN_WHITELIST_SCOPE_ATTR                   = "scope";
    private static final String APPLICAN_WHITELIST_SCOPE_VALUE_DEFAULT          = "default";
    private static final String APPLICAN_WHITELIST_SCOPE_VALUE_LAUNCH_URL       = "launch_url";
    private static final String APPLICAN_WHITELIST_SCOPE_VALUE_LAUNCH_BROWSER   = "launch_browser";
    private static final String APPLICAN_WHITELIST_SCOPE_VALUE_LAUNCH_WEBVIEW   = "launch_webview";
    private static final String APPLICAN_WHITELIST_SCOPE_VALUE_LAUNCH_TAB       = "launch_tab";
    private static final String APPLICAN_WHITELIST_SCOPE_VALUE_URLSCHEME        = "urlscheme";
    private static final String APPLICAN_WHITELIST_SCOPE_VALUE_API              = "api";
    private static final String APPLICAN_WHITELIST_API_ATTR                     = "api";
    private static final String APPLICAN_WHITELIST_PARAM_ATTR                   = "param";
    private static final String APPLICAN_WHITELIST_FORMAT_ATTR                  = "format";

    /**
     * Rules stored by scope, including SCOPE_API rules whose rules element had no api attribute.
     */
    private final HashMap<WhitelistScope, Vector<WhitelistRule>> scopes = new HashMap<WhitelistScope, Vector<WhitelistRule>>();
    /**
     * Rules for specific APIs, keyed by lowercase api name or "api.param"; isAllowedApiUrl looks
     * here before falling back to scopes.
     */
    private final HashMap<String, Vector<WhitelistRule>>         apiScopes = new HashMap<String, Vector<WhitelistRule>>();

    /**
     * File URIs of the app's directories, set by the two load methods; the matching *UriPath
     * fields add a trailing slash so prefix tests only match content inside a directory.
     */
    private Uri appFileUri;
    private Uri appExtFileUri;
    private Uri appCacheUri;
    private Uri appExtCacheUri;
    private Uri localUri;

    private String appFileUriPath;
    private String appExtFileUriPath;
    private String appCacheUriPath;
    private String appExtCacheUriPath;
    private String localUriPath;

    private Whitelist() {
    }

    /**
     * Rebuilds both rule maps from the XML file; when the file is missing or a parse error stops
     * it, the maps hold whatever was read before the failure, which is nothing for a missing file,
     * and then every query without rules answers true.
     */
    public void load(final File _rootPath) {
        boolean hasError = false;
        String body = null;
        // Current element nesting; scope, format, apiName and apiParam below carry the settings of
        // the enclosing rules element into each allowed element.
        WhiteListXmlParsingStage state = WhiteListXmlParsingStage.WHITELIST_XML_PARSING_STAGE_ROOT;

        WhitelistScope scope = WhitelistScope.SCOPE_DEFAULT;
        WhitelistFormat format = WhitelistFormat.FORMAT_WILDCARDS;
        String      apiName = null;
        String      apiParam = null;

        // The web contents directory is only recorded as the local prefix when it exists as a
        // directory.
        if (_rootPath != null) {
            File localDir = new File(_rootPath, "/contents/web/");
            if (localDir.exists() && localDir.isDirectory()) {
                localUri = Uri.fromFile(localDir);
                localUriPath = localUri.toString() + "/";
            }
        }

        // Cleared before parsing so rules from an earlier load never mix with the new file.
        scopes.clear();
        apiScopes.clear();
        FileReader reader = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            reader = new FileReader(new File(_rootPath, APPLICAN_WHITELIST_URL));
            parser.setInput(reader);

            int eventType = parser.getEventType();
            // One event per pass; parser.next at the bottom of the loop advances until
            // END_DOCUMENT.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch(eventType){
                    case XmlPullParser.START_DOCUMENT:
                        break;

                    case XmlPullParser.START_TAG:
                    {
                        String tag = parser.getName().trim();
                        // Each start tag restarts text collection, so an allowed element's body
                        // holds only the text after its own start tag.
                        body  = "";
                        switch (state) {
                            case WHITELIST_XML_PARSING_STAGE_ROOT:
                            {
                                // Tags are matched without regard to case; anything before the
                                // root tag is skipped.
                                if (APPLICAN_WHITELIST_ROOT_TAG.equalsIgnoreCase(tag)) {
                                    state = WhiteListXmlParsingStage.WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST;
                                }
                            }
                            break;

                            case WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST:
                            {
                                // A top-level allowed element is always a default-scope rule, so
                                // scope and API names left from an earlier rules element are reset
                                // here.
                                if (APPLICAN_WHITELIST_RULE_TAG.equalsIgnoreCase(tag)) {
                                    scope     = WhitelistScope.SCOPE_DEFAULT;
                                    apiName   = null;
                                    apiParam  = null;
                                    format    = getFormat(parser);
                                    state = WhiteListXmlParsingStage.WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST_ALLOWED;
                                } else if (APPLICAN_WHITELIST_RULES_TAG.equalsIgnoreCase(tag)){
                                    // A missing or unknown scope attribute falls to SCOPE_DEFAULT.
                                    String scopeAttr = parser.getAttributeValue(null, APPLICAN_WHITELIST_SCOPE_ATTR);
                                    if (APPLICAN_WHITELIST_SCOPE_VALUE_DEFAULT.equalsIgnoreCase(scopeAttr)) {
                                        scope = WhitelistScope.SCOPE_DEFAULT;
                                    } else if (APPLICAN_WHITELIST_SCOPE_VALUE_LAUNCH_URL.equalsIgnoreCase(scopeAttr)) {
                                        scope = WhitelistScope.SCOPE_LAUNCH_URL;
                                    } else if (APPLICAN_WHITELIST_SCOPE_VALUE_LAUNCH_BROWSER.equalsIgnoreCase(scopeAttr)) {
                                        scope = WhitelistScope.SCOPE_LAUNCH_BROWSER;
                                    } else if (APPLICAN_WHITELIST_SCOPE_VALUE_LAUNCH_WEBVIEW.equalsIgnoreCase(scopeAttr)) {
                                        scope = WhitelistScope.SCOPE_LAUNCH_WEBVIEW;
                                    } else if (APPLICAN_WHITELIST_SCOPE_VALUE_LAUNCH_TAB.equalsIgnoreCase(scopeAttr)) {
                                        scope = WhitelistScope.SCOPE_LAUNCH_TAB;
                                    } else if (APPLICAN_WHITELIST_SCOPE_VALUE_URLSCHEME.equalsIgnoreCase(scopeAttr)) {
                                        scope = WhitelistScope.SCOPE_URLSCHEME;
                                    } else if (APPLICAN_WHITELIST_SCOPE_VALUE_API.equalsIgnoreCase(scopeAttr)) {
                                        scope = WhitelistScope.SCOPE_API;
                                    } else {
                                        scope = WhitelistScope.SCOPE_DEFAULT;
                                    }

                                    // Only API-scoped rules read the api and param attributes; for
                                    // other scopes they are cleared so a previous rules element's
                                    // names cannot leak in.
                                    if (WhitelistScope.SCOPE_API == scope) {
                                        apiName  = parser.getAttributeValue(null, APPLICAN_WHITELIST_API_ATTR);
                                        apiParam = parser.getAttributeValue(null, APPLICAN_WHITELIST_PARAM_ATTR);
                                    } else {
                                        apiName  = null;
                                        apiParam = null;
                                    }
                                    state = WhiteListXmlParsingStage.WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST_RULES;
                                }
                            }
                            break;

                            // Inside rules, each allowed element may set its own format, while
                            // scope and API names stay those of the enclosing rules element.
                            case WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST_RULES:
                            {
                                if (APPLICAN_WHITELIST_RULE_TAG.equalsIgnoreCase(tag)) {
                                    format = getFormat(parser);
                                    state = WhiteListXmlParsingStage.WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST_RULES_ALLOWED;
                                }
                            }
                            break;

                            default:
                                break;
                        }
                    }
                    break;

                    case XmlPullParser.TEXT:
                    {
                        // Text is appended only while body is non-null, that is after a start tag
                        // and before the next end tag; it is kept as-is, surrounding whitespace
                        // included.
                        String _body = parser.getText();
                        if (_body != null) {
                            if (body != null) {
                                body += _body;
                            }
                        }
                    }
                    break;

                    case XmlPullParser.END_TAG: {
                        // A non-null body at an end tag means text was collected since the last
                        // start tag; a rule is only made when that end tag closes an allowed
                        // element.
                        if (body != null) {
                            switch (state) {
                                case WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST_ALLOWED:
                                case WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST_RULES_ALLOWED:
                                    {
                                        WhitelistRule rule = null;
                                        Vector<WhitelistRule> vector = null;

                                        // API rules need an api name to get a key; an api-scoped
                                        // rules element without one stores its rules in scopes
                                        // under SCOPE_API. Example: api="A.B" param="X" gives the
                                        // key "a.b.x".
                                        if ((WhitelistScope.SCOPE_API == scope) && (apiName != null)) {
                                            // Lowercased with the default locale, the same
                                            // conversion isAllowedApiUrl uses on the lookup side,
                                            // so keys line up.
                                            apiName = apiName.toLowerCase(Locale.getDefault());
                                            StringBuilder key = new StringBuilder(apiName);
                                            if (apiParam != null) {
                                                apiParam = apiParam.toLowerCase(Locale.getDefault());
                                                key.append('.');
                                                key.append(apiParam);
                                            }
                                            String keyName = key.toString();
                                            vector = apiScopes.get(keyName);

                                            if (vector == null) {
                                                vector = new Vector<WhitelistRule>();
                                                apiScopes.put(keyName, vector);
                                            }

                                            // Several allowed elements under the same key are
                                            // added to one vector, and a check passes if any of
                                            // them matches.
                                            rule = new WhitelistRule(scope, keyName, body, format);
                                            vector.add(rule);
                                        } else {
                                            // Rules with the same scope accumulate across separate
                                            // rules elements.
                                            vector = scopes.get(scope);
                                            if (vector == null) {
                                                vector = new Vector<WhitelistRule>();
                                                scopes.put(scope, vector);
                                            }

                                            rule = new WhitelistRule(scope, body, format);
                                            vector.add(rule);
                                        }
                                    }
                                    break;

                                default:
                                    break;
                            }
                            // Clearing body stops whitespace that follows, and the enclosing
                            // element's end tag, from making another rule.
                            body = null;
                        }

                        // Each end tag moves one level back out; the state changes whichever tag
                        // closes, so nesting is tracked by depth rather than by tag name.
                        switch (state) {
                            case WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST:
                                state = WhiteListXmlParsingStage.WHITELIST_XML_PARSING_STAGE_ROOT;
                                break;

                            case WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST_RULES:
                                state = WhiteListXmlParsingStage.WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST;
                                break;

                            case WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST_ALLOWED:
                                state = WhiteListXmlParsingStage.WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST;
                                break;

                            case WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST_RULES_ALLOWED:
                                state = WhiteListXmlParsingStage.WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST_RULES;
                                break;

                            default:
                                break;
                        }
                    }
                    break;

                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (FileNotFoundException e) {
            // A missing file leaves the cleared maps empty, which isAllowedUrl treats as
            // allow-all.
            hasError = false;
        } catch (XmlPullParserException e) {
            Log.e("Error", "XML Pull parser error: " + e.getLocalizedMessage());
            hasError = false;
        } catch (IOException e) {
            Log.e("Error", "IO error: " + e.getLocalizedMessage());
            hasError = false;
        }
        // Closed outside the try so the reader is released on success and after any of the caught
        // exceptions.
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
            }
        }

        if (hasError) {
            scopes.clear();
            apiScopes.clear();
        }

        // Writes every loaded rule to the debug log, scope rules first, then API rules.
        Log.d("whitelist_debug", "==== scopes ====");
        Iterator<Map.Entry<WhitelistScope, Vector<WhitelistRule>>> it = scopes.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<WhitelistScope, Vector<WhitelistRule>> e = it.next();
            Vector<WhitelistRule> v = e.getValue();

            for (WhitelistRule r : v) {
                Log.d("whitelist_debug", r.toString());
            }
        }

        for (Map.Entry<String, Vector<WhitelistRule>> e : apiScopes.entrySet()) {
            Vector<WhitelistRule> v = e.getValue();

            for (WhitelistRule r : v) {
                Log.d("whitelist_debug", r.toString());
            }
        }
    }

    /**
     * Loads the rules, then records the app's internal and external files and cache directories so
     * reverseScheme can map them; each prefix that the context does not give stays null and is
     * skipped.
     */
    public void load(final Context context, final File _rootPath) {
        load(_rootPath);

        // Reset first so prefixes from an earlier context do not survive when this one returns
        // null for a directory.
        appFileUri = null;
        appExtFileUri = null;
        appCacheUri = null;
        appExtCacheUri = null;

        appFileUriPath = null;
        appExtFileUriPath = null;
        appCacheUriPath = null;
        appExtCacheUriPath = null;

        if (context != null) {
            File file;
            file = context.getFilesDir();
            if (file != null) {
                appFileUri = Uri.fromFile(file);
                appFileUriPath = appFileUri.toString() + "/";
            }
            // External storage may be unavailable, in which case this returns null and the app-ext
            // prefixes stay unset.
            file = context.getExternalFilesDir(null);
            if (file != null) {
                appExtFileUri = Uri.fromFile(file);
                appExtFileUriPath = appExtFileUri.toString() + "/";
            }
            file = context.getCacheDir();
            if (file != null) {
                appCacheUri = Uri.fromFile(file);
                appCacheUriPath = appCacheUri.toString() + "/";
            }
            file = context.getExternalCacheDir();
            if (file != null) {
                appExtCacheUri = Uri.fromFile(file);
                appExtCacheUriPath = appExtCacheUri.toString() + "/";
            }
        }
    }

    private String reverseScheme(final String url) {
        if (url != null) {
            // The local web directory is tested first, so it wins if its prefix overlaps another
            // one.
            if (localUriPath != null && url.startsWith(localUriPath)) {
                return APPLICAN_WHITELIST_URI_SCHEME_APP_LOCAL + url.substring(localUriPath.length());
            } else if (appFileUriPath != null && url.startsWith(appFileUriPath)) {
                return APPLICAN_WHITELIST_URI_SCHEME_APP_FILE + url.substring(appFileUriPath.length());
            } else if (appExtFileUriPath != null && url.startsWith(appExtFileUriPath)) {
                return APPLICAN_WHITELIST_URI_SCHEME_APP_EXT_FILE + url.substring(appExtFileUriPath.length());
            } else if (appCacheUriPath != null && url.startsWith(appCacheUriPath)) {
                return APPLICAN_WHITELIST_URI_SCHEME_APP_CACHE + url.substring(appCacheUriPath.length());
            } else if (appExtCacheUriPath != null && url.startsWith(appExtCacheUriPath)) {
                return APPLICAN_WHITELIST_URI_SCHEME_APP_EXT_CACHE + url.substring(appExtCacheUriPath.length());
            }
        }
        return url;
    }

    /**
     * Answers for non-API scopes from that scope's rules, or the default rules if the scope has
     * none; API scope is passed to isAllowedApiUrl with no API name.
     */
    public boolean isAllowedUrl(final String url, final WhitelistScope scope) {
        // Starts as true so that when neither the scope nor the default has any rules, every URL,
        // null included, is allowed.
        boolean result = true;

        if (WhitelistScope.SCOPE_API == scope) {
            result = isAllowedApiUrl(url, null, null);
        } else {
            // Rules may be written against the pseudo-scheme forms, so the URL is rewritten before
            // matching.
            String allowedUrl = reverseScheme(url);

            Vector<WhitelistRule> vector = scopes.get(scope);
            if (vector == null) {
                vector = scopes.get(WhitelistScope.SCOPE_DEFAULT);
            }

            // Once a rule vector exists, a URL is allowed only if at least one of its rules
            // matches.
            if (vector != null) {
                for(WhitelistRule r : vector) {
                    if (r.isAllowed(allowedUrl)) {
                        result = true;
                        return result;
                    }
                }

                result = false;
            }
        }

        return result;
    }

    /**
     * Same as the three-argument form with no parameter key.
     */
    public boolean isAllowedApiUrl(final String url, final String api) {
        return isAllowedApiUrl(url, api, null);
    }

    /**
     * Picks rules in this order: "api.param" key, then "api" key, then scope-level SCOPE_API
     * rules, then default rules; the first set found decides alone. A null URL is refused, and
     * with no rules found at any level the answer is true.
     */
    public boolean isAllowedApiUrl(final String url, String api, String apiparam) {
        boolean result = false;

        if (url != null) {
            result = true;
            String allowedUrl = reverseScheme(url);

            Vector<WhitelistRule> vector = null;
            // Lowercased with the default locale to match the keys that load stored.
            if (api != null) {
                api = api.toLowerCase(Locale.getDefault());
                if (apiparam != null) {
                    apiparam = apiparam.toLowerCase(Locale.getDefault());
                    // Example: api "Http.Get" with param "X" looks up "http.get.x" first.
                    vector = apiScopes.get(api + "." + apiparam);
                }
                // Parameter-specific rules win; without them, the rules for the whole API apply.
                if (vector == null) {
                    vector = apiScopes.get(api);
                }
            }

            // An API-specific vector that exists but has no match means refusal; scope rules are
            // not consulted then.
            if (vector != null) {
                for(WhitelistRule r : vector) {
                    if (r.isApiAllowed(api, allowedUrl)) {
                        result = true;
                        return result;
                    }
                }

                result = false;
            } else {
                // Used when no API name was given or no rules exist for it.
                vector = scopes.get(WhitelistScope.SCOPE_API);
                if (vector == null) {
                    vector = scopes.get(WhitelistScope.SCOPE_DEFAULT);
                }

                if (vector != null) {
                    for(WhitelistRule r : vector) {
                        if (r.isAllowed(allowedUrl)) {
                            result = true;
                            return result;
                        }
                    }

                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * Reads the format attribute of the current allowed element.
     */
    private static final WhitelistFormat getFormat(final XmlPullParser _parser) {
        String formatString = _parser.getAttributeValue(null, APPLICAN_WHITELIST_FORMAT_ATTR);
        // A missing attribute or any value starting with "wildcard", in any case, means wildcards;
        // any other value, such as "regexp", means regular expression.
        return (formatString == null || formatString.toLowerCase(Locale.getDefault()).startsWith("wildcard")) ? WhitelistFormat.FORMAT_WILDCARDS : WhitelistFormat.FORMAT_REGEXP;
    }

    private static final String hostnameToUpperCase(final WhitelistFormat format, final String url) {
        String result = url;
        if (WhitelistFormat.FORMAT_REGEXP != format) {
            if (result != null) {
                Uri u = Uri.parse(result);
                String scheme = u.getScheme();
                if ((("http".equalsIgnoreCase(scheme)) || ("https".equalsIgnoreCase(scheme))) && (u.getHost() != null)) {
                    Uri.Builder builder = u.buildUpon();
                    builder.scheme(u.getScheme().toUpperCase(Locale.getDefault()));
                    // Only the host text inside the authority is uppercased; a port, or user info
                    // that does not contain the host string, keeps its case.
                    builder.authority(u.getAuthority().replace(u.getHost(), u.getHost().toUpperCase(Locale.getDefault())));
                    Uri resultUri = builder.build();
                    if (resultUri != null) {
                        result = resultUri.toString();
                    }
                }
            }
        }

        return result;
    }

    /**
     * Builds the stored condition; wildcard text becomes a regular expression, while regexp text
     * only passes through the hostnameToUpperCase check, which leaves it unchanged.
     */
    private static final String convertCondition(final WhitelistFormat format, final String url) {
        String result = hostnameToUpperCase(format, url);

        if (WhitelistFormat.FORMAT_REGEXP != format) {
            // Dots are escaped before the "?" and "*" steps, so the dots those steps add stay
            // regex wildcards.
            result = result.replace(".", "\\.");
            // Done before the "*" step; the other order would turn the lazy "?" of ".*?" into
            // ".{1}".
            result = result.replace("?", ".{1}");
            // A * before the path stays within the host, so the host can't be matched in another's path.
            int path = result.indexOf('/', result.indexOf("://") + 3);
            if (path > 0) {
                result = result.substring(0, path).replace("*", "[^/]*?") + result.substring(path).replace("*", ".*?");
            } else {
                result = result.replace("*", ".*?");
            }
        }

        return result;
    }

    /**
     * Always the same object, created on the first call.
     */
    public static Whitelist getSharedInstance() {
        return InstanceHolder.instance;
    }
}

/*
 * Serves the device's external storage over HTTP on top of NanoHTTPD. handle() sends POSTs to
 * handlepost, which either saves uploads or checks a login password. For other requests it
 * enforces the session cookie when password protection is on, then serves the favicon, runs a del
 * or zip action, streams a file, or builds a sortable HTML directory listing. Session ids accepted
 * by checkAuthenticated live in mSessionIdList, which is filled from stored sessions and from
 * successful logins. Every user operation is timestamped into latestOps and pushed to the static
 * UIListener list. Each page gets its icon placeholder tokens replaced by the Base64 PNG strings
 * loaded in the constructor.
 */
package com.mellalor.filemanager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.nanohttpd.protocols.http.IHTTPSession;
import org.nanohttpd.protocols.http.NanoHTTPD;
import org.nanohttpd.protocols.http.content.Cookie;
import org.nanohttpd.protocols.http.content.CookieHandler;
import org.nanohttpd.protocols.http.request.Method;
import org.nanohttpd.protocols.http.response.Response;
import org.nanohttpd.protocols.http.response.Status;

public class WebServer extends NanoHTTPD {
    private final String TAG = WebServer.class.getSimpleName();
    /**
     * Static, so listeners registered through any instance receive updates from every instance.
     * Vector synchronizes add and remove, and teardown clears it for all instances.
     */
    private static Vector<UIListener> mUIListeners = new Vector<UIListener>();
    /**
     * Path of the most recent temporary archive built by zipAllfiles, remembered so teardown can
     * delete it if it still exists.
     */
    private String cachefileallzipped = null;
    private Activity mContext = null;
    private SessionrecordActions sessionDBAction = null;
    /**
     * Session ids that checkAuthenticated accepts, synchronized because requests may be handled
     * concurrently. It is filled by initValidSessionIds and by successful logins in handlepost,
     * and the code here never removes entries.
     */
    private List<String> mSessionIdList = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Timestamped operation messages that grow with every logged request until teardown clears
     * them. Listeners receive a copy of the whole list on each addition.
     */
    private ArrayList<String> latestOps = new ArrayList<String>();

    /**
     * The constructor assigns this static field. normalizeFileName strips it to name zip entries.
     * Request paths are resolved against the external storage directory instead of this value.
     */
    static String dataroot;
    /**
     * The five icon fields hold Base64 PNG strings that handle() substitutes for the ICONDATA
     * placeholder tokens in every page. They are filled in the constructor.
     */
    private String textIconData = null;
    private String folderIconData = null;
    private String downloadIconData = null;
    private String deleteIconData = null;
    private String parentDirIconData = null;

    /**
     * mContext is assigned first because the string resources, icon loading and the session store
     * all use it. The root folder is created if missing, and the icons are loaded.
     * SessionrecordActions is then built and loadAllSessions called before the first log entry is
     * written.
     */
    public WebServer(String thedataroot, Activity aContext, int port) {
        super(port);
        mContext = aContext;
        // Writes the static field through this, so a later instance replaces the root used by
        // every instance's zip entry naming.
        this.dataroot = thedataroot;
        try {
            File srcfolder = new File(thedataroot);
            if (!srcfolder.exists()) {
                srcfolder.mkdirs();
            }
            textIconData = loadImage2String(R.mipmap.ic_text);
            folderIconData = loadImage2String(R.mipmap.ic_folder);
            downloadIconData = loadImage2String(R.mipmap.ic_download_button);
            deleteIconData = loadImage2String(R.mipmap.ic_del_icon);
            parentDirIconData = loadImage2String(R.mipmap.ic_parentdir);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        sessionDBAction = new SessionrecordActions(mContext, this);
        SessionrecordActions.loadAllSessions();
        addUserOpandUpdateUI(mContext.getString(R.string.web_server_started));
    }

    public void register4UIUpdate(UIListener listener) {
        mUIListeners.add(listener);
    }

    public void Unregister4UIUpdate(UIListener listener) {
        if (mUIListeners == null) {
            return;
        }
        mUIListeners.remove(listener);
    }

    /**
     * Each listener gets its own copy of latestOps, so it can keep or change the list without
     * touching the log. A listener exception is swallowed, never reaches request handling, and
     * skips the remaining listeners in that pass.
     */
    public void notifyUIListeners() {
        try {
            if (mUIListeners == null) {
                return;
            }
            for (UIListener theone : mUIListeners) {
                if (theone != null) {
                    theone.onUpdateUI(new ArrayList<String>(latestOps));
                }
            }
        }catch (Exception e){
            //no need to log
        }
    }

    /**
     * Keeps only sessions whose expiry, in seconds since the epoch, is still ahead. For example,
     * expiry 1000 at current time 999 is added, while expiry 999 is dropped. Null or empty input
     * does nothing, existing ids stay, and duplicates are not filtered.
     */
    public void initValidSessionIds(List<Sessionrecord> sessionList) {
        if (sessionList == null || sessionList.size() == 0) {
            return;
        }
        long currenttime = System.currentTimeMillis()/1000;
        for (Sessionrecord i : sessionList) {
            if(i.getExpireTime() > currenttime){
                mSessionIdList.add(i.getSessionId());
            }
        }
    }

    /**
     * Sorts in place by name (N), modification time (M) or size (S), with O true meaning
     * ascending. Any other key leaves the order returned by listFiles unchanged. Null arrays and
     * arrays of fewer than two entries are returned as they are.
     */
    private File[] sortFileList(File[] filesarray, String C, boolean O) {
        if (filesarray == null || filesarray.length < 2) {
            return filesarray;
        }
        switch (C) {
            case "N":
                Arrays.sort(filesarray, new SortbyN(O));
                break;
            case "M":
                Arrays.sort(filesarray, new SortbyM(O));
                break;
            case "S":
                Arrays.sort(filesarray, new SortbyS(O));
                break;
        }
        return filesarray;
    }

    /**
     * URL-encodes each path segment separately so the slashes stay as separators. For example,
     * "/my docs/a+b" becomes "/my+docs/a%2Bb", since URLEncoder writes spaces as +. split drops
     * trailing empty strings, so "/a/" comes back as "/a". A lone "/" is returned directly because
     * splitting it gives an empty array that would join to an empty string. On an encoding error
     * the input comes back unchanged.
     */
    private String urlEncodeWOSlash(String origstr){
        if (origstr.equals("/")) return "/";
        try {
            String[] thepath = origstr.split("/");
            for (int s=0; s < thepath.length;s++){
                thepath[s] = URLEncoder.encode(thepath[s], StandardCharsets.UTF_8.name());
            }
            origstr=String.join("/", thepath);
        } catch (Exception e){

        }
        return origstr;
    }

    /**
     * Builds breadcrumb links. Each pass takes the text up to and including the next slash,
     * extends the cumulative path and links to it. For "/docs/sub" the result links "/" to "/" and
     * "docs/" to "/docs". The final segment "sub" gets href "sub", the bare segment rather than
     * the cumulative path.
     */
    private String formatDirectoryUrl(String uri) {
        StringBuilder linkstr = new StringBuilder();
        StringBuilder linkpath = new StringBuilder();
        // Split the URL into folder names
        int index = uri.indexOf('/');
        while (index != -1) {
            String substr = uri.substring(0, index + 1);
            linkpath.append(substr);
            String link = "<a href=\"" + urlEncodeWOSlash(linkpath.toString()) + "\">" + TextUtils.htmlEncode(substr) + "</a>&nbsp;";
            linkstr.append(link);
            uri = uri.substring(index + 1);
            index = uri.indexOf('/');
        }
        // Append the last folder name
        if (!uri.isEmpty()) {
            String link = "<a href=\"" + urlEncodeWOSlash(uri) + "\">" + TextUtils.htmlEncode(uri) + "</a>";
            linkstr.append(link);
        }
        return linkstr.toString();
    }


    /**
     * Returns an HTML fragment containing a drop zone with the breadcrumb, a header row of sort
     * links, an optional parent link, one row per visible entry and a storage usage line. allpara
     * decides whether the current sort (C and O) is carried into the parent, folder and delete
     * links.
     */
    private String displayDirectoryContent(String uri, String dataroot, String serverip, String C, boolean order, boolean allpara) {

        String nameStr = mContext.getString(R.string.NameStr);
        String lastModifiedStr = mContext.getString(R.string.LastModifiedStr);
        String sizeStr = mContext.getString(R.string.SizeStr);
        String DeleteStr = mContext.getString(R.string.DeleteStr);
        StringBuilder sortParams = new StringBuilder();

        // Becomes, for example, "C=M&O=D" only when a non-empty C came from the request. Otherwise
        // the generated links carry no sort parameters, and following them lists by name
        // ascending.
        String _Cpara = "";
        if (allpara && C!=null && C.length() > 0) {
            sortParams.append("C=" + Uri.encode(C));
            if (order) {
                sortParams.append("&O=A");
            } else {
                sortParams.append("&O=D");
            }
            if (sortParams.length() > 0) {
                _Cpara = sortParams.toString();
            }
        }

        // Build the HTML response content
        StringBuilder html = new StringBuilder();
        html.append("<table>");
        html.append("<tr>");
        // The drop zone's data-id carries the current path fully URL-encoded, slashes included,
        // unlike the hrefs, which keep slashes. If encoding fails, the raw uri is used.
        html.append("<div id=\"drop_zone\" ondrop=\"dropHandler(event);\" ondragover=\"dragOverHandler(event);\" ondragleave=\"dropLeave(event);\" data-id=\"");
        String dataId = uri;
        try {
            dataId = URLEncoder.encode(uri, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException ignored) {

        }
        html.append(dataId);
        html.append("\">");
        html.append("<h3>Index of: " + formatDirectoryUrl(uri) + "</h3>");
        html.append("<span id=\"spanid\">drop files here to upload</span></div>");
        html.append("</br></tr>");
        // Every column link requests the direction opposite to the current one. While ascending,
        // each column links with O=D.
        if (order) {
            html.append("<tr><th width=\"50\" valign=\"top\">&nbsp;&nbsp;</th><th><a href=\"?C=N&O=D\">" + nameStr + "</a></th><th><a href=\"?C=M&O=D\">" + lastModifiedStr + "</a></th><th width=\"80\"><a href=\"?C=S&O=D\">" + sizeStr + "</a></th><th width=\"50\">&nbsp;&nbsp;" + DeleteStr + "</th><th width=\"50\"></th></tr>");
        } else {
            html.append("<tr><th width=\"50\" valign=\"top\">&nbsp;&nbsp;</th><th><a href=\"?C=N&O=A\">" + nameStr + "</a></th><th><a href=\"?C=M&O=A\">" + lastModifiedStr + "</a></th><th width=\"80\"><a href=\"?C=S&O=A\">" + sizeStr + "</a></th><th width=\"50\">&nbsp;&nbsp;" + DeleteStr + "</th><th width=\"50\"></th></tr>");
        }

        html.append("<tr><th colspan=\"5\"><hr></th></tr>");

        // The root "/" gets no parent row. A lastSlash of 0 means a top-level path such as
        // "/downloads", whose parent is the root. Otherwise the parent is the text before the last
        // slash, so "/a/b" gives "/a".
        if (!uri.equals("/")) {
            // link to the parent directory
            int lastSlash = uri.lastIndexOf("/");
            String parentDirStr = mContext.getString(R.string.ParentDirectoryStr);
            if (lastSlash == 0) {
                // /downloads/
                html.append("<tr><td valign=\"top\"><span class=\"parenticon\"></span></td><td><a href=\"/" + (_Cpara.isEmpty() ? "" : ("?" + _Cpara)) + "\">Parent Directory</a></td><td>&nbsp;&nbsp;</td><td align=\"right\">  - </td><td>&nbsp;&nbsp;</td><td>&nbsp;&nbsp;</td><td>&nbsp;&nbsp;</td></tr>");
            } else {
                // /storage/folder/
                html.append("<tr><td valign=\"top\"><span class=\"parenticon\"></span></td><td><a href=\"" + urlEncodeWOSlash(uri.substring(0, lastSlash)) + (_Cpara.isEmpty() ? "" : ("?" + _Cpara)) + "\">" + parentDirStr + "</a></td><td>&nbsp;&nbsp;</td><td align=\"right\">  - </td><td>&nbsp;&nbsp;</td><td>&nbsp;&nbsp;</td><td>&nbsp;&nbsp;</td></tr>");
            }
        }

        try {
            // Get files in the current directory
            String urlPath = dataroot + uri;
            File folder = new File(urlPath);
            File[] filesArray = folder.listFiles();
            Objects.requireNonNull(filesArray);

            filesArray = sortFileList(filesArray, C, order);
            // Hidden entries, which are names starting with a dot on this file system, are listed
            // only when the setting allows.
            Boolean showsysfile = SettingUtil.showSysFile(mContext);
            // A new formatter per call means no SimpleDateFormat state is shared between
            // concurrent requests.
            SimpleDateFormat sdf
                = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());

            for (int i = 0; i < filesArray.length; i++) {
                if (!filesArray[i].isHidden() || showsysfile) {
                    String filename = filesArray[i].getName();
                    String theurl;
                    String urlto = "";
                    String lastModified = "";
                    // Link paths use the encoded name after the encoded directory plus a slash.
                    // For example, directory "/my docs" and file "a b.txt" give
                    // "/my+docs/a+b.txt". The visible text uses the raw name, HTML-escaped.
                    filename = urlEncodeWOSlash(filename);
                    if (uri.endsWith("/")) {
                        urlto = urlEncodeWOSlash(uri);
                    } else {
                        urlto = urlEncodeWOSlash(uri) + "/";
                    }
                    lastModified = sdf.format(filesArray[i].lastModified());
                    String extraparams = "";
                    // Appended after ?action=del so the delete keeps the sort. For example,
                    // "...?action=del&C=S&O=A" later redirects through extraParam to "?C=S&O=A".
                    if (!_Cpara.isEmpty()) {
                        extraparams = "&" + _Cpara;
                    }
                    theurl = urlto + filename;
                    String displayname = TextUtils.htmlEncode(filesArray[i].getName());

                    // Files link straight to their URL for download. Folders link with the sort
                    // kept, and their download icon requests ?action=zip instead.
                    if (filesArray[i].isFile()) {
                        html.append("<tr><td valign=\"top\"><span class=\"texticon\"></span></td><td><a href=\"" + theurl + "\">&nbsp;" + displayname + "&nbsp;</a></td><td align=\"right\"> " + lastModified + " </td><td align=\"right\"> " + Helper.formatFileSize(filesArray[i].length()) + "</td><td>&nbsp;&nbsp;&nbsp;&nbsp;<span onclick=\"redirectonclick('" + theurl + "?action=del" + extraparams + "')\"><span title=\"delete the file\"><span class=\"deleteicon\"></span></span></span></td><td><a href=\"" + theurl + "\"> <span title=\"download the file\"><span class=\"downloadicon\"></span> </span></a></td></tr>");
                    } else {
                        // for folder, will zip all the files inside the folder when download
                        html.append("<tr><td valign=\"top\"><span class=\"foldericon\"></span></td><td><a href=\"" + theurl + (_Cpara.isEmpty() ? "" : ("?" + _Cpara)) + "\">&nbsp;" + displayname + "&nbsp;</a></td><td align=\"right\"> " + lastModified + " </td><td align=\"right\"> &nbsp; </td><td>&nbsp;&nbsp;&nbsp;&nbsp;<span onclick=\"redirectonclick('" + theurl + "?action=del" + extraparams + "')\"><span title=\"delete the folder\"><span class=\"deleteicon\"></span></span></span></td><td><a href=\"" + theurl + "?action=zip\"> <span title=\"download all files in the folder\"><span class=\"downloadicon\"></span> </span></a></td></tr>");
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "file err: ", e);
        }
        html.append("<tr><th colspan=\"5\"><hr></th></tr>");
        html.append("</table>");
        html.append("<address>" + mContext.getResources().getString(R.string.app_name) + " at " + serverip + "</address>");
        try {
            // Free and total space are read with StatFs from the external storage volume,
            // whichever directory is listed. Any failure only drops this line.
            if (Helper.externalMemoryAvailable()) {
                String storagePath = Environment.getExternalStorageDirectory().getPath();
                File storage = new File(storagePath);
                StatFs statFs = new StatFs(storage.getPath());
                String strtotalMemory = Helper.formatFileSize(statFs.getTotalBytes());
                String strfreMemory = Helper.formatFileSize(statFs.getFreeBytes());
                html.append(
                    "<tr><th colspan=\"5\"><address>" + mContext.getString(R.string.free_space_Str) + " " + strfreMemory + " / " + mContext.getString(R.string.total_space_Str) + " " + strtotalMemory + "</address></th></tr>");
            }

        } catch (Exception e) {
            Log.e(TAG, "getAvailableExternalMemorySize error:" + e.getMessage());
        }

        return html.toString();
    }

    /**
     * Deletes depth-first: files first, then each subfolder recursively, then the folder itself. A
     * folder deletes only once it is empty. A folder whose listFiles is null or empty goes
     * straight to delete. Individual delete results are not checked. An exception stops the
     * remaining deletions and is only logged.
     */
    private void delDir(File deldir) {
        if (deldir == null) {
            return;
        }
        try {
            File thelist[] = deldir.listFiles();
            if (thelist == null || thelist.length < 1) {
                deldir.delete();
                return;
            }
            int len = thelist.length;
            for (int i = 0; i < len; i++) {
                if (thelist[i].isFile()) {
                    thelist[i].delete();
                    Log.e(TAG, "del file " + thelist[i].getName());
                } else {
                    delDir(thelist[i]);
                }
            }
            deldir.delete();
        } catch (Exception e) {
            Log.e(TAG, "delDir", e);
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
     * The added separator keeps a sibling such as "/root2" from matching base "/root", and the
     * base itself counts as inside. An IOException counts as outside.
     */
    private boolean isWithinDir(String root, File target) {
        try {
            String base = new File(root).getCanonicalPath();
            String path = target.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.equals(base) || path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Cuts everything up to and including the static dataroot and the separator after it. For
     * example, root "/data/x" and "/data/x/a/b.txt" give "a/b.txt". When the root is absent,
     * indexOf returns -1 and the cut starts at dataroot.length(). If that index is past the end,
     * or dataroot is null, the exception is swallowed and the input is returned whole.
     */
    private String normalizeFileName(String fn) {
        try {
            fn = fn.substring(fn.indexOf(this.dataroot) + dataroot.length() + 1);
        } catch (Exception e) {

        }
        return fn;
    }

    /**
     * Walks the folder recursively and adds each file as an entry named by normalizeFileName.
     * Zipping "<root>/a/b" therefore yields entries like "a/b/x.txt", not "x.txt". Empty folders
     * get an entry ending in a separator so they appear in the archive. A file that fails is
     * logged and skipped while the rest continue. The same stream is returned for chaining.
     */
    private ZipOutputStream zipDir(ZipOutputStream out, File folder) {
        if (folder == null) {
            return out;
        }
        File thelist[] = folder.listFiles();
        if (thelist == null || thelist.length < 1) {
            try {
                out.putNextEntry(new ZipEntry(normalizeFileName(folder.getAbsolutePath()) + File.separator));
                out.closeEntry();
            } catch (Exception e) {
                Log.e(TAG, "zip dir", e);
            }
            return out;
        }
        for (int i = 0; i < thelist.length; i++) {
            try {
                if (thelist[i].isDirectory()) {
                    out = zipDir(out, thelist[i]);
                    continue;
                }
                out.putNextEntry(new ZipEntry(normalizeFileName(thelist[i].getAbsolutePath())));
                InputStream in = new FileInputStream(thelist[i]);
                int len;
                byte[] buffer = new byte[32 * 1024];
                try {
                    while ((len = in.read(buffer, 0, buffer.length)) != -1) {
                        out.write(buffer, 0, len);
                    }
                } finally {
                    in.close();
                }
                out.closeEntry();
            } catch (Exception e) {
                Log.e("zip", "", e);
            }
        }
        return out;
    }


    /**
     * Writes the whole archive to the temp folder before answering, so the response length is
     * known. The name adds the last six digits of the current milliseconds. For example, time
     * 1234567890123 and folder "pics" give "pics_890123.zip".
     */
    private Response zipAllfiles(File folder) {
        Response resStream;
        long filecode = System.currentTimeMillis();
        String cachePath = Helper.getTempDir();
        File cachefolder = new File(cachePath);
        if (!cachefolder.exists()) {
            cachefolder.mkdir();
        }
        // Define the temporary zip file path
        String tempZipFile = cachePath + File.separator + folder.getName() + "_" + filecode % 1000000 + ".zip";
        // Recorded before writing so teardown can remove the archive even if building it fails
        // partway.
        cachefileallzipped = tempZipFile;
        File delfile = new File(tempZipFile);
        // A leftover file with the same generated name is removed before the new archive is
        // written.
        if (delfile.exists()) {
            delfile.delete();
        }
        try {
            // Create the temporary zip file
            File zipFile = new File(tempZipFile);
            // Create the zip output stream
            ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
            zos = zipDir(zos, folder);
            // Close the zip output stream
            zos.close();
            // The stream is opened and the length read while the file still exists. Both must
            // happen before the delete below.
            FileInputStream fis = new FileInputStream(zipFile);
            resStream = Response.newFixedLengthResponse(Status.OK, "application/zip", fis, zipFile.length());
            // The open stream still sends the zip once its file is deleted.
            zipFile.delete();
        } catch (Exception e) {
            // Any failure while building or opening the archive still answers with status OK,
            // carrying a plain-text not-enough-space message.
            Log.e("handle", "", e);
            resStream = Response.newFixedLengthResponse(Status.OK, "text/plain", mContext.getString(R.string.not_enough_space));
        }
        return resStream;
    }

    /**
     * Reads the session id cookie and accepts it only on an exact match with an entry in
     * mSessionIdList. A missing or empty cookie, or any exception, means not authenticated. Only
     * membership is checked here; expiry is applied when ids are loaded by initValidSessionIds.
     */
    private boolean checkAuthenticated(IHTTPSession session) {
        String currentSessionId = "";
        try {
            CookieHandler cookies = new CookieHandler(session.getHeaders());
            currentSessionId = cookies.read(Helper.sessionidField);
            if (currentSessionId == null || currentSessionId.isEmpty()) {
                return false;
            }
            boolean foundit = false;
            for (int i = 0; i < mSessionIdList.size(); i++) {
                if (currentSessionId.equals(mSessionIdList.get(i))) {
                    foundit = true;
                    break;
                }
            }
            return foundit;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Concatenates the client IP, the current time, a random number below one million and 16
     * random bytes. It hashes the result with MD5 and Base64-encodes the 16-byte digest. Stripping
     * every non-alphanumeric character (+, /, = and the newline DEFAULT adds) leaves at most 22
     * characters. If the digest is unavailable, the raw concatenation is returned.
     */
    private String generateSessionid(IHTTPSession session) {
        long now = System.currentTimeMillis();
        SecureRandom random = new SecureRandom();
        // random number between 0 - 1 million
        int randomnum = random.nextInt(1000000);
        byte[] randombytes = new byte[16];
        random.nextBytes(randombytes);
        String toencoded = session.getRemoteIpAddress() + now + randomnum + Base64.encodeToString(randombytes, Base64.NO_WRAP);
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytesOfText = toencoded.getBytes();
            return Base64.encodeToString(md.digest(bytesOfText), Base64.DEFAULT).replaceAll("[^a-zA-Z0-9]", "");
        } catch (Exception e) {
            Log.e(TAG, "generateSessionid", e);
        }
        return toencoded;
    }


    /**
     * Uses only what a single read returns from the named asset, at most 2000 chars. It replaces
     * ADDRESS_DECORATION with the app name and the server address. If the asset can't be opened,
     * length stays 0 and the page is empty. Static, so it needs only a Context.
     */
    public static String getloginHtml(Context context, String filename, String serverInfo) {
        char[] buffer = new char[2000];
        int length = 0;
        try {
            Context appContext = context.getApplicationContext();
            BufferedReader in = new BufferedReader(new InputStreamReader(appContext.getAssets().open(filename)));
            length = in.read(buffer);
            in.close();
        } catch (Exception e) {
            Log.e("read", "", e);
        }
        return new String(buffer, 0, length).replace("ADDRESS_DECORATION", "<address>" + context.getResources().getString(R.string.app_name) + " at " + serverInfo + "</address>");
    }

    /**
     * Answers with status 307 and a page whose script sets window.location, rather than a Location
     * header. The path is segment-encoded, and C_n_order, either empty or starting with "?", is
     * appended unchanged.
     */
    private Response redirect2Page(String redirectto, String C_n_order) {
        String htmlbody = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>Redirect</title>\n" + "<script type=\"text/javascript\">\n" + "window.location = \"" + urlEncodeWOSlash(redirectto) + C_n_order + "\";\n" + "</script>" + "</head></html>";
        return Response.newFixedLengthResponse(Status.TEMPORARY_REDIRECT, "text/html", htmlbody);
    }

    /**
     * Follows the same upload steps as handleUploadFiles. Unlike it, a name containing a slash
     * gets no parent folders created, so writing into a missing subfolder fails and is only
     * logged.
     */
    private Response handleUploadFiles_filename(IHTTPSession session) {
        Map<String, String> files = new HashMap<String, String>();
        try {
            session.parseBody(files);
        } catch (Exception e) {

        }
        Map<String, List<String>> allpara = session.getParameters();
        String dataroot = Environment.getExternalStorageDirectory().getAbsolutePath();
        // The redirecturl parameter must be present; if it is absent, get(0) on null throws out of
        // this method.
        String redirectto = allpara.get("redirecturl").get(0);

        try {
            redirectto = URLDecoder.decode(redirectto, StandardCharsets.UTF_8.name());

        } catch (UnsupportedEncodingException ignored) {
        }

        String basepath = dataroot + redirectto;
        if (!redirectto.endsWith("/")) {
            basepath = dataroot + redirectto + "/";
        }
        // Every parameter key except redirecturl is taken as an uploaded field whose name is the
        // target file name. files.get(name) gives the temp file parseBody wrote for it.
        Set<String> filenames = allpara.keySet();
        String filename = "";
        for (Iterator<String> iterator = filenames.iterator(); iterator.hasNext(); ) {
            filename = iterator.next();
            if (filename.equals("redirecturl")) {
                continue;
            }
            File uploadfile = new File(basepath + "/" + filename);
            if (!isWithinDir(dataroot, uploadfile)) {
                continue;
            }
            // An existing name gets a suffix starting at _2, placed after the extension. With
            // "a.txt" and "a.txt_2" present, the upload is saved as "a.txt_3".
            int suffix = 1;
            while (uploadfile.exists()) {
                //if file exists, append a suffix
                suffix++;
                uploadfile = new File(basepath + "/" + filename + "_" + suffix);
            }
            int buffersize = 64 * 1024;
            byte[] buffer = new byte[buffersize];
            int len = 0;
            try {
                InputStream is = new FileInputStream(files.get(filename));
                OutputStream os = new FileOutputStream(uploadfile);
                BufferedOutputStream bos = new BufferedOutputStream(os);
                DataOutputStream dos = new DataOutputStream(bos);
                while ((len = is.read(buffer)) != -1) {
                    dos.write(buffer, 0, len);
                }
                is.close();
                dos.flush();
                os.flush();
                dos.close();
                os.close();
            } catch (Exception ee) {
                Log.e(TAG, "write file", ee);
            }
        }
        // The logged list joins all parameter keys, so it also contains redirecturl and any
        // skipped names.
        String fn = String.join(",", filenames);
        addUserOpandUpdateUI(session.getRemoteIpAddress(), mContext.getString(R.string.file_uploaded_response) + " " + fn);
        return Response.newFixedLengthResponse(Status.OK, "text/plain", "");
    }

    /**
     * Saves multipart uploads under the directory named by redirecturl, relative to external
     * storage. When protection is on, this happens only after a session check. Names containing
     * slashes get their parent folders created first.
     */
    private Response handleUploadFiles(IHTTPSession session) {
        Map<String, String> files = new HashMap<String, String>();
        try {
            // parseBody copies each uploaded part to a temporary file and maps the form field name
            // to that file's path in files. Parse errors are ignored.
            session.parseBody(files);
        } catch (Exception e) {

        }
        // The body is read first, so that the connection can carry the browser's next request.
        if (SettingUtil.isPasswordProtected(mContext) && !checkAuthenticated(session)) {
            // An unauthenticated upload saves nothing and gets the login page with status 307.
            String html = getloginHtml(mContext, "login.html", session.getHeaders().get("host"));
            return Response.newFixedLengthResponse(Status.TEMPORARY_REDIRECT, "text/html", html).setUseGzip(true);
        }
        Map<String, List<String>> allpara = session.getParameters();
        String dataroot = Environment.getExternalStorageDirectory().getAbsolutePath();
        String redirectto = allpara.get("redirecturl").get(0);

        try {
            redirectto = URLDecoder.decode(redirectto, StandardCharsets.UTF_8.name());

        } catch (UnsupportedEncodingException ignored) {
        }

        // basepath always ends with a slash and another "/" is added before each name. The doubled
        // separator is collapsed by File.
        String basepath = dataroot + redirectto;
        if (!redirectto.endsWith("/")) {
            basepath = dataroot + redirectto + "/";
        }
        Set<String> filenames = allpara.keySet();
        String filename = "";
        for (Iterator<String> iterator = filenames.iterator(); iterator.hasNext(); ) {
            filename = iterator.next();
            if (filename.equals("redirecturl")) {
                continue;
            }
            // For "dir/sub/a.txt", the folder "dir/sub" under basepath is created first. If that
            // folder resolves outside the storage root, the whole entry is skipped.
            if (filename.contains("/")) {
                String flname = filename.substring(0, filename.lastIndexOf("/"));
                try {
                    File uploaddir = new File(basepath + "/" + flname);
                    if (!isWithinDir(dataroot, uploaddir)) {
                        continue;
                    }
                    uploaddir.mkdirs();
                } catch (Exception e) {
                    Log.e(TAG, "create directory", e);
                }

            }
            File uploadfile = new File(basepath + "/" + filename);
            if (!isWithinDir(dataroot, uploadfile)) {
                continue;
            }
            int suffix = 1;
            while (uploadfile.exists()) {
                //if file exists, append a suffix
                suffix++;
                uploadfile = new File(basepath + "/" + filename + "_" + suffix);
            }
            // 64 KiB copy buffer. Closing dos also closes the BufferedOutputStream and the
            // FileOutputStream under it.
            int buffersize = 64 * 1024;
            byte[] buffer = new byte[buffersize];
            int len = 0;
            try {
                // A field without a temp file gives null here, so the FileInputStream constructor
                // throws and the entry is only logged.
                InputStream is = new FileInputStream(files.get(filename));
                OutputStream os = new FileOutputStream(uploadfile);
                BufferedOutputStream bos = new BufferedOutputStream(os);
                DataOutputStream dos = new DataOutputStream(bos);
                while ((len = is.read(buffer)) != -1) {
                    dos.write(buffer, 0, len);
                }
                is.close();
                dos.flush();
                os.flush();
                dos.close();
                os.close();
            } catch (Exception ee) {
                Log.e(TAG, "write file", ee);
            }
        }
        String fn = String.join(",", filenames);
        addUserOpandUpdateUI(session.getRemoteIpAddress(), mContext.getString(R.string.file_uploaded_response) + " " + fn);
        return Response.newFixedLengthResponse(Status.OK, "text/plain", "");
    }


    /**
     * The upload path goes to handleUploadFiles. Any other POST is treated as a login form
     * carrying the password field. A body that can't be parsed, or a missing field, gives a 500
     * error.
     */
    private Response handlepost(IHTTPSession session) {
        String url = session.getUri();
        if (url != null && url.equals("/remotefilemanagerupload")) {
            return handleUploadFiles(session);
        }
        String inputPasswd;
        try {
            Map<String, String> files = new HashMap<String, String>();
            session.parseBody(files);
            Map<String, List<String>> keyValues = session.getParameters();
            inputPasswd = keyValues.get(Helper.passwdField).get(0);
        } catch (Exception e) {
            return Response.newFixedLengthResponse(Status.INTERNAL_ERROR, "text/plain", mContext.getString(R.string.error_response));
        }

        if (inputPasswd != null) {
            String realpasswd = SettingUtil.getPassword(mContext);
            Log.d("passwordcomp", "comparing user input with the stored password");
            // On a match, a new session id is queued as a cookie whose third argument is its
            // lifetime in days. The id is added to the in-memory list and stored through
            // sessionDBAction, and the browser is sent to "/".
            if (realpasswd.equals(inputPasswd)) {
                // success, redirect to /
                CookieHandler cookies = new CookieHandler(session.getHeaders());
                String sessionid = generateSessionid(session).trim();
                Cookie thecookie = new Cookie(Helper.sessionidField, sessionid, 1);
                cookies.set(thecookie);
                addUserOpandUpdateUI(session.getRemoteIpAddress(), mContext.getString(R.string.user_auth_Str));
                // add the session id to array
                mSessionIdList.add(sessionid);
                sessionDBAction.insertSession(sessionid);
                Log.d("sessionid", "new session created");
                Response r = redirect2Page("/", "");
                // unloadQueue writes the queued Set-Cookie onto the redirect. It must run after
                // the response exists and before it is returned.
                cookies.unloadQueue(r);
                return r;
            } else {
                //fail, redirect to loginagain
                String serverip = session.getHeaders().get("host");
                String html = getloginHtml(mContext, "loginagain.html", serverip);
                return Response.newFixedLengthResponse(Status.TEMPORARY_REDIRECT, "text/html", html).setUseGzip(true);
            }
        }
        return Response.newFixedLengthResponse(Status.OK, "text/html", "");
    }


    /**
     * Serves every request, and the order of checks matters. POST is dispatched first because
     * handlepost does its own checking. Then come the session check, the favicon and path
     * containment, followed by del and zip actions before the existence check. Only then is the
     * target served as a file or listed as a directory.
     */
    @Override
    public Response handle(IHTTPSession session) {
        long t0 = System.currentTimeMillis();
        if (session == null) {
            return Response.newFixedLengthResponse(Status.INTERNAL_ERROR, "text/plain", mContext.getString(R.string.error_response));
        }
        // POST requests are either uploads or login attempts
        if (session.getMethod().compareTo(Method.POST) == 0) {
            return handlepost(session);
        }

        String serverip = session.getHeaders().get("host");
        if (SettingUtil.isPasswordProtected(mContext) && !checkAuthenticated(session)) {
            String html = getloginHtml(mContext, "login.html", serverip);
            return Response.newFixedLengthResponse(Status.TEMPORARY_REDIRECT, "text/html", html).setUseGzip(true);
        }
        StringBuilder sf = new StringBuilder();
        // Page head with the drop zone styles. The listing, footer script and closing tags are
        // appended to this builder later.
        String preHtml1 = "<html><head><meta charset=\"UTF-8\"><style>#drop_zone {border: 2px solid lightgrey; width:35%; min-height: 80px; min-width: 200px; position: relative; word-wrap: break-word;}  #spanid { position: absolute; buttom: 0; right: 5; color: grey; }</style></head><body><center><br><br> ";
        sf.append(preHtml1);
        String uri = session.getUri();
        Log.d(TAG, "NEW REQUEST: " + uri);
        if (uri.equals("/favicon.ico")) {
            try {
                // Encoding the chars back with ISO-8859-1 restores the original bytes. The icon is
                // limited to the 1000 chars getFavicon reads.
                byte[] icon = getFavicon().getBytes(StandardCharsets.ISO_8859_1);
                return Response.newFixedLengthResponse(Status.OK, "image/x-icon", new ByteArrayInputStream(icon), icon.length);
            } catch (Exception ee) {
                return Response.newFixedLengthResponse(Status.NOT_FOUND, "text/plain", mContext.getString(R.string.not_found_response));
            }
        }

        // Paths resolve against external storage, not the constructor's dataroot. For example,
        // "/Download/a.txt" becomes "<storage>/Download/a.txt". A path that canonicalizes outside
        // storage, such as one using "..", gets 404.
        String dataroot = Environment.getExternalStorageDirectory().getAbsolutePath();
        String urlPath = dataroot + uri;
        File targetFile = new File(urlPath);
        if (!isWithinDir(dataroot, targetFile)) {
            return Response.newFixedLengthResponse(Status.NOT_FOUND, "text/plain", mContext.getString(R.string.not_found_response));
        }

        Map<String, List<String>> allparas = session.getParameters();

        if (allparas != null) {
            try {
                if (allparas.size() > 0) {
                    List<String> actions = allparas.get("action");
                    if (actions != null && actions.size() > 0) {
                        // Only the first action value counts. Unknown values fall through to
                        // normal serving.
                        switch (actions.get(0)) {
                            case "del":
                                // The storage folder itself is never deleted.
                                if (targetFile.getCanonicalPath().equals(new File(dataroot).getCanonicalPath())) {
                                    break;
                                }

                                // The operation is logged before deleting, so it appears even if
                                // the delete fails.
                                addUserOpandUpdateUI(session.getRemoteIpAddress(), mContext.getString(R.string.user_delop_Str), uri);

                                // A plain file is deleted directly. Anything else, including a
                                // missing path, goes to delDir.
                                if (targetFile.isFile()) {
                                    targetFile.delete();
                                } else {
                                    delDir(targetFile);
                                }
                                // redirect to parent directory
                                int lastSlash = uri.lastIndexOf("/");
                                if (lastSlash == 0) {
                                    // /downloads/
                                    return redirect2Page("/", extraParam(allparas));
                                } else {
                                    // /storage/folder/
                                    return redirect2Page(uri.substring(0, lastSlash), extraParam(allparas));
                                }
                            case "zip":

                                addUserOpandUpdateUI(session.getRemoteIpAddress(), mContext.getString(R.string.user_downloadop_Str), uri);

                                // The archive response is returned directly, skipping the
                                // existence check and the listing.
                                return zipAllfiles(targetFile);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "handle, no params", e);
            }

        }

        if (!targetFile.exists()) {
            // Return 404 response

            return Response.newFixedLengthResponse(Status.NOT_FOUND, "text/plain", mContext.getString(R.string.not_found_response));
        }
        // t0 to t4 only feed the timing log below. For file requests, t1 and t2 stay equal to t0.
        long t1 = t0;
        long t2 = t0;

        if (targetFile.isFile()) {
            // Handle file download

            addUserOpandUpdateUI(session.getRemoteIpAddress(), mContext.getString(R.string.user_viewop_Str), uri);

            // Build the HTTP response
            Uri uri2 = Uri.fromFile(targetFile);
            String mimetype = mContext.getContentResolver().getType(uri2);
            try {
                FileInputStream fis = new FileInputStream(targetFile);
                return Response.newFixedLengthResponse(Status.OK, mimetype, fis, targetFile.length()).setUseGzip(true);
            } catch (Exception e) {
                Log.e("handle", "file read", e);
            }

        } else {
            // Handle directory listing

            addUserOpandUpdateUI(session.getRemoteIpAddress(), mContext.getString(R.string.user_viewop_Str), uri);
            // Without a C parameter, the listing uses name ascending and allpara stays false. O
            // means ascending unless it is exactly "D", so "?C=M&O=D" gives C "M" with order
            // false. A C without an O throws on the O lookup, which resets C to "N" and order to
            // true while allpara stays true.
            String C = "N";
            boolean order = true;
            boolean allpara = false;
            try {
                // this will throw exception if no parameters
                C = allparas.get("C").get(0);
                if (C.length() > 0) {
                    allpara = true;
                } else {
                    allpara = false;
                }
                order = !(allparas.get("O").get(0).equals("D"));
            } catch (Exception e) {
                C = "N";
                order = true;
            }
            t1 = System.currentTimeMillis();
            // Build HTML content
            sf.append(displayDirectoryContent(uri, dataroot, serverip, C, order, allpara));
            t2 = System.currentTimeMillis();
        }
        sf.append("</center>");
        sf.append(generateFooterScript());
        // at end of body.
        sf.append("</body></html>");
        long t3 = System.currentTimeMillis();
        // process image data
        String thebody = sf.toString().replace("FOLDERICONDATA", folderIconData).replace("TEXTICONDATA", textIconData).replace("DOWNLOADICONDATA", downloadIconData).replace("DELETEICONDATA", deleteIconData).replace("PARENTICONDATA", parentDirIconData);
        long t4 = System.currentTimeMillis();
        Log.d(TAG, "Time to finish: " + (t1 - t0) + ", " + (t2 - t1) + ", " + (t3 - t2) + ", " + (t4 - t3));

        return Response.newFixedLengthResponse(Status.OK, "text/html", thebody).setUseGzip(true);

    }

    /**
     * Rebuilds the sort query from the request. Both present gives "?C=N&O=A", only O gives
     * "?O=A", and neither gives "". Values are re-encoded with Uri.encode.
     */
    private String extraParam(Map<String, List<String>> allparas) {
        StringBuilder extraparas = new StringBuilder();
        try {
            List<String> C = allparas.get("C");
            if (C != null && C.size() > 0) {
                String C_n_order = "C=" + Uri.encode(C.get(0));
                extraparas.append(C_n_order);
            }
            List<String> O = allparas.get("O");
            if (O != null && O.size() > 0) {
                if (extraparas.length() > 0) {
                    extraparas.append("&");
                }
                String C_n_order = "O=" + Uri.encode(O.get(0));
                extraparas.append(C_n_order);
            }
            if (extraparas.length() > 0) {
                return "?" + extraparas;
            }
        } catch (Exception e) {

        }
        return "";
    }

    /**
     * Builds "<ip>: <action>" and hands it to the synchronized overload.
     */
    private void addUserOpandUpdateUI(String remoteip, String action) {
        String msg = remoteip + ": " + action;
        addUserOpandUpdateUI(msg);
    }

    /**
     * Builds "<ip>: <action>: <path>" and hands it to the synchronized overload.
     */
    private void addUserOpandUpdateUI(String remoteip, String action, String fileordir) {
        String msg = remoteip + ": " + action + ": " + fileordir;
        addUserOpandUpdateUI(msg);
    }

    /**
     * Synchronized so concurrent requests append to the ArrayList one at a time. The copy each
     * listener receives is also taken under this lock.
     */
    private synchronized void addUserOpandUpdateUI(String msg) {
        String lm = Helper.formatTime();
        lm += (": " + msg);
        latestOps.add(lm);
        notifyUIListeners();
    }

    /**
     * Clears the operation log and every listener, on all instances since the list is static. It
     * also deletes the last temporary archive if it still exists. It does not call stop().
     */
    public void teardown() {
        try {
            if (latestOps != null) {
                latestOps.clear();
            }

            if (mUIListeners != null) {
                mUIListeners.clear();
            }
            if (cachefileallzipped != null) {
                File df = new File(cachefileallzipped);
                if (df.exists()) {
                    df.delete();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "teardown:", e);
        }


    }

    /**
     * Case-insensitive name order; descending just swaps the operands.
     */
    class SortbyN implements Comparator<File> {
        private boolean ascending;

        SortbyN(boolean asce) {
            ascending = asce;
        }

        public int compare(File a, File b) {
            int res = -1;
            try {
                if (ascending)
                    res = a.getName().compareToIgnoreCase(b.getName());
                else
                    res = b.getName().compareToIgnoreCase(a.getName());
            } catch (Exception e) {
                Log.e("", "SortbyN", e);
            }
            return res;
        }
    }

    /**
     * Equal timestamps fall back to case-insensitive name order, ascending in either direction.
     * Otherwise it returns 1 when the directed difference is positive and -1 when not. For
     * example, ascending with a modified at 200 and b at 100 gives diff 100, so the result is 1
     * and a sorts after b.
     */
    class SortbyM implements Comparator<File> {
        private boolean ascending;

        SortbyM(boolean asce) {
            ascending = asce;
        }


        public int compare(File a, File b) {
            int res = -1;
            try {
                long diff;
                if (a.lastModified() == b.lastModified()) {
                    return a.getName().compareToIgnoreCase(b.getName());
                }
                if (ascending) {
                    diff = a.lastModified() - b.lastModified();
                } else {
                    diff = b.lastModified() - a.lastModified();
                }
                if (diff > 0)
                    res = 1;
            } catch (Exception e) {
                Log.e("", "SortbyM", e);
            }
            return res;
        }
    }



    /**
     * Folders count as size 0, so they tie with empty files and those ties are ordered by name.
     * Otherwise it uses the same ±1 scheme as SortbyM: ascending with sizes 10 and 30 gives diff
     * -20, so the result is -1.
     */
    class SortbyS implements Comparator<File> {
        private boolean ascending;

        SortbyS(boolean asce) {
            ascending = asce;
        }


        public int compare(File a, File b) {
            int res = -1;
            try {
                long sa = 0;
                long sb = 0;
                if (a.isFile()) {
                    sa = a.length();
                }
                if (b.isFile()) {
                    sb = b.length();
                }
                if (sa == sb) {
                    return a.getName().compareToIgnoreCase(b.getName());
                }
                long diff;
                if (ascending) {
                    diff = sa - sb;
                } else {
                    diff = sb - sa;
                }

                if (diff > 0) {
                    res = 1;
                }
            } catch (Exception e) {
                Log.e("", "SortbyS", e);
            }
            return res;
        }
    }

    /**
     * Uses only what a single read returns from the favicon asset, at most 1000 chars. An
     * unreadable asset gives an empty string.
     */
    private String getFavicon() {
        BufferedReader in = null;
        char[] buffer = new char[1000];
        int length = 0;
        try {
            Context appContext = mContext.getApplicationContext();
            // ISO-8859-1 keeps each byte of the icon as one char; handle() turns them back into bytes.
            in = new BufferedReader(new InputStreamReader(appContext.getAssets().open("favicon.ico"), StandardCharsets.ISO_8859_1));
            length = in.read(buffer);
            in.close();
        } catch (Exception e) {
            Log.e("read", "", e);
        }
        return new String(buffer, 0, length);
    }

    /**
     * Decodes the resource, re-encodes it as PNG and returns it as single-line Base64 for
     * embedding in the page. Any failure, including a null bitmap, gives an empty string.
     */
    private String loadImage2String(int id){
        String bdata = "";
        try {
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), id);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, bao);
            bdata = Base64.encodeToString(bao.toByteArray(), Base64.NO_WRAP);
        }catch (Exception e){
            Log.e(TAG, "loadImage2String", e);
        }
        return bdata;
    }

    /**
     * Like getloginHtml, uses only one read of at most 10000 chars from the asset. handle()
     * appends the result at the end of each page body.
     */
    private String generateFooterScript() {
        char[] buffer = new char[10000];
        int length = 0;
        try {
            Context appContext = mContext.getApplicationContext();
            BufferedReader in = new BufferedReader(new InputStreamReader(appContext.getAssets().open("footerjavascript.min.js")));
            length = in.read(buffer);
            in.close();
        } catch (Exception e) {
            Log.e("read", "", e);
        }
        return new String(buffer, 0, length);
    }



}

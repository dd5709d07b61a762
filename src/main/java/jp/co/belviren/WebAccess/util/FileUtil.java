/*
 * Stateless string helpers for file names and paths: extension and MIME lookup, stripping
 * directories or extensions, character checks, readable sizes, collision-free renaming and path
 * encoding. getMimeType builds on getExtension, and renameOverwriteFile builds on getName and
 * getExtension. None of them touch the file system.
 */
package jp.co.belviren.WebAccess.util;

import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FilenameFilter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class FileUtil {

    private static final String TAG = "FileUtil";
    
    /**
     *
     * @param filename
     * @return MimeType
     */
    public static String getMimeType(String filename) {
        Log.d(TAG, "getMimeType");
        Log.d(TAG, "filename = " + filename);
        
        String mimeType = null;
        // The extension is lowercased, and a name with no dot gives an empty extension, so null is
        // returned without asking MimeTypeMap.
        String exe = getExtension(filename);
        Log.d(TAG, "filename = " + filename + "  exe = " + exe);
        if (exe.length() > 0) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(exe);
            Log.d(TAG, "mimeType = " + mimeType);
            if(mimeType == null) {                
                if(exe.equals("m4v")) {
                    mimeType = "video/mp4";
                }
            }
        }
        return mimeType;
    }

    public static String getName(String filename) {
        String name;

        // Only the last dot counts, so "a.tar.gz" gives "a.tar" and ".profile" gives "".
        int dotPos = filename.lastIndexOf(".");
        if (dotPos >= 0) {
            name = filename.substring(0, dotPos);
        } else {
            name = filename;
        }
        return name;
    }

    public static String getFileName(String filepath) {
        // With no slash, lastIndexOf gives -1 and the +1 makes it 0, so the whole string is
        // returned.
        return filepath.substring(filepath.lastIndexOf("/") + 1);
    }

    public static String getPrefName(String filepath) {
        String filename = filepath;
        // The test is > 0, so a slash at index 0 is not stripped: "/x.xml" keeps its slash and
        // ends as "/x".
        if(filepath.lastIndexOf("/") > 0) {
            filename = filepath.substring(filepath.lastIndexOf("/") + 1);
        }

        // The last four characters are dropped whenever ".xml" occurs after the first character,
        // e.g. "settings.xml" becomes "settings".
        if(filename.lastIndexOf(".xml") > 0) {
            filename = filename.substring(0, filename.length()-4);
        }
        return filename;
    }

    public static String getExtension(String filename) {
        String ext = "";
        int dotPos = filename.lastIndexOf(".");
        if (dotPos >= 0) {
            // The dot position is found before lowercasing; "Movie.M4V" gives "m4v", and a
            // trailing dot gives "".
            ext = filename.toLowerCase().substring(dotPos + 1);
        }
        return ext;
    }

    public static boolean checkRegexFileName(String filename) {
        // Needs at least one character and rejects tab, backslash, double quote, slash, colon,
        // angle brackets, asterisk, question mark and pipe. An empty name fails.
        return Pattern.matches("([^\\t\\\\\\\"/:<>\\*\\?\\|])+", filename);
    }

    public static boolean checkRegexExtensionName(String extensionname) {
        // Adds dot, comma, caret, newline and uppercase A-Z to the characters rejected by
        // checkRegexFileName.
        return Pattern.matches("([^\\t\\\\\\\"/:<>\\*\\?\\|.,^\\nA-Z])+", extensionname);
    }

    public static boolean isURL(String filename) {
        boolean result = false;
        try {
            // Throws for text that cannot stand in a URL, e.g. with a space.
            new URI(filename);
            result = true;
        } catch (Exception e) {
        }
        return result;
    }

    public static FilenameFilter getFileRegexFilter(final String regex) {
        return new FilenameFilter() {
            @Override
            public boolean accept(File file, String name) {
                // String.matches needs the regex to cover the whole name, not just part of it.
                return name.matches(regex);
            }
        };
    }

    public static String getFileSizeString(long size) {
        float fSize = (float) size;
        String unit = "B";
        // Each step needs strictly more than 1024, so 1024 stays "1024B" while 1536 becomes 1.5
        // KB.
        if (fSize > 1024) {
            fSize /= 1024;
            unit = "KB";
        }
        if (fSize > 1024) {
            fSize /= 1024;
            unit = "MB";
        }
        if (fSize > 1024) {
            fSize /= 1024;
            unit = "GB";
        }

        // Truncates to one decimal rather than rounding, e.g. 1.99 becomes 19 and then 1.9. A
        // whole value such as 2.0 prints as "2KB".
        long iSize = (long) (fSize * 10);
        fSize = ((float) iSize) / 10.0f;
        String strSize;
        if (iSize % 10 == 0) {
            strSize = String.valueOf(iSize / 10) + unit;
        } else {
            strSize = String.valueOf(fSize) + unit;
        }
        return strSize;
    }

    public static String renameOverwriteFile(ArrayList<String> array,
            String filename) {

        Log.d(TAG, "renameOverwriteFile : file = " + filename);

        String newfilename = filename;
        if (array.contains(filename)) {
            int i = 0;
            String name = getName(filename);
            String ext = getExtension(filename);
            // Tries name-0.ext, name-1.ext and so on. If "a.txt" and "a-0.txt" are taken, the
            // result is "a-1.txt".
            while (array.contains(name + "-" + i + "." + ext)) {
                i++;
            }
            newfilename = name + "-" + i + "." + ext;
        }

        Log.d(TAG, "new filename = " + newfilename);

        return newfilename;
    }
    
    public static String encodePath(String path) {
        // Encoded slashes are restored so the path keeps its structure, and the encoder's '+' for
        // a space becomes %20: "a b/c" gives "a%20b/c".
        return URLEncoder.encode(path).replaceAll("%2F", "/").replaceAll("\\+", "%20");
    }
    
    public static String decodePath(String path, String charset) {
        String decodedPath = path;
        
        try {
            // The path comes back unchanged if the charset is unsupported or an escape is
            // malformed. A '+' in a path is itself, so it is kept from the decoder's '+' to space.
            decodedPath = URLDecoder.decode(path.replaceAll("\\+", "%2B"), charset).replaceAll("%2F", "/");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "[U]Could not decode path : " + path);
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "[I]Could not decode path : " + path);
            e.printStackTrace();
        }
       
        return decodedPath;
    }

}

/*
 * Static helpers for Android file work: sorting names and URLs by extension, mapping extensions to
 * video MIME types, cleaning up names, copying, moving, deleting and sizing files and trees,
 * saving bitmaps and text, formatting byte counts, and packing or unpacking zip and tar.gz
 * archives. Extension checks go through getUrlExtension or getFileExtension, which lowercase the
 * text after the last dot so it matches the lowercase extension sets. getMimeType instead
 * uppercases it to match mimeTypeMap's keys. Recursive operations walk directories with listFiles
 * and call themselves once per child. The only shared state is the static tables, filled once when
 * the class loads. Many methods report failure through a false, null or empty return and log the
 * exception, while fileCopy lets IOException reach the caller.
 */
package com.dalterex.libs.comnutils.utils;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;

public class FileUtils {

    /**
     * Lowercase extension lists; the sets built from them are what the isVideo, isAudio and
     * isImage checks consult, so entries must stay lowercase to match the lowercased extensions
     * those checks look up.
     */
    public static final String[] VIDEO_EXTENSIONS = new String[] { "mp4", "mov", "avi",
        "flv", "ts" };
    public static final String[] AUDIO_EXTENSIONS = new String[] { "mp3" };
    public static final String[] IMAGE_EXTENSIONS = new String[] { "jpg", "jpeg", "png" };
    
    /**
     * Set form of VIDEO_EXTENSIONS for constant-time lookup, built once at class load from the
     * array above.
     */
    public static final HashSet<String> videoExtensionSet = new HashSet<String>(
            Arrays.asList(VIDEO_EXTENSIONS));
    public static final HashSet<String> audioExtensionSet = new HashSet<String>(
            Arrays.asList(AUDIO_EXTENSIONS));
    public static final HashSet<String> imageExtensionSet = new HashSet<String>(
            Arrays.asList(IMAGE_EXTENSIONS));

    /**
     * 512 KiB, used both as the stream buffer size and as the copy chunk size in zipFiles and
     * addToZip.
     */
    public final static int BUFF_SIZE = 512 * 1024;
    public static final String ZIP_SUFFIX = ".zip";

    /**
     * Keys are uppercase extensions without the dot, because getMimeType uppercases before looking
     * up; several extensions share one type, e.g. MTS, TS and TP all map to video/mp2ts.
     */
    public static HashMap<String, String> mimeTypeMap = new HashMap<String, String>();
    static {
        mimeTypeMap.put("M1V", "video/mpeg");
        mimeTypeMap.put("MP2", "video/mpeg");
        mimeTypeMap.put("MPE", "video/mpeg");
        mimeTypeMap.put("MPG", "video/mpeg");
        mimeTypeMap.put("MPEG", "video/mpeg");
        mimeTypeMap.put("MP4", "video/mp4");
        mimeTypeMap.put("M4V", "video/mp4");
        mimeTypeMap.put("3GP", "video/3gpp");
        mimeTypeMap.put("3GPP", "video/3gpp");
        mimeTypeMap.put("3G2", "video/3gpp2");
        mimeTypeMap.put("3GPP2", "video/3gpp2");
        mimeTypeMap.put("MKV", "video/x-matroska");
        mimeTypeMap.put("WEBM", "video/x-matroska");
        mimeTypeMap.put("MTS", "video/mp2ts");
        mimeTypeMap.put("TS", "video/mp2ts");
        mimeTypeMap.put("TP", "video/mp2ts");
        mimeTypeMap.put("WMV", "video/x-ms-wmv");
        mimeTypeMap.put("ASF", "video/x-ms-asf");
        mimeTypeMap.put("ASX", "video/x-ms-asf");
        mimeTypeMap.put("FLV", "video/x-flv");
        mimeTypeMap.put("MOV", "video/quicktime");
        mimeTypeMap.put("QT", "video/quicktime");
        mimeTypeMap.put("RM", "video/x-pn-realvideo");
        mimeTypeMap.put("RMVB", "video/x-pn-realvideo");
        mimeTypeMap.put("VOB", "video/dvd");
        mimeTypeMap.put("DAT", "video/dvd");
        mimeTypeMap.put("AVI", "video/x-divx");
        mimeTypeMap.put("OGV", "video/ogg");
        mimeTypeMap.put("OGG", "video/ogg");
        mimeTypeMap.put("VIV", "video/vnd.vivo");
        mimeTypeMap.put("VIVO", "video/vnd.vivo");
        mimeTypeMap.put("WTV", "video/wtv");
        mimeTypeMap.put("AVS", "video/avs-video");
        mimeTypeMap.put("SWF", "video/x-shockwave-flash");
        mimeTypeMap.put("YUV", "video/x-raw-yuv");
    }

    /**
     * Takes the text after the last dot, uppercases it and looks it up, e.g. "clip.mkv" gives
     * "MKV" and so "video/x-matroska"; returns null when there is no dot or no entry, and a
     * trailing dot yields an empty key that is never found.
     */
    public static String getMimeType(String fName) {
        // find the last <dot>
        int dotIndex = fName.lastIndexOf(".");
        if (dotIndex < 0) {
            return null;
        }
        // get extension
        String end = fName.substring(dotIndex + 1, fName.length()).toUpperCase();
        return mimeTypeMap.get(end);
    }

    /**
     * Checks both sets against the lowercased extension, so "song.MP3" counts as audio.
     */
    public static boolean isVideoOrAudio(String url) {
        String extension = getUrlExtension(url);
        return videoExtensionSet.contains(extension)
                || audioExtensionSet.contains(extension);
    }

    /**
     * getFileExtension(File) returns null for names without a usable extension, and
     * HashSet.contains(null) is simply false here.
     */
    public static boolean isVideo(File f) {
        String extension = getFileExtension(f);
        return videoExtensionSet.contains(extension);
    }

    public static boolean isVideo(String url) {
        String extension = getUrlExtension(url);
        return videoExtensionSet.contains(extension);
    }

    public static boolean isVideoOrAudio(File f) {
        String extension = getFileExtension(f);
        return videoExtensionSet.contains(extension)
                || audioExtensionSet.contains(extension);
    }

    public static boolean isAudio(String url) {
        String extension = getUrlExtension(url);
        return audioExtensionSet.contains(extension);
    }

    public static boolean isImage(String url) {
        String extension = getUrlExtension(url);
        return imageExtensionSet.contains(extension);
    }

    /**
     * Builds a name from ASCII letters, digits and underscores only, e.g. "My File-1.mp4" loses
     * its space to the regex and its dash and dot in the loop, giving "MyFile1mp4"; null input
     * starts from an empty string.
     */
    public static String forceTrimFileName(String sourceSt) {
        String afterTrim = "";
        if (sourceSt != null) {
            // Removes whitespace and line breaks before the character filter runs.
            Pattern p = Pattern.compile("\\s*|\t|\r|\n");
            Matcher m = p.matcher(sourceSt);
            afterTrim = m.replaceAll("");
        }
        StringBuffer sb = new StringBuffer();
        for (char c : afterTrim.toCharArray()) {
            if (c == '_') {
                sb.append(c);
                continue;
            }
            if (c >= '0' && c <= '9') {
                sb.append(c);
                continue;
            }
            if (c >= 'a' && c <= 'z') {
                sb.append(c);
                continue;
            }
            if (c >= 'A' && c <= 'Z') {
                sb.append(c);
                continue;
            }
        }
        String result = sb.toString();
        // When nothing survives (null, empty, or only other characters), the current time in
        // milliseconds becomes the name, so the result is never empty.
        if (TextUtils.isEmpty(result)) {
            result = String.valueOf(System.currentTimeMillis());
        }
        // Caps the result at 200 characters.
        if (result.length() > 200) {
            result = result.substring(0, 200);
        }
        return result;
    }

    public static String getUrlFileName(String url) {
        int idx = url.lastIndexOf('/');
        if (idx > -1) {
            url = url.substring(idx + 1);
        }
        idx = url.lastIndexOf('.');
        if (idx > -1) {
            url = url.substring(0, idx);
        }
        return url;
    }

    /**
     * Returns the lowercased text after the last dot, or "" when there is none; the dot is
     * searched over the whole string, not only the last path segment.
     */
    public static String getUrlExtension(String url) {
        String ext = null;
        if (!TextUtils.isEmpty(url)) {
            int i = url.lastIndexOf('.');
            // i > 0 rejects a leading dot such as ".hidden", and i < length-1 rejects a trailing
            // dot such as "file."; both cases give "".
            if (i > 0 && i < url.length() - 1) {
                ext = url.substring(i + 1).toLowerCase();
            }
        }
        if (ext == null) {
            ext = "";
        }
        return ext;
    }

    /**
     * 得到文件的后缀名
     * 
     * @param file
     * @return
     */
    public static String getFileExtension(File file) {
        // Unlike the String overload, this returns null rather than "" when the file is null or
        // its name has no usable extension; only the name part is examined, so dots in parent
        // directories are ignored.
        String ext = null;
        if (file != null) {
            String fileName = file.getName();
            int i = fileName.lastIndexOf('.');

            if (i > 0 && i < fileName.length() - 1) {
                ext = fileName.substring(i + 1).toLowerCase();
            }
        }
        return ext;
    }
    
    /**
     * Same rules as getUrlExtension but checks only for null, so an empty string reaches
     * lastIndexOf, finds -1 and gives "".
     */
    public static String getFileExtension(String url) {
        String ext = null;
        if (url != null) {
            int i = url.lastIndexOf('.');

            if (i > 0 && i < url.length() - 1) {
                ext = url.substring(i + 1).toLowerCase();
            }
        }
        if (ext == null) {
            ext = "";
        }
        return ext;
    }

    /**
     * Replaces the extension only when the name has one, e.g. ("a.txt", "md") gives "a.md"; a null
     * name, a dotless name, or one with a leading or trailing dot gives "".
     */
    public static String changeFileExtension(String fileName, String newExtension) {
        if (fileName != null) {
            int dot = fileName.lastIndexOf('.');
            if (dot > 0 && dot < fileName.length() - 1) {
                return getFileNameNoEx(fileName) + "." + newExtension;
            }
        }
        return "";
    }

    /**
     * FileWriter truncates an existing file; errors are logged and the writer is closed in
     * finally, so a failed write can leave the file empty or partial.
     */
    public static void saveToFile(String content, String path) {
        if (StringUtils.isEmpty(path)) {
            return;
        }
        BufferedWriter output = null;
        try {
            output = new BufferedWriter(new FileWriter(path));
            output.write(content);
        } catch (Exception e) {
            VLog.e("FileUtils", e);
        } finally {
            IoUtils.closeSilently(output);
        }
    }

    /**
     * Deletes only regular files; a null name, a missing path or a directory all report true
     * without doing anything, and false comes only from a failed delete.
     */
    public static boolean deleteFile(String fName) {

        if (fName == null) {
            return true;
        }
        File targetFile = new File(fName);

        if (targetFile.isFile() && targetFile.exists()) {
            return targetFile.delete();
        } else {
            return true;
        }
    }

    /**
     * Unlike the String overload, this also tries directories, which File.delete removes only when
     * they are empty; new File(uri) requires a file: URI.
     */
    public static boolean deleteFile(URI uri) {

        if (uri == null) {
            return true;
        }
        File targetFile = new File(uri);
        if (targetFile.exists()) {
            return targetFile.delete();
        } else {
            return true;
        }
    }
    
    /**
     * @param fPath :full path with file name.
     * @return
     */
    public static String getFileName(String fPath) {
        // Returns the part after the last '/', e.g. "/sdcard/a.mp4" gives "a.mp4"; a path without
        // '/' is returned unchanged, and null gives "".
        if (fPath == null) {
            return "";
        }
        int pos = fPath.lastIndexOf('/');
        if (pos != -1) {
            fPath = fPath.substring(pos + 1, fPath.length());
        }
        return fPath;
    }
    
    /**
     * Delegates with overwrite set to false.
     */
    public static boolean copyFile(String sourceFile, String destFile) {
        return copyFile(sourceFile, destFile, false);
    }

    /**
     * Returns false for empty arguments or for a source that is not an existing regular file, and
     * true without copying when both strings are identical; otherwise it copies in 1 KiB chunks,
     * logging any exception and returning false.
     */
    public static boolean copyFile(String sourceFile, String destFile, boolean overwrite) {
        if (TextUtils.isEmpty(sourceFile) || TextUtils.isEmpty(destFile)) {
            return false;
        }
        File file = new File(sourceFile);
        if (!file.exists() || !file.isFile()) {
            return false;
        }
        // Compared as strings, so two different spellings of the same path are not caught here.
        if (sourceFile.equals(destFile)) {
            return true;
        }

        // deleteFile leaves directories alone, so a directory at destFile stays, and opening
        // FileOutputStream on it below then throws and yields false.
        if (overwrite) {
            deleteFile(destFile);
        }

        FileInputStream input = null;
        FileOutputStream output = null;
        try {
            input = new FileInputStream(file);
            output = new FileOutputStream(destFile);
            byte[] buffer = new byte[1024];
            int size;
            while ((size = input.read(buffer)) > 0) {
                output.write(buffer, 0, size);
            }
            return true;
        } catch (Exception e) {
            VLog.i("FileUtils", "copyFile exception ", e);
            return false;
        } finally {
            IoUtils.closeSilently(input);
            IoUtils.closeSilently(output);
        }
    }

    /**
     * Sums file lengths under f recursively, skipping files whose uppercased name starts with
     * filterStartName, e.g. "TMP" skips "tmp_a.log"; a prefix containing lowercase letters
     * therefore never matches. Directory names are not filtered, and a null listFiles result
     * counts as zero.
     */
    public static long getFileSize(File f, String filterStartName) {
        long size = 0;
        if (f.isDirectory()) {
            File flist[] = f.listFiles();
            if (flist != null && flist.length > 0) {
                for (int i = 0; i < flist.length; i++) {
                    size = size + getFileSize(flist[i], filterStartName);
                }
            }
        } else {
            if (!f.getName().toUpperCase().startsWith(filterStartName)) {
                size = size + f.length();
            }
        }
        return size;
    }

    /**
     * Delegates with quality 100.
     */
    public static boolean saveBitmapToFile(Bitmap bitmap, int bitmapType, String filePath) {

        return saveBitmapToFile(bitmap, bitmapType, 100, filePath);
    }

    /**
     * bitmapType 0 writes JPEG and any other value writes PNG, for which Bitmap.compress ignores
     * quality; returns false for a null bitmap or an IOException, true after the stream is
     * flushed.
     */
    public static boolean saveBitmapToFile(Bitmap bitmap, int bitmapType, int quality,
            String filePath) {
        if (bitmap == null) {
            return false;
        }
        BufferedOutputStream bos = null;

        try {
            File file = new File(filePath);
            // The file is created, then written.
            file.createNewFile();
            bos = new BufferedOutputStream(new FileOutputStream(file));

            if (bitmapType == 0) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
            } else {
                bitmap.compress(Bitmap.CompressFormat.PNG, quality, bos);
            }
            bos.flush();
            return true;
        } catch (IOException e) {
            VLog.e("FileUtils", e);
            return false;
        } finally {
            IoUtils.closeSilently(bos);
        }
    }

    /**
     * Creates the directory and any missing parents; returns true if the path already exists, even
     * as a plain file, and false when the path is empty or mkdirs fails.
     */
    public static boolean createIfNoExists(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        if (!file.exists()) {
            return file.mkdirs();
        }
        return true;
    }
    
    /**
     * Same recursive sum as the filtered overload, but with no name filter.
     */
    public static long getFileSize(File f) {
        long size = 0;
        if (f.isDirectory()) {
            File flist[] = f.listFiles();
            if (flist != null && flist.length > 0) {
                for (int i = 0; i < flist.length; i++) {
                    size = size + getFileSize(flist[i]);
                }
            }
        } else {
            size = size + f.length();
        }
        return size;
    }

    /**
     * Returns everything before the last '/', e.g. "a/b/c.mp4" gives "a/b"; without a slash the
     * input is returned as is.
     */
    public static String getFileUrlNoName(String url) {
        int index = url.lastIndexOf('/');
        if (index != -1) {
            return url.substring(0, index);
        } else {
            return url;
        }
    }
    
    public static boolean isFileExist(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        } else {
            File file = new File(path);
            return (file.exists());
        }
    }

    /**
     * Checks whether a file can be created in the given directory.
     */
    public static boolean isWriteable(String path) {
        if (path == null) {
            return false;
        }
        // Probes writability by creating and then deleting a fixed-name file in the directory; a
        // leftover probe is removed first so createNewFile can succeed. Only a successful creation
        // gives true, and an IOException, such as for a missing directory, gives false.
        String testPath = path + (path.endsWith("/") ? "vuwenjiankexieceshi" : "/vuwenjiankexieceshi");
        File testFile = new File(testPath);
        try {
            if (testFile.exists()) {
                testFile.delete();
            }
            if (testFile.createNewFile()) {
                testFile.delete();
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Cuts at the last dot: "a.b.txt" gives "a.b", "a." gives "a" and ".cfg" gives ""; null, empty
     * or dotless names come back unchanged.
     */
    public static String getFileNameNoEx(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            int dot = filename.lastIndexOf('.');
            if ((dot > -1) && (dot < (filename.length()))) {
                return filename.substring(0, dot);
            }
        }
        return filename;
    }

    /**
     * A missing path counts as success; otherwise the tree goes to deleteDirectoryExcept, which
     * returns false when sPath is a plain file.
     */
    public static boolean DeleteFolder(String sPath, String[] exceptptions) {
        if (TextUtils.isEmpty(sPath)) {
            return false;
        }
        File file = new File(sPath);
        if (!file.exists()) {
            return true;
        } else {
            return deleteDirectoryExcept(sPath, exceptptions);
        }
    }

    /**
     * Deletes a directory recursively, skipping entries whose name (with or
     * without extension) is listed in exceptptions.
     */
    public static boolean deleteDirectoryExcept(String sPath,
            String[] exceptptions) {
        if (TextUtils.isEmpty(sPath)) {
            return false;
        }
        if (!sPath.endsWith(File.separator)) {
            sPath = sPath + File.separator;
        }
        File dirFile = new File(sPath);
        if ((!dirFile.exists()) || (!dirFile.isDirectory())) {
            return false;
        }
        boolean flag = true;
        File files[] = dirFile.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                boolean needKeep = false;
                File file = files[i];
                // An entry is kept when its full name or its name without extension equals any
                // listed string, e.g. "cache" keeps both "cache" and "cache.db"; a kept
                // subdirectory is not descended into.
                if (exceptptions != null) {
                    String fname = file.getName();
                    String fileNameNoEx = getFileNameNoEx(fname);
                    for (String excepFileName : exceptptions) {
                        if (fname.equals(excepFileName)
                                || fileNameNoEx.equals(excepFileName)) {
                            needKeep = true;
                            break;
                        }

                    }
                }
                if (needKeep) {
                    continue;
                }
                if (file.isFile()) {
                    flag = file.delete();
                } else {
                    // Subdirectories recurse with the same exception list and remove themselves at
                    // the end of that call.
                    flag = deleteDirectoryExcept(file.getAbsolutePath(), exceptptions);
                }
            }
        }

        if (!flag) {
            return false;
        }
        // The directory itself is removed last; File.delete fails while anything remains inside,
        // including a kept entry, so keeping entries makes this return false.
        if (dirFile.delete()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Drops everything up to the first colon, e.g. "C:/a/b" gives "/a/b"; with no colon, indexOf
     * gives -1, so the whole string is returned.
     */
    public static String getFilePathNoDriver(String fullPath) {
        if (fullPath == null) {
            return null;
        }
        return fullPath.substring(fullPath.indexOf(':') + 1);
    }

    /**
     * Uses binary units with one decimal, e.g. 1023 gives "1023B" and 1536 gives "1.5KB";
     * String.format follows the default locale, so the decimal mark may be a comma.
     */
    public static String showFileSize(long size) {
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return (String.format("%.1f", (double) size / 1024)) + "KB";
        } else if (size < 1024 * 1024 * 1024) {
            return (String.format("%.1f", (double) size / (1024 * 1024)))
                    + "MB";
        } else {
            return (String.format("%.1f",
                    (double) size / (1024 * 1024 * 1024)))
                    + "GB";
        }
    }

    /**
     * Same thresholds and rounding as showFileSize but with single-letter units, e.g. 1536 gives
     * "1.5K".
     */
    public static String showFileSizeForStorage(long size) {
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return (String.format("%.1f", (double) size / 1024)) + "K";
        } else if (size < 1024 * 1024 * 1024) {
            return (String.format("%.1f", (double) size / (1024 * 1024))) + "M";
        } else {
            return (String.format("%.1f", (double) size / (1024 * 1024 * 1024)))
                    + "G";
        }
    }
    
    /**
     * Reports "available / total" for primary external storage, each computed as block count times
     * block size and formatted by showFileSize; returns "" when storage is not mounted.
     */
    public static String showFileAvailable() {
        String status = Environment.getExternalStorageState();

        if (status.equals(Environment.MEDIA_MOUNTED)) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long totalBlockCount = stat.getBlockCount();
            @SuppressWarnings("deprecation")
            long avialBlockCount =stat.getAvailableBlocks();

            return showFileSize(avialBlockCount * blockSize )+" / "+showFileSize(totalBlockCount * blockSize );

        } else {
            return "";
        }
    }
    
    
    /**
     * Takes whichever environment value comes last in the map's value order and returns it only if
     * it starts with "/mnt/" and differs from the primary external storage directory; otherwise
     * returns null.
     */
    public static String getExternalStorageDirectory() {
        Map<String, String> map = System.getenv();
        int count = map.values().size();
        String[] envValues = new String[count];
        map.values().toArray(envValues);
        String externalStg = envValues[count-1];
        Log.e("nmbb", "FileUtils.getExternalStorageDirectory : "+externalStg);
        if (externalStg.startsWith("/mnt/")) {
            if (!Environment.getExternalStorageDirectory().getAbsolutePath().equals(externalStg)) {
                return externalStg;
            }
        }
        return null;
    }

    /**
     * Returns the file as one string, or null for an empty path, a missing file or a read error;
     * readLine drops line terminators, so "a\nb" comes back as "ab", and an empty file gives "".
     */
    public static String getFileContent(String filePath) {
        if (StringUtils.isEmpty(filePath)) {
            return null;
        }

        File file = new File(filePath);
        if (file.exists() == false) {
            return null;
        }

        String result = null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            result = sb.toString();
        } catch (Exception e) {
            VLog.e("FileUtils", e);
        } finally {
            IoUtils.closeSilently(reader);
        }
        return result;
    }

    /**
     * judge video is small_stream or not
     * @param fileName
     * @return
     */
    public static boolean judgeVideoSmallStm(String fileName) {
        // Looks at the text between the last '_' and the last '.', e.g. "clip_s.mp4" gives "s" and
        // so true; with no underscore the slice starts at index 0, and a name without a dot makes
        // substring throw.
        if ("s".equalsIgnoreCase(fileName.substring(fileName.lastIndexOf("_") + 1, fileName.lastIndexOf(".")))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Copies src to dst with a single FileChannel.transferTo call; unlike copyFile it throws
     * instead of returning false, and FileOutputStream creates or truncates dst.
     */
    public static void fileCopy(File src, File dst) throws IOException {
        // The input channel is opened before the try, so a missing src throws with nothing to
        // close; once it is open, finally closes it even if opening dst fails.
        FileChannel inChannel = new FileInputStream(src).getChannel();
        FileChannel outChannel = null;
        try {
            outChannel = new FileOutputStream(dst).getChannel();
            // Failures to open src or dst and errors during the transfer reach the caller.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            IoUtils.closeSilently(inChannel);
            IoUtils.closeSilently(outChannel);
        }
    }

    /**
     * zip every file in the files into zippedFile
     * 
     * @param files
     * @param zippedFile
     * @param subPath
     *            path inside the archive under which the files are stored;
     *            empty or blank to store them at the top level
     */
    public static void zipFiles(List<File> files, File zippedFile, String subPath) {
        // Each element of files is added under subPath, and directories are added recursively; a
        // FileNotFoundException is printed. Closing the stream in finally also writes the zip's
        // central directory, without which the archive is unreadable.
        ZipOutputStream outputStream = null;

        try {
            outputStream = new ZipOutputStream(new BufferedOutputStream(
                    new FileOutputStream(zippedFile), BUFF_SIZE));
            for (File file : files) {
                addToZip(file, outputStream, subPath);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (null != outputStream) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    VLog.e("CommonUtil.zipFiles", e);
                }
            }
        }
    }

    /**
     * add one or many files to the zippedFile
     * 
     * @param file
     * @param outputStream
     * @param basePath
     */
    public static void addToZip(File file, ZipOutputStream outputStream,
            String basePath) {
        // Builds the entry name by joining basePath and the file name with File.separator,
        // skipping the separator when basePath is blank, e.g. "logs" and "a.txt" give "logs/a.txt"
        // on Android.
        String root = basePath
                + ((basePath.trim().length() == 0) ? "" : File.separator)
                + file.getName();
        // Directories add no entry of their own and their children recurse with the extended path,
        // so empty directories do not appear in the archive.
        if (file.isDirectory()) {
            File[] nextFiles = file.listFiles();
            if (nextFiles != null) {
                int nextSize = nextFiles.length;
                for (int i = 0; i < nextSize; i++) {
                    addToZip(nextFiles[i], outputStream, root);
                }
            }
        } else {
            byte buff[] = new byte[BUFF_SIZE];
            BufferedInputStream inputStream = null;
            try {
                int count = 0;
                inputStream = new BufferedInputStream(
                        new FileInputStream(file), BUFF_SIZE);
                // The input file is opened before putNextEntry, so an unreadable file adds no
                // entry; errors are logged per file and the remaining files are still added.
                ZipEntry entry = new ZipEntry(root);
                outputStream.putNextEntry(entry);
                while ((count = inputStream.read(buff)) != -1) {
                    outputStream.write(buff, 0, count);
                }
                outputStream.flush();
                outputStream.closeEntry();
            } catch (FileNotFoundException e) {
                VLog.e("CommonUtil.zipFile", e);
            } catch (IOException e) {
                VLog.e("CommonUtil.zipFile", e);
            } finally {
                IoUtils.closeSilently(inputStream);
            }
        }
    }
    
    /**
     * move directory to another directory
     * @param srcPath
     * @param desPath
     * @return
     */
    public static boolean  moveDirectory(String srcPath, String desPath){
        // Renames each file into desPath and recurses into subdirectories, then deletes the source
        // directory; the result is only that final delete, which fails if any child is still
        // inside. A source that is not an existing directory gives false.
        File directory = new File(srcPath);
        if(directory.exists() && directory.isDirectory()){
            File destDirectory = new File(desPath);
            if(!destDirectory.exists()){
                destDirectory.mkdirs();
            }
            File[] files = directory.listFiles();
            for(File file : files){
                if(file.isFile()){
                    moveFile(file.getAbsolutePath(), destDirectory.getAbsolutePath());
                }else if(file.isDirectory()){
                    moveDirectory(file.getAbsolutePath(), destDirectory.getAbsolutePath()+File.separator+file.getName());
                }
            }
            
        }else{
            return false;
        }
        
        return directory.delete();

    }
    
    /**
     * move file to destDirectory
     * @param srcFile
     * @param destDirectory
     * @return
     */
    public static boolean moveFile(String srcFile, String destDirectory){
        // Moves the file into destDirectory under its own name, creating that directory first; the
        // result of File.renameTo is returned as is, and renameTo can fail, for example across
        // mount points.
        File file = new File(srcFile);
        if(file.exists() && file.isFile()){
            File destFile = new File(destDirectory);
            if(!destFile.exists()){
                destFile.mkdirs();
            }
            return file.renameTo(new File(destDirectory+File.separator+file.getName()));
        }else{
            return false;
        }
    }
    
    /**
     * Compares canonical paths, which resolve ".." and symbolic links; appending the separator to
     * the prefix keeps "/data/out2" from counting as inside "/data/out".
     */
    private static boolean isInsideDir(File dir, File target) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return targetPath.equals(dirPath) || targetPath.startsWith(prefix);
    }

    /**
     * Streams a .tar.gz through GZIP and a tar reader and recreates each entry under destDir;
     * errors are logged rather than thrown, and entries already written stay on disk.
     */
    public static void unTargzFile(String tarGzFileName, String destDir) {
        VLog.v("FileUtils", "rarFileName=" + tarGzFileName + ",destDir=" + destDir);
        if (TextUtils.isEmpty(tarGzFileName) || TextUtils.isEmpty(destDir)) {
            return;
        }
        File file = new File(tarGzFileName);
        if (!file.exists()) {
            return;
        }
        BufferedInputStream buffIn = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(tarGzFileName);
            GZIPInputStream gin = new GZIPInputStream(new BufferedInputStream(fis));
            ArchiveStreamFactory factory = new ArchiveStreamFactory();
            ArchiveInputStream is = factory.createArchiveInputStream("tar", gin);
            // buffIn wraps the tar stream, which reports end of data at the end of each entry, so
            // the copy loop below reads only the current entry's bytes.
            buffIn = new BufferedInputStream(is);
            TarArchiveEntry entry = (TarArchiveEntry)is.getNextEntry();

            while (entry != null) {
                String name = entry.getName();
                // The entry name is split on '/' and rejoined with File.separator under destDir,
                // e.g. "a/b.txt" becomes destDir + "/a/b.txt".
                String[] names = name.split("/");
                String f = destDir;
                for (int i = 0; i < names.length; i++) {
                    f = f + File.separator + names[i];
                }

                // Entries whose resolved path leaves destDir, e.g. "../x", are logged and skipped
                // before anything is created.
                if (!isInsideDir(new File(destDir), new File(f))) {
                    VLog.e("FileUtils", "skip tar entry outside destDir: " + name);
                    entry = (TarArchiveEntry)is.getNextEntry();
                    continue;
                }

                // Tar marks directory entries with a trailing '/'; mkdir creates only the last
                // level, so parent directories must come from earlier entries.
                if (name.endsWith("/")) {
                    file = new File(f);
                    if (!file.exists()) {
                        file.mkdir();
                    }
                } else {
                    file = new File(f);
                    // A failed createNewFile is only logged; the FileOutputStream below then
                    // creates or truncates the file, or throws to the outer handler.
                    try {
                        file.createNewFile();
                    } catch (IOException e1) {
                        VLog.e("FileUtils", e1);
                    }
                    BufferedOutputStream buffOut = new BufferedOutputStream(
                            new FileOutputStream(file));
                    try {
                        int b;
                        // Copies byte by byte; both streams are buffered, so this does not cost
                        // one system call per byte.
                        while ((b = buffIn.read()) != -1) {
                            buffOut.write(b);
                        }
                        buffOut.flush();
                    } finally {
                        buffOut.close();
                    }
                }
                entry = (TarArchiveEntry)is.getNextEntry();
            }
            buffIn.close();
        } catch (FileNotFoundException e) {
            VLog.e("FileUtils", e);
        } catch (IOException e) {
            VLog.e("FileUtils", e);
        } catch (ArchiveException e) {
            VLog.e("FileUtils", e);
        } finally {
            if (buffIn != null) {
                try {
                    buffIn.close();
                } catch (IOException e) {
                    VLog.e("FileUtils", e);
                }
            }
            IoUtils.closeSilently(fis);
        }
    }
}

/*
 * Static helpers for the Garlador library: a preferences file, random ids, MD5 hashing, ISO date
 * strings, and the on-disk layout under the app's files directory. Recordings live in
 * per-recording directories inside the Garlador directory, named by the MD5 of the recording id.
 * Each has a Frames subdirectory and a recordingState.json that the cleanup methods read or
 * date-check. Upload copies go to a separate upload directory, and shareable images go to the
 * Garlador directory, named after the sanitized app label. The file also builds the cached Gson
 * instance and background Handlers, and checks deep links and referrers against fixed patterns.
 */
package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Various utility methods.
 */
final class GarladorUtils {

    /**
     * Built on the first createGson call and reused for the life of the process.
     */
    private static Gson gson;

    /**
     * Checked with find(), so any run of eight allowed characters inside a longer _m value also
     * passes.
     */
    private static final Pattern idPattern = Pattern.compile("[a-zA-Z0-9-_]{8}");
    /**
     * Matches only referrers made of an optional utm_source and an optional utm_medium parameter,
     * including the empty string, e.g. "utm_source=x&utm_medium=y".
     */
    private static final Pattern utmPattern = Pattern.compile("^(utm_source=[^&]*)?&?(utm_medium=[^&]*)?$");
    /**
     * Compared exactly and case-sensitively with Uri.getHost(), so a subdomain of a listed host is
     * not accepted.
     */
    private static final Set<String> trustedHosts = new HashSet<>();
    static {
        trustedHosts.add("mgcl.co");
        trustedHosts.add("garlador.games");
    }

    static SharedPreferences preferences(Context context) {
        // Every caller gets the same private file, so all callers read and write one store.
        return context.getSharedPreferences("garlador-shared-preferences", Context.MODE_PRIVATE);
    }

    /**
     * Each character is drawn uniformly from the 64-character dictionary with SecureRandom, so
     * each position carries 6 bits; e.g. length 8 gives 48 bits. Zero gives an empty string, and a
     * negative length throws NegativeArraySizeException.
     */
    public static String randomString(final int length) {
        final String dictionary = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-_";
        final Random r = new SecureRandom();
        final char[] result = new char[length];
        for (int i = 0; i < length; ++i) {
            result[i] = dictionary.charAt(r.nextInt(dictionary.length()));
        }

        return new String(result);
    }

    public static Date now() {return new Date(Clock.nowMillis()); }

    public static String nowTimestamp() { return formatDate(now()); }

    /**
     * Null in gives null out; otherwise a new IsoDateFormat is made for each call.
     */
    @Nullable
    public static String formatDate(@Nullable Date date) {
        if (date == null) {
            return null;
        }
        return (new IsoDateFormat()).formatIsoDate(date);
    }

    /**
     * Puts the delimiter only between elements, e.g. ["a","b","c"] with "," gives "a,b,c"; a null
     * list gives "" and a null element is appended as "null".
     */
    @NonNull
    public static String join(@Nullable List<String> list, @NonNull String delim) {
        if (list == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        String separator = "";
        for (String element : list) {
            sb.append(separator).append(element);
            separator = delim;
        }
        return sb.toString();
    }

    public static String md5(String content) {
        try {
            byte[] bytes = content.getBytes("UTF-8");
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(bytes);

            // BigInteger(1, digest) reads the bytes as a positive number, and %032X pads it back
            // to 32 uppercase hex digits, keeping leading zeros the number would drop.
            return String.format("%032X", new BigInteger(1, digest));
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
            return "0xdeafbeef THIS CANT HAPPEN BUT JAVA SUCKS!";
        }
    }

    public static File garladorDir(Context context) {
        // Created on each call if needed; the same File is returned whether or not creation
        // succeeded.
        File gifDir = new File(context.getFilesDir(), "Garlador");
        gifDir.mkdirs();
        return gifDir;
    }

    public static File recordingDir(Context context, String recordingId) {
        return recordingSubDir(context, recordingId, true);
    }

    public static File existingRecordingDir(Context context, String recordingId) {
        return recordingSubDir(context, recordingId, false);
    }

    /**
     * With canCreate false the path is returned whether or not it exists, so callers of
     * existingRecordingDir must check for themselves.
     */
    private static File recordingSubDir(Context context, String recordingId, boolean canCreate) {
        File garladorGifDir = garladorDir(context);
        // The directory name is the MD5 hex of the recording id, so a given recording id always
        // maps to the same recording directory.
        String dirName = md5(recordingId);
        File dir = new File(garladorGifDir, dirName);
        if (canCreate) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File recordingFramesDir(Context context, String recordingId) {
        // Neither the recording directory nor Frames is created here, unlike framesDir.
        File dir = recordingSubDir(context, recordingId, false);
        return framesDirFor(dir, false);
    }

    public static File framesDir(File recordingDir) {
        return framesDirFor(recordingDir, true);
    }

    /**
     * On API 26 and up, a missing file counts as success and an IOException, such as a non-empty
     * directory, gives false. Earlier versions also count a missing file as success and otherwise
     * return the result of File.delete.
     */
    public static boolean deleteFile(final File file) {
        boolean deleteSuccess = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                Path pathToFile = Paths.get(file.getPath());
                Files.deleteIfExists(pathToFile);
                deleteSuccess = true;
            }
            catch (IOException e) {
                Logger.debugFormatted("Unable to delete file: %s\n%s\n%s",
                        file.getAbsolutePath(),
                        e.getMessage(),
                        Logger.stackTraceToString(e));
            }
        }
        else if (!file.exists() || file.delete()) {
            deleteSuccess = true;
        }
        else {
            Logger.debugFormatted("Unable to delete file: %s", file.getAbsolutePath());
        }

        return deleteSuccess;
    }

    /**
     * Deletes children depth-first before the directory itself, since a non-empty directory cannot
     * be deleted. It returns false only when a directory cannot be listed; the individual delete
     * results are not returned, so true does not mean everything is gone.
     */
    public static boolean deleteRecursively(final File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            final File[] children = fileOrDirectory.listFiles();
            if (children == null) {
                return false;
            }

            for (final File child : children) {
                deleteRecursively(child);
            }
        }

        fileOrDirectory.delete();
        return true;
    }

    /**
     * Sums the byte lengths of all files below the directory, recursing into subdirectories. A
     * plain file or an unlistable directory has no listing, so passing a single file returns 0.
     */
    public static long directorySize(final File fileOrDirectory) {
        long fileSize = 0;
        final File[] children = fileOrDirectory.listFiles();
        if (children != null) {
            for (final File child: children) {
                if (child.isFile()) {
                    fileSize += child.length();
                } else {
                    fileSize += directorySize(child);
                }
            }
        }

        return fileSize;
    }

    private static File framesDirFor(File recordingDir, boolean canCreate) {
        // A null recording directory passes through as null.
        if (recordingDir == null) {
            return null;
        }
        File dir = new File(recordingDir, "Frames");
        if (canCreate) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File recordingStateFile(File recordingDir) {
        return new File(recordingDir, "recordingState.json");
    }

    public static File stateFileFor(Context context, String recordingId) {
        // Creates the recording directory if needed, so the state file's parent exists.
        File dir = recordingDir(context, recordingId);
        return recordingStateFile(dir);
    }

    /**
     * Deletes each recording directory whose state parses to null or has a dateFinished key; Gson
     * returns null for an empty document, so an empty state file also leads to deletion. A missing
     * state file or malformed JSON keeps the directory. Only directories are scanned, so loose
     * files in the Garlador directory are left alone.
     */
    public static void deleteCompletedRecordings(Context context) {
        File[] recordingDirs = garladorDir(context).listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });
        if (recordingDirs == null || recordingDirs.length == 0) {
            return;
        }
        for (File recordingDir : recordingDirs) {
            File stateFile = recordingStateFile(recordingDir);

            // A plain Gson without the custom adapters reads the file into a generic map, so
            // values stay as plain JSON types and only the presence of the key is checked.
            Gson gson = new Gson();
            Type stateMapType = new TypeToken<HashMap<String, Object>>(){}.getType();
            JsonReader reader = null;

            try {
                try {
                    reader = new JsonReader(new FileReader(stateFile));
                    HashMap<String, Object> state = gson.fromJson(reader, stateMapType);
                    if (state == null || state.containsKey("dateFinished")) {
                        deleteRecursively(recordingDir);
                    }
                } catch (FileNotFoundException e) {
                    Logger.debugFormatted("Skipping deletion of %s due to missing state file", recordingDir.getPath());
                } catch (JsonParseException e) {
                    Logger.debugFormatted("Failed to delete completed recording in %s: %s",
                            recordingDir.getPath(),
                            Logger.stackTraceToString(e));
                }
            } finally {
                // Runs on success and on both logged failures; closeQuietly ignores the null left
                // when FileReader throws.
                closeQuietly(reader);
            }
        }
    }

    /**
     * Deletes each file, and directories with their contents.
     */
    static void deleteFiles(@NonNull List<File> files) {
        for (File file : files) {
            deleteRecursively(file);
        }
    }

    /**
     * Upload copies left in the upload directory. copyToUploads makes them and the upload deletes
     * them afterwards, so any found at start-up were left by an interrupted upload. Call this on the
     * API thread that runs the uploads, so no copy still in use is returned.
     */
    @NonNull
    static List<File> getStaleCacheFiles(@NonNull Context context) {
        List<File> result = new ArrayList<>();
        // listFiles gives null for an unreadable directory, which leaves the list empty.
        File[] files = uploadsDir(context).listFiles();
        if (files != null) {
            Collections.addAll(result, files);
        }
        return result;
    }

    /** Recordings untouched for this long count as expired. */
    private static final long RECORDING_EXPIRY_MILLIS = 7L * 24 * 60 * 60 * 1000;

    /**
     * Recording directories whose directory and state file were last modified more than
     * RECORDING_EXPIRY_MILLIS ago, finished or not.
     */
    @NonNull
    static List<File> getExpiredRecordingFiles(@NonNull Context context) {
        List<File> result = new ArrayList<>();
        File[] recordingDirs = garladorDir(context).listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });
        if (recordingDirs == null) {
            return result;
        }
        // lastModified is local file time, so it is compared with the local clock.
        long cutoff = System.currentTimeMillis() - RECORDING_EXPIRY_MILLIS;
        for (File recordingDir : recordingDirs) {
            // A missing state file has lastModified 0, so the directory time alone decides; e.g. a
            // directory touched eight days ago with no state file is returned.
            long modified = Math.max(recordingDir.lastModified(), recordingStateFile(recordingDir).lastModified());
            if (modified < cutoff) {
                result.add(recordingDir);
            }
        }
        return result;
    }

    /**
     * Creates the recording directory and names the file after the sanitized app label, e.g. label
     * "My Game", suffix ".gif" and temp true give "My Game-temp.gif".
     */
    static File outputFile(Context context, String recordingId, String fileSuffix, boolean temp) {
        File dir = recordingDir(context, recordingId);
        String cleanAppName = sanitizeFileName(appName(context));
        String tempSuffix = temp ? "-temp" : "";
        return new File(dir, cleanAppName + tempSuffix + fileSuffix);
    }

    public static File pngFile(Context context) {
        return garladorFile(context, ".png");
    }

    public static File garladorFile(Context context, String fileSuffix) {
        // Every call with the same suffix maps to one file in the Garlador directory, so a later
        // copy overwrites an earlier one.
        String cleanAppName = sanitizeFileName(appName(context));
        return new File(garladorDir(context), cleanAppName + fileSuffix);
    }

    /**
     * Returns null when the source is missing or empty, the upload directory is missing, the
     * source cannot be opened or the copy's length differs; otherwise returns the copy.
     * Milliseconds go before the extension so repeated copies of one file get distinct names, e.g.
     * "Game.gif" at millisecond 12345 becomes "Game-12345.gif".
     */
    public static File copyToUploads(@NonNull Context context, @NonNull File src) {
        if (!src.exists() || src.length() == 0) {
            Logger.warn("Refusing to copy non-existent or empty file");
            return null;
        }

        File uploadDir = uploadsDir(context);
        // uploadsDir has already tried to create the directory, so its absence here means creation
        // failed.
        if (!uploadDir.exists()) {
            Logger.warn("Unable to create upload directory for GIFs");
            return null;
        }

        FileInputStream inputStream;
        try {
            inputStream = new FileInputStream(src);
        }
        catch (FileNotFoundException e) {
            Logger.debugFormatted("A FileNotFoundException occurred: %s", Logger.stackTraceToString(e));

            return null;
        }
        String extension = fileExtension(src);
        String fileName = src.getName().replace(extension, "-" + System.currentTimeMillis() + extension);
        File dst = new File(uploadDir, fileName);

        // copyStream closes inputStream in every case, so no close is needed here.
        dst = copyStream(inputStream, dst);
        // Matching lengths confirm the whole source was written.
        if (dst == null || dst.length() != src.length()) {
            return null;
        }

        return dst;
    }

    /**
     * Returns the text from the last dot, e.g. "clip.gif" gives ".gif"; the name must contain a
     * dot, since substring(-1) throws StringIndexOutOfBoundsException.
     */
    static String fileExtension(File file) {
        final String fileName = file.getName();
        return fileName.substring(fileName.lastIndexOf("."));
    }

    /**
     * Reduces a name to ASCII letters, digits, dash, underscore, dot, comma and space. NFD splits
     * accented letters into a base letter plus a mark, so dropping non-ASCII keeps the base. For
     * example, "Café: Racer!" becomes "Cafe: Racer!", then "Cafe - Racer!", then "Cafe - Racer-",
     * and finally "Cafe - Racer".
     */
    public static String sanitizeFileName(String name) {
        String normalized = Normalizer.normalize(name, Normalizer.Form.NFD);
        normalized = normalized.replaceAll("[^\\p{ASCII}]", "");
        // Runs before the general replacement, which alone would turn "A: B" into "A- B".
        normalized = normalized.replaceAll(": ", " - ");
        normalized = normalized.replaceAll("[^a-zA-Z0-9-_., ]+","-");
        // Leading and trailing whitespace and dashes are trimmed. If nothing is left, the name
        // falls back to "Garlador".
        normalized = normalized.replaceAll("(^[\\s-]+|[\\s-]+$)","");
        if (normalized.length() <= 0) {
            normalized = "Garlador";
        }
        return normalized;
    }

    /**
     * Opens the drawable through its android.resource URI, decodes it and writes it as <label>.png
     * in the Garlador directory; any IOException is logged and gives null. The stream is closed
     * here because saveFallbackBitmap leaves it open.
     */
    public static File copyDrawableToFile(Context context, @DrawableRes int fallbackDrawableId) {
        String fallbackUri = drawableUri(fallbackDrawableId, context);
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(Uri.parse(fallbackUri));
            if (in == null) {
                throw new IOException("Unable to open input stream for drawable");
            }
            return saveFallbackBitmap(in, context);
        } catch (IOException e) {
            Logger.warn("Failed to get shareable copy of fallback image, got %s (traceback: %s)",
                    e.getMessage(), Logger.stackTraceToString(e));
        } finally {
            closeQuietly(in);
        }
        return null;
    }

    /**
     * The copy is named after the app label with the asset's extension, e.g. asset "fallback.gif"
     * becomes "<label>.gif" in the Garlador directory. The asset name must contain a dot, because
     * substring(-1) throws an exception that only IOException handling does not cover.
     */
    public static File copyAssetToFile(Context context, String assetName) {
        InputStream in = null;
        try  {
            AssetManager mgr = context.getAssets();
            in = mgr.open(assetName);

            return copyStream(in, garladorFile(context, assetName.substring(assetName.lastIndexOf('.'))));
        }
        catch (IOException e) {
            Logger.warn("Failed to get shareable copy of fallback image, got %s (traceback: %s)",
                    e.getMessage(), Logger.stackTraceToString(e));
        } finally {
            closeQuietly(in);
        }
        return null;
    }

    public static File retryDir(Context context) {
        // Created on each call if needed, beside the Garlador directory rather than inside it.
        File retryDir = new File(context.getFilesDir(), "Garlador-Retry");
        retryDir.mkdirs();
        return retryDir;
    }

    public static File uploadsDir(Context context) {
        // Lies outside the Garlador directory, so deleteCompletedRecordings and
        // getExpiredRecordingFiles, which scan only that directory, never see these copies.
        File uploadsDir = new File(context.getFilesDir(), "Garlador-Upload");
        uploadsDir.mkdirs();
        return uploadsDir;
    }

    private static String appName(Context context) {
        final PackageManager pm = context.getPackageManager();
        final String packageName = context.getPackageName();
        String name;
        // Falls back to "Garlador" when the package is not found or the label lookup hits a null.
        try {
            name = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (final PackageManager.NameNotFoundException | NullPointerException e) {
            name = "Garlador";
        }
        return name;
    }

    /**
     * Decodes the stream into a Bitmap and writes it as a PNG to the shared <label>.png file; PNG
     * is lossless, so the quality argument 0 lowers nothing. Returns null when decoding or opening
     * the output fails. The input stream is left open for the caller.
     */
    public static File saveFallbackBitmap(@NonNull final InputStream bitmapStream, @NonNull Context context) {
        File pngFile = null;
        File shareImageFile = GarladorUtils.pngFile(context);
        Bitmap fallbackBitmap = BitmapFactory.decodeStream(bitmapStream);
        if (fallbackBitmap == null) {
            Logger.warn("Unable to decode stream for fallback image");
            return null;
        }
        FileOutputStream pngFileOutputStream = null;
        try {
            pngFileOutputStream = new FileOutputStream(shareImageFile);
            fallbackBitmap.compress(Bitmap.CompressFormat.PNG, 0, pngFileOutputStream);
            pngFile = shareImageFile;
        } catch (IOException e) {
            Logger.warn("Unable to save fallback image");
        } finally {
            closeQuietly(pngFileOutputStream);
        }
        return pngFile;
    }

    /**
     * Copies the stream into the given file and closes both streams. Returns null if writing fails.
     */
    public static File copyStream(@NonNull final InputStream in, @NonNull final File file) {
        FileOutputStream out = null;
        File resultFile = null;
        try {
            out = new FileOutputStream(file);
            // Copies in 32 KiB chunks until read returns -1 at the end of the stream, writing only
            // the bytes read each time.
            byte[] buf = new byte[32768];
            for (int len; (len = in.read(buf)) != -1; ) {
                out.write(buf, 0, len);
            }
            out.flush();
            resultFile = new File(file.getAbsolutePath());
        } catch (IOException e) {
            Logger.debugFormatted("An exception occurred while writing a stream to %s: %s", file.getAbsolutePath(), Logger.stackTraceToString(e));
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
        return resultFile;
    }

    /**
     * A null is ignored and a close failure is only logged, so cleanup in finally blocks never
     * throws an IOException.
     */
    static void closeQuietly(@Nullable Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            Logger.debugFormatted("An exception occurred while closing: %s", Logger.stackTraceToString(e));
        }
    }

    public static String drawableUri(int fallbackDrawableId, Context context) {
        return "android.resource://" + context.getPackageName() + File.separator + fallbackDrawableId;
    }

    /**
     * Starts a HandlerThread named "Garlador" plus the name and returns a Handler on its looper;
     * getLooper blocks until that looper is ready. Uncaught exceptions on the thread are reported,
     * and a WrappedException is first handed to the main thread's handler as well.
     */
    public static Handler createBackgroundHandler(@NonNull String name) {
        HandlerThread thread = new HandlerThread("Garlador" + name);
        thread.start();
        thread.getLooper().getThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(final Thread t, final Throwable e) {
                if (e instanceof WrappedException) {
                    // Pass wrapped exceptions on to the main thread's handler
                    Looper.getMainLooper().getThread().getUncaughtExceptionHandler().uncaughtException(t, e);
                }
                Logger.reportExceptionInThread(e, t);
            }
        });
        return new Handler(thread.getLooper());
    }

    @NonNull
    static Gson createGson(@NonNull final Context context, @NonNull final ReferralCodeFactory referralState) {
        // The Gson instance is built once and cached. Later calls reuse it, so its adapters keep
        // the context and referral state from the first call.
        if (gson == null) {
            gson = new GsonBuilder()
                    .registerTypeAdapterFactory(new DateTypeAdapterFactory())
                    .registerTypeAdapterFactory(new UriTypeAdapterFactory())
                    .registerTypeAdapter(RingBuffer.class, new RingBufferSerializer())
                    .registerTypeAdapter(Share.class, new ShareSerializer(referralState))
                    .registerTypeAdapter(OverflowStrategy.class, new OverflowStrategy.Serializer())
                    .registerTypeAdapter(OverflowStrategy.class, new OverflowStrategy.Deserializer(context))
                    .registerTypeAdapter(InstrumentationRecord.class, new InstrumentedActionSerializer())
                    .create();
        }
        return gson;
    }

    /**
     * Check whether this deep link should be handled by Garlador.
     * This will be the case if it is an http(s) link to a trusted host,
     * or if it carries a valid id in its _m query parameter.
     */
    static boolean isTrustedDeepLink(@NonNull Uri data) {
        String scheme = data.getScheme();
        if (("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                && trustedHosts.contains(data.getHost())) {
            return true;
        }

        // Opaque URIs such as "mailto:x" have no query to read, and getQueryParameter throws for
        // them, so they are rejected here.
        if (data.isOpaque()) {
            return false;
        }

        try {
            String id = data.getQueryParameter("_m");
            // A value such as "abcd1234" passes; a missing value, or one without eight allowed
            // characters in a row, fails.
            return id != null && idPattern.matcher(id).find();
        }
        catch (UnsupportedOperationException e) {
            return false;
        }
    }

    /**
     * Null, empty and utm-only referrers are not useful, e.g. "utm_source=a&utm_medium=b" gives
     * false, while "utm_source=x&utm_campaign=y" gives true because utm_campaign is not in the
     * pattern.
     */
    static boolean isUsefulReferrer(String referrer) {
        if (referrer == null || referrer.isEmpty()) {
            return false;
        }

        if (utmPattern.matcher(referrer).matches()) {
            return false;
        }

        return true;
    }

    /**
     * Sorts the given list in place by lastModified and returns the same list. True puts the
     * oldest first and false the newest first; equal times compare as 0, and Collections.sort
     * keeps their order.
     */
    static List<File> sortByModified(List<File> files, final boolean ascending) {
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return compareFiles(o1, o2);
            }

            public int compareFiles(File f1, File f2) {
                return (ascending ? 1 : -1) * ((f1.lastModified() > f2.lastModified()) ? 1 : ((f1.lastModified() == f2.lastModified()) ? 0 : -1));
            }
        });
        return files;
    }

    /**
     * With a handler, the runnable is posted to run later on the handler's thread. Without one, it
     * runs at once on the calling thread, and a RuntimeException naming the callback class is
     * reported, not thrown.
     */
    static void runOnHandler(DeveloperCallback callback, Runnable runnable) {
        Handler handler = DeveloperCallback.callbackHandler.get();
        if (handler == null) {
            runnable.run();
            Logger.reportException(new RuntimeException("Caught a developer callback without a Handler attached to it: " + callback.getClass().getName()));
        }
        else {
            handler.post(runnable);
        }
    }
}

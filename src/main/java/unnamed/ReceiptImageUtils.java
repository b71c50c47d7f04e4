package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.text.TextUtils;

import com.brarano.finmonitor.FinmonitorApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Where receipt images live: edited ones in the cache, saved ones in the app's receipts folder.
 */
public class ReceiptImageUtils {

    /** The largest side, in pixels, a picture may have to be drawn (the GPU's texture limit; 2048 if unknown). */
    public static final int maxTextureSize = readMaxTextureSize();

    public static String getReceiptsDir() {
        // Needs FinmonitorApp.instance to be set before the first call.
        File dir = new File(FinmonitorApp.instance.getFilesDir(), "receipts");
        // mkdirs returns false when the folder already exists, so its result is not checked.
        dir.mkdirs();
        return dir.getPath();
    }

    public static String getCachePath(Context context) {
        File dir = new File(context.getCacheDir(), "receipts");
        dir.mkdirs();
        return dir.getPath();
    }

    /** Moves the edited receipt named in the values into the receipts folder under a name of its own. */
    public static void saveReceipt(Context context, ContentValues values) {
        String name = values.getAsString("receipt");
        // No name, or a name already in the receipts folder, leaves the values as they are.
        if (TextUtils.isEmpty(name) || new File(getReceiptsDir(), name).exists()) {
            return;
        }
        // The edited picture is <name>.jpg in the cache; the saved file has no extension. Example:
        // "abc" moves from cache/receipts/abc.jpg to files/receipts/<random UUID>.
        File edited = new File(getCachePath(context), name + ".jpg");
        if (edited.exists()) {
            String savedName = UUID.randomUUID().toString();
            // renameTo moves the file, so the cache copy is gone after; if the move fails the
            // values keep the old name.
            if (edited.renameTo(new File(getReceiptsDir(), savedName))) {
                values.put("receipt", savedName);
            }
        }
    }

    /** The file the camera writes a new receipt photo to (each photo replaces the last). */
    public static File getReceiptFile(Context context) {
        return new File(getCachePath(context), "camera.jpg");
    }

    /**
     * A file path for a picked picture: the file's own path for a file URI, otherwise a copy of the content in the
     * cache; null when it cannot be read.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A file URI is used in place; any other scheme, such as content, is copied because it may
        // have no path of its own.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Every pick overwrites the same picked.jpg, so a returned path holds only until the next
        // pick.
        File copy = new File(getCachePath(context), "picked.jpg");
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            try (OutputStream out = new FileOutputStream(copy)) {
                copy(in, out);
            }
            return copy.getPath();
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    public static void copyFile(String sourcePath, String targetPath) throws IOException {
        try (InputStream in = new FileInputStream(sourcePath); OutputStream out = new FileOutputStream(targetPath)) {
            copy(in, out);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KB chunks until read returns -1; neither stream is closed here.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * Decodes the picture with the options (null: as it is) and turns it upright by its EXIF orientation
     * (ExifInterface.ORIENTATION_*); null when the file cannot be decoded.
     */
    public static Bitmap decodeOriented(String path, BitmapFactory.Options options, int orientation) {
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        // TRANSPOSE and TRANSVERSE are a quarter turn followed by a horizontal mirror. Example:
        // ROTATE_90 turns a 4000x3000 picture into 3000x4000.
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            default:
                // NORMAL, UNDEFINED and any value not listed keep the picture as decoded.
                return bitmap;
        }
        // true smooths the turned pixels; createBitmap can hand back the source itself, so it is
        // recycled only when a new bitmap was made.
        Bitmap oriented = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (oriented != bitmap) {
            bitmap.recycle();
        }
        return oriented;
    }

    /** Asks OpenGL ES, through a throw-away 1x1 EGL surface, for GL_MAX_TEXTURE_SIZE. */
    private static int readMaxTextureSize() {
        // Runs once, when the class first loads. The GL query needs a current context, so a
        // display, config, context and 1x1 pbuffer surface are set up first.
        int size = 0;
        try {
            EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            // version receives the major number at index 0 and the minor at index 1; neither is
            // used after.
            if (display != null && EGL14.eglInitialize(display, version, 0, version, 1)) {
                int[] configAttributes = {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                        EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
                EGLConfig[] configs = new EGLConfig[1];
                int[] count = new int[1];
                if (EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, count, 0) && count[0] > 0) {
                    EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                            new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
                    EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                            new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
                    if (EGL14.eglMakeCurrent(display, surface, surface, context)) {
                        int[] value = new int[1];
                        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, value, 0);
                        size = value[0];
                        // Unbound before destroying, so the surface and context are not current
                        // when released.
                        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                                EGL14.EGL_NO_CONTEXT);
                    }
                    EGL14.eglDestroySurface(display, surface);
                    EGL14.eglDestroyContext(display, context);
                }
                EGL14.eglTerminate(display);
            }
        } catch (RuntimeException | LinkageError e) {
            size = 0;
        }
        // Zero or less, as after any failed step, becomes 2048.
        return size > 0 ? size : 2048;
    }
}

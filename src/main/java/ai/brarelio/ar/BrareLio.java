/*
 * Wraps a native AR engine, loaded as the library "brarelio", behind a Java object whose integer
 * fields track engine and capture state. initialize collects storage paths, a persistent user id
 * and app and device details for the native side, and it creates the main-thread handler, so it
 * must run before setRenderSurface. setRenderSurface moves engineState through its values: 1
 * before initializeAR, 2 once a window is attached, and 3 then 0 around shutdownEngine.
 * processFrame forwards camera buffers to the native side only in states 2 and 4, and errors reach
 * the callback through tasks posted on the main looper.
 */
package ai.brarelio.ar;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;
import android.webkit.WebSettings;

import types.ErrorType;
import types.PixelFormat;

import com.selbevel.service.testService.BrareLioCallback;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.UUID;

public class BrareLio implements ImageReader.OnImageAvailableListener {

    public Context context;
    public BrareLioCallback callback;
    public String userAgent;
    public AssetManager assets;
    /**
     * Mirrors the flag last passed to setPausedNative, so processFrame can drop frames without a
     * native call.
     */
    public boolean paused;
    public PendingRender pendingRender;
    public Handler handler;
    /**
     * Compared against 2, 3 and 5 here; setRenderSurface sets it to 3 when a null surface stops a
     * capture in state 2.
     */
    public int captureState;
    public int engineState;

    static {
        // Runs when the class loads, so the native methods below are bound before any instance
        // calls them.
        System.loadLibrary("brarelio");
    }

    private native boolean isInitialized();

    private native boolean isValidThread();

    private native void initializeAR(Object surface, AssetManager assets, int width, int height, Context context);

    private native void switchEffectNative(String slot, String path);

    private native void changeParameterVector4(String gameObject, String component, String parameter, float x, float y, float z, float w);

    private native void setWindow(Object surface, int width, int height);

    private native void frameUpdate(ByteBuffer image, int imageWidth, int imageHeight, int imageStride, boolean yuv, long requested, int format);

    private native void frameUpdateVision(ByteBuffer image, int imageWidth, int imageHeight, int imageStride, boolean yuv, long requested, int format);

    private native void shutdown();

    private native void setLicenseKeyN(String licenseKey);

    private native void setAppInfo(String appName, String appVersion, String screenSize, String manufacturer, String model, String osVersion, String userId, String userAgent);

    private native void setFilesDir(String filesDir, String externalFilesDir);

    private native void setPausedNative(boolean paused);

    private native void stopCaptureNative();

    public final void setMeshColor(String meshNode, float r, float g, float b, float a) {
        // Sets the four-component "u_color" parameter of the node's MeshRenderer, e.g. (1, 0, 0,
        // 1) for opaque red.
        changeParameterVector4(meshNode, "MeshRenderer", "u_color", r, g, b, a);
    }

    public final void initialize(Context context, BrareLioCallback callback) {
        // Later error and stop tasks, and the setRenderSurface retry, are posted through this
        // handler, so they run on the main thread.
        handler = new Handler(Looper.getMainLooper());
        this.callback = callback;

        assets = context.getResources().getAssets();

        userAgent = WebSettings.getDefaultUserAgent(context);

        this.context = context;

        String filesDir = context.getFilesDir().getAbsolutePath();
        File externalFilesDir = this.context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, so the internal
        // path is passed for both arguments.
        setFilesDir(filesDir, externalFilesDir == null ? filesDir : externalFilesDir.getAbsolutePath());

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            SharedPreferences preferences = context.getSharedPreferences("BrareLio", Context.MODE_PRIVATE);

            String userId;
            // A random UUID is stored on first run and read back afterwards, giving one stable id
            // per app install.
            if (preferences.contains("userid")) {
                userId = preferences.getString("userid", "");
            } else {
                userId = UUID.randomUUID().toString();
                SharedPreferences.Editor editorPref = preferences.edit();
                editorPref.putString("userid", userId);
                editorPref.apply();
            }

            ApplicationInfo applicationInfo = context.getApplicationInfo();
            PackageManager packageManager = context.getPackageManager();

            String appName = applicationInfo.loadLabel(packageManager).toString();
            String appVersion = packageInfo.versionName;
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
            // Formatted as width, "x", height, e.g. "1080x2400".
            String screenInfo = displayMetrics.widthPixels + "x" + displayMetrics.heightPixels;
            String sdkInt = String.valueOf(Build.VERSION.SDK_INT);
            setAppInfo(appName, appVersion, screenInfo, Build.MANUFACTURER, Build.MODEL, sdkInt, userId, userAgent);
        } catch (Exception ex) {
            // Any exception in the block skips setAppInfo and reports this error text through an
            // ErrorTask instead.
            handler.post(new ErrorTask(this, ErrorType.ERROR.getType(), "Network error!"));
        }
    }

    public final void processFrame(ByteBuffer buffer, int width, int height, int stride, boolean mirror, PixelFormat inputFormat) {
        if (!isInitialized()) {
            throw new IllegalStateException("BrareLio not yet initialized! Can't call this method before the BrareLio is initialized.");
        }

        // The native side records the thread it was initialized on; frames from any other thread
        // are rejected here.
        if (!isValidThread()) {
            throw new IllegalStateException("Method called from the thread that BrareLio was not initialized in. You must call this method from the same thread that you initialized BrareLio in (the same thread where you first call BrareLio.setRenderSurface()).");
        }

        PixelFormat pixelFormat;
        // YUV_420_888 input is passed to the engine under the NV21 value, the same as NV21 input.
        switch (inputFormat) {
            case RGBA_8888:
                pixelFormat = PixelFormat.RGBA_8888;
                break;
            case YUV_420_888:
                pixelFormat = PixelFormat.YUV_NV21;
                break;
            case YUV_NV21:
                pixelFormat = PixelFormat.YUV_NV21;
                break;
            default:
                pixelFormat = null;
                break;
        }

        int current = engineState;

        // In state 2 frames go to frameUpdate only while unpaused; state 4 uses frameUpdateVision
        // whatever the paused flag is, and every other state drops the frame.
        if (current == 2 && !paused) {
            frameUpdate(buffer, width, height, stride, mirror, -1L, pixelFormat.intValue);
            return;
        }

        if (current == 4) {
            frameUpdateVision(buffer, width, height, stride, mirror, -1L, pixelFormat.intValue);
        }
    }

    public final void shutdownEngine() {
        int current = captureState;

        // An active capture cannot be shut down here
        if (current == 2 || current == 5) {
            // Throwing null in Java raises a NullPointerException, so the caller sees that
            // exception while captureState is 2 or 5.
            throw null;
        }

        setPausedNative(true);
        paused = true;
        // State 3 lasts for the native shutdown call, and setRenderSurface rejects surfaces while
        // it holds; state 0 afterwards lets the next surface start a fresh initializeAR.
        engineState = 3;
        shutdown();
        engineState = 0;
    }

    public final void applyLicenseKey() {
        setLicenseKeyN("YOUR_BRARELIO_LICENSE_KEY");
    }

    public final void setRenderSurface(final Surface surface, final int width, final int height) {
        // A null surface pauses rendering, and if a capture is in state 2 it also stops that
        // capture and notifies through StopCaptureTask.
        if (surface == null) {
            setPausedNative(true);
            paused = true;

            int current = captureState;
            if (current == 2) {
                captureState = 3;
                stopCaptureNative();
                handler.post(new StopCaptureTask(this));
            }
            return;
        }

        int current = engineState;

        if (current == 3) {
            handler.post(new ErrorTask(this, ErrorType.ERROR.getType(), "Cannot setRenderSurface - shutdown in progress."));
            return;
        }

        // While initialization is under way the request is only marked pending and the paused flag
        // is left unchanged.
        if (current == 1) {
            pendingRender = new PendingRender();
            return;
        }

        if (current == 2) {
            setWindow(surface, width, height);
        } else if (current == 4 && isInitialized()) {
            setWindow(surface, width, height);
            engineState = 2;
        } else {
            // When the native side is already initialized but the state is none of those handled
            // above, the same call is repeated after 150 ms, and the retry clears pendingRender.
            if (isInitialized()) {
                // Retry once the engine has left its current state
                handler.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        setRenderSurface(surface, width, height);
                        pendingRender = null;
                    }
                }, 150L);
                return;
            }
            // Set before the native call, so a second surface arriving during initialization takes
            // the pending branch.
            engineState = 1;
            initializeAR(surface, assets, width, height, context.getApplicationContext());
        }

        // Reached only after setWindow or initializeAR, so rendering resumes just when a surface
        // was attached.
        setPausedNative(false);
        paused = false;
    }

    public final class PendingRender {
    }

    public final void switchEffect(String effectPath) {
        // A null path is sent as "none" for the "effect" slot.
        switchEffectNative("effect", effectPath == null ? "none" : effectPath);
    }

    @Override
    public final void onImageAvailable(ImageReader reader) {
        // acquireLatestImage discards older queued images, and closing the result returns its
        // buffer to the reader without reading it.
        Image image = reader.acquireLatestImage();
        if (image != null) {
            image.close();
        }
    }
}

/*
 * Drives BrareLio under Robolectric and checks it through its System.err output, the errors its
 * callback records and its public state fields. Errors are posted, so they appear only after
 * idle(), and every test ends with shutdownEngine.
 */
package ai.brarelio.ar

import android.content.ContextWrapper
import android.graphics.SurfaceTexture
import android.media.ImageReader
import android.os.Looper
import android.view.Surface
import com.selbevel.service.testService.BrareLioCallback
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.ByteBuffer
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import types.ErrorType
import types.PixelFormat

@RunWith(RobolectricTestRunner::class)
class BrareLioTest {
    private val app = RuntimeEnvironment.getApplication()
    private val errors = mutableListOf<String>()
    private val callback = object : BrareLioCallback {
        override fun onError(type: Int, message: String) {
            errors += "$type $message"
        }

        override fun onCaptureStopped() {}
    }
    private val brareLio = BrareLio()
    private val surface = Surface(SurfaceTexture(0))
    private val frame = ByteBuffer.allocateDirect(16)

    @After
    fun shutDown() = brareLio.shutdownEngine()

    // What the engine stand-in printed while block ran
    private fun engine(block: () -> Unit): String {
        // The old stream is kept so that finally can restore it when block throws, in which case
        // the exception propagates and no output is returned.
        val err = System.err
        val out = ByteArrayOutputStream()
        System.setErr(PrintStream(out, true))
        try {
            block()
        } finally {
            System.setErr(err)
        }
        return out.toString()
    }

    /**
     * Needs initialize before setRenderSurface, after which engineState is 2 and frames can be
     * processed.
     */
    private fun start() {
        brareLio.initialize(app, callback)
        brareLio.setRenderSurface(surface, 640, 480)
    }

    /**
     * Runs tasks posted to the main looper, which is where callback errors arrive.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun process(format: PixelFormat) = brareLio.processFrame(frame, 2, 2, 8, false, format)

    @Test
    fun initializeKeepsUserIdAndReportsMissingPackageInfo() {
        val first = engine { brareLio.initialize(app, callback) }
        // initialize stores the id in the BrareLio preferences under userid and prints it, and a
        // second instance prints the same id.
        val userId = app.getSharedPreferences("BrareLio", 0).getString("userid", null)!!
        assertTrue(first.contains(userId))
        assertTrue(engine { BrareLio().initialize(app, callback) }.contains(userId))

        // When the package name can't be resolved, initialize posts "Network error!" rather than
        // calling back at once, so the list stays empty until idle.
        brareLio.initialize(object : ContextWrapper(app) {
            override fun getPackageName() = "missing"
        }, callback)
        assertTrue(errors.isEmpty())
        idle()
        assertEquals(listOf("${ErrorType.ERROR.type} Network error!"), errors)
    }

    @Test
    fun applyLicenseKeyHandsKeyToEngine() {
        assertTrue(engine { brareLio.applyLicenseKey() }.contains("setLicenseKeyN YOUR_BRARELIO_LICENSE_KEY: refused"))
    }

    @Test
    fun setRenderSurfaceFollowsEngineState() {
        // The first setRenderSurface prints initializeAR with the size, and later ones at
        // engineState 2 print setWindow instead.
        assertTrue(engine { start() }.contains("initializeAR 640x480"))
        assertEquals(2, brareLio.engineState)
        assertFalse(brareLio.paused)
        assertTrue(engine { brareLio.setRenderSurface(surface, 320, 240) }.contains("setWindow 320x240"))

        // With engineState 3, the call only posts an error, which is seen after idle.
        brareLio.engineState = 3
        brareLio.setRenderSurface(surface, 1, 1)
        idle()
        assertEquals(listOf("${ErrorType.ERROR.type} Cannot setRenderSurface - shutdown in progress."), errors)

        // With engineState 1, the request is held in pendingRender and is not printed.
        brareLio.engineState = 1
        brareLio.setRenderSurface(surface, 1, 1)
        assertNotNull(brareLio.pendingRender)

        // A null surface while captureState is 2 stops capture, which moves captureState to 3 and
        // pauses.
        brareLio.captureState = 2
        assertTrue(engine { brareLio.setRenderSurface(null, 0, 0) }.contains("stopCapture"))
        assertEquals(3, brareLio.captureState)
        assertTrue(brareLio.paused)
    }

    @Test
    fun processFrameNeedsInitializedEngineOnItsThread() {
        // Before start, processFrame throws, and after start it still throws when called from
        // another thread.
        assertThrows(IllegalStateException::class.java) { process(PixelFormat.RGBA_8888) }
        start()
        var failure: Throwable? = null
        Thread { failure = runCatching { process(PixelFormat.RGBA_8888) }.exceptionOrNull() }.apply { start(); join() }
        assertTrue(failure is IllegalStateException)

        // 2 rows at stride 8 give 16 bytes, the buffer's size, and the false flag prints as yuv 0.
        // With engineState 4, frames go to frameUpdateVision.
        assertTrue(engine { process(PixelFormat.RGBA_8888) }.contains("frameUpdate 2x2 stride 8 yuv 0 format 1, 16 bytes"))
        brareLio.engineState = 4
        assertTrue(engine { process(PixelFormat.YUV_420_888) }.contains("frameUpdateVision 2x2 stride 8 yuv 0 format 17"))
    }

    @Test
    fun switchEffectSendsPathOrNone() {
        assertTrue(engine { brareLio.switchEffect("masks/cat") }.contains("switchEffect effect masks/cat"))
        assertTrue(engine { brareLio.switchEffect(null) }.contains("switchEffect effect none"))
    }

    @Test
    fun setMeshColorSetsMeshRendererColor() {
        // The four components are printed in argument order as the named mesh's MeshRenderer
        // u_color.
        assertTrue(engine { brareLio.setMeshColor("face", 1f, 0.5f, 0f, 1f) }
            .contains("changeParameterVector4 face MeshRenderer u_color 1 0.5 0 1"))
    }

    @Test
    fun shutdownEngineStopsEngine() {
        start()
        // Shutdown returns engineState to 0, pauses and makes processFrame throw, just as before
        // start.
        brareLio.shutdownEngine()
        assertEquals(0, brareLio.engineState)
        assertTrue(brareLio.paused)
        assertThrows(IllegalStateException::class.java) { process(PixelFormat.RGBA_8888) }
    }

    @Test
    fun onImageAvailableTakesAndClosesLatestImage() {
        // With maxImages set to 1, the reader can hold only one acquired image at a time.
        val reader = ImageReader.newInstance(4, 4, android.graphics.PixelFormat.RGBA_8888, 1)
        val draw = { reader.surface.run { unlockCanvasAndPost(lockCanvas(null)) } }
        draw()
        // onImageAvailable must take the latest image, which leaves none to acquire.
        brareLio.onImageAvailable(reader)
        assertNull(reader.acquireLatestImage())
        // A second acquire succeeds only if the first image was closed, because ImageReader throws
        // once maxImages images are held.
        draw()
        reader.acquireLatestImage().close()
    }
}

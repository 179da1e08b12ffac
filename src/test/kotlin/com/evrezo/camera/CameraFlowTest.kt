/*
 * Robolectric tests of CameraFragment against shadowed Camera2 devices and a replaceable
 * MediaStore provider. Private fields and methods of the fragment are reached by reflection by
 * name, so renaming them there breaks these tests. Camera work runs on worker threads, so checks
 * go through waitFor, which idles the main looper until a condition holds. The tests cover
 * opening, flash, zoom and flipping, saving when MediaStore refuses the insert, the colour-splash
 * flow from a capture to the gallery, and the camera permission request.
 */
package com.evrezo.camera

import android.Manifest
import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.provider.MediaStore
import android.util.Size
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.evrezo.R
import com.evrezo.TestSupport.app
import com.evrezo.TestSupport.waitFor
import com.evrezo.screens.gallery
import com.evrezo.ui.CameraFragment
import com.evrezo.ui.MainActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CameraFlowTest {
    /** Characteristics as a phone reports them; JPEG sizes go in under the HAL BLOB format (0x21). */
    private fun phoneCamera(facing: Int, orientation: Int) = ShadowCameraCharacteristics.newCameraCharacteristics().also {
        val s = shadowOf(it)
        s.set(CameraCharacteristics.LENS_FACING, facing)
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation)
        // The 4000x3000 active array is the base from which the zoom test below works out the crop
        // region.
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
        // A maximum digital zoom of 5 gives the top of the zoom bar's 1..5 range.
        s.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 5f)
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
            .addOutputSize(0x21, Size(4000, 3000)).addOutputSize(0x21, Size(1920, 1080))
            .addOutputSize(Size(1280, 720)).addOutputSize(Size(640, 480)).build())
    }

    /**
     * Starts MainActivity and switches to the camera tab; the fragment is looked up by its camera
     * tag only after the looper has run the transaction.
     */
    private fun openCameraTab(): Pair<MainActivity, CameraFragment> {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        act.findViewById<View>(R.id.tabCamera).performClick()
        ShadowLooper.idleMainLooper()
        return act to act.supportFragmentManager.findFragmentByTag("camera") as CameraFragment
    }

    /**
     * Reads a private field by name; the cast to T is unchecked, so a wrong type shows up only
     * where the value is used.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> CameraFragment.field(name: String) =
        CameraFragment::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

    @Test
    fun opensFlashesZoomsAndFlips() {
        // Permission is granted before the activity starts, so the fragment opens a camera without
        // asking; camera 0 faces back and camera 1 faces front.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val cams = shadowOf(app.getSystemService(CameraManager::class.java))
        cams.addCamera("0", phoneCamera(CameraCharacteristics.LENS_FACING_BACK, 90))
        cams.addCamera("1", phoneCamera(CameraCharacteristics.LENS_FACING_FRONT, 270))
        val (_, f) = openCameraTab()
        val status = f.requireView().findViewById<TextView>(R.id.statusText)
        // Ready means the status shows the shoot prompt and a preview request builder exists; the
        // back camera, id 0, must be the one opened.
        waitFor { status.text == "📸 点击拍照" && f.field<CaptureRequest.Builder?>("previewBuilder") != null }
        assertEquals("0", f.field<CameraDevice>("dev").id)

        val flash = f.requireView().findViewById<TextView>(R.id.flashBtn)
        // Four taps go through auto, on, torch and off; after the third, the preview request must
        // carry FLASH_MODE_TORCH.
        val labels = (1..4).map {
            flash.performClick()
            if (it == 3) assertEquals(CaptureRequest.FLASH_MODE_TORCH,
                f.field<CaptureRequest.Builder>("previewBuilder").get(CaptureRequest.FLASH_MODE))
            flash.text.toString()
        }
        assertEquals(listOf("⚡A", "⚡开", "🔦", "⚡关"), labels)

        // Progress 25 of 100 on a 1..5 range is zoom 2: the centred half of the 4000x3000 array.
        val bar = f.requireView().findViewById<SeekBar>(R.id.zoomBar)
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, 25, true)
        // This builder is kept so the flip check below can tell that the reopened camera made a
        // new one.
        val back = f.field<CaptureRequest.Builder>("previewBuilder")
        assertEquals(Rect(1000, 750, 3000, 2250), back.get(CaptureRequest.SCALER_CROP_REGION))

        // Waiting first for a new builder and then for the prompt makes sure the status belongs to
        // the front camera, not to the back one before the flip.
        f.requireView().findViewById<View>(R.id.flipBtn).performClick()
        waitFor { f.field<CaptureRequest.Builder?>("previewBuilder") !== back }
        waitFor { status.text == "📸 点击拍照" }
        assertEquals("1", f.field<CameraDevice>("dev").id)

        // Open but not yet configured: a tap sends nothing and leaves the button free.
        CameraFragment::class.java.getDeclaredField("captureSession").apply { isAccessible = true }.set(f, null)
        f.requireView().findViewById<View>(R.id.captureButton).performClick()
        assertEquals("相机未就绪", status.text)
        assertEquals(false, f.field<Boolean>("isCapturing"))
    }

    /** A MediaStore that takes no inserts, as on a phone whose shared storage is unavailable. */
    class RefusingMediaStore : ContentProvider() {
        override fun onCreate() = true
        /**
         * A null insert result is what savePhoto gets from a refusing provider, the case that
         * sends it to the app-folder path.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun getType(uri: Uri): String? = null
    }

    @Test
    fun photoRefusedByMediaStoreGoesToTheAppFolderOrFails() {
        // Routes the content resolver's MediaStore calls in this test to the refusing provider.
        Robolectric.setupContentProvider(RefusingMediaStore::class.java, MediaStore.AUTHORITY)
        val (_, f) = openCameraTab()
        val save = CameraFragment::class.java.getDeclaredMethod("savePhoto", ByteArray::class.java).apply { isAccessible = true }
        val status = f.requireView().findViewById<TextView>(R.id.statusText)
        // Any four bytes will do: savePhoto must store them unchanged, which the readBytes check
        // confirms.
        val jpg = byteArrayOf(-1, -40, -1, -39)
        save.invoke(f, jpg)
        assertEquals("已保存到应用目录", status.text)
        // The fallback folder is EvreZo under the app's files directory, and after one save it
        // holds exactly one file.
        val dir = File(app.filesDir, "EvreZo")
        assertArrayEquals(jpg, dir.listFiles()!!.single().readBytes())
        // A plain file with the folder's name makes the fallback write fail too, so the status
        // must report failure.
        dir.deleteRecursively(); dir.writeText("not a folder")
        save.invoke(f, jpg)
        assertEquals("保存失败", status.text)
    }

    /** Hands [jpg] to the creative step on the camera thread, as the capture listener does. */
    private fun CameraFragment.captured(jpg: ByteArray) {
        val handle = CameraFragment::class.java.getDeclaredMethod("handleCreativePhoto", ByteArray::class.java)
        handle.isAccessible = true
        // Posting to bgHandler runs the creative step on the fragment's camera thread, as a real
        // capture does, so its dialogs and save show up only if it hands them to the UI thread.
        field<Handler>("bgHandler").post { handle.invoke(this, jpg) }
    }

    @Test
    fun capturedColourSplashCancelsAndSavesOnTheUiThread() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", phoneCamera(CameraCharacteristics.LENS_FACING_BACK, 90))
        val (_, f) = openCameraTab()
        val status = f.requireView().findViewById<TextView>(R.id.statusText)
        val capture = f.requireView().findViewById<TextView>(R.id.captureButton)
        waitFor { status.text == "📸 点击拍照" }
        // A uniform red picture, so whichever point is picked, the saved result must still be red
        // at its centre.
        val red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 30, 30)) }
        val jpg = ByteArrayOutputStream().also { red.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        // Opens the creative menu and picks item 1, which must arm colour splash and relabel the
        // capture button, then feeds the capture and returns the dialog that follows the menu.
        fun splashDialog(): AlertDialog {
            f.requireView().findViewById<View>(R.id.creativeBtn).performClick()
            val menu = ShadowAlertDialog.getLatestAlertDialog()
            shadowOf(menu).clickOnItem(1)
            assertEquals("📸🎨", capture.text)
            f.captured(jpg)
            waitFor { ShadowAlertDialog.getLatestAlertDialog() !== menu }
            return ShadowAlertDialog.getLatestAlertDialog()
        }

        // Cancelling must reset creativeMode to NONE, restore the plain capture label and clear
        // the status, while the camera thread keeps running for later shots.
        splashDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitFor(seen = { "${capture.text} ${status.text}" }) {
            f.field<Any>("creativeMode").toString() == "NONE" && capture.text == "📸" && status.text == ""
        }
        assertTrue(f.field<HandlerThread>("bgThread").isAlive)

        // Second run: a click on the picture with no touch picks the colour, and the result
        // dialog's positive button saves it.
        val pickDialog = splashDialog()
        (shadowOf(pickDialog).view as ImageView).performClick()
        waitFor { ShadowAlertDialog.getLatestAlertDialog() !== pickDialog }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "已保存到 Pictures/EvreZo" }
        // Exactly one image under Pictures/EvreZo is expected; it keeps the capture's 40x30 size,
        // and its centre stays strongly red despite JPEG loss.
        val bytes = gallery("Pictures/EvreZo").single()
        val saved = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(40 to 30, saved.width to saved.height)
        assertTrue(Color.red(saved.getPixel(20, 15)) > 170)
    }

    @Test
    fun asksPermissionAnswersItAndFindsNoCamera() {
        val (act, f) = openCameraTab()
        val req = shadowOf(act).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), req.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The answer goes to the activity, and the status must then change in the fragment; no
        // camera was added, so opening ends in 无可用相机.
        act.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("权限已授权", ShadowToast.getTextOfLatestToast())
        waitFor { f.requireView().findViewById<TextView>(R.id.statusText).text == "无可用相机" }
        act.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("需要权限才能使用相机", ShadowToast.getTextOfLatestToast())
    }
}

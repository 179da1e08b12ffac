/*
 * The start example: does the host's part and no more. Under Robolectric it starts the stand-in server
 * (stubs/server), points the app at it, launches MainActivity as the launcher does, draws the screen to
 * target/start.png and prints the texts on it.
 *   mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evrezo.ui.MainActivity
import com.evrezo.utils.LicenseManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import standin.StandInServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val server = StandInServer()
        System.setProperty(LicenseManager.SERVER_PROPERTY, server.start())
        try {
            val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
            ShadowLooper.idleMainLooper()

            val root = activity.window.decorView
            val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(shot))
            File("target/start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }

            println("== MainActivity (home screen), drawn to target/start.png ==")
            fun walk(v: View) {
                if (v is TextView && v.isShown && v.text.isNotEmpty()) println(v.text)
                if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
            }
            walk(root)
            println("== toast: ${ShadowToast.getTextOfLatestToast()}")
            println("== started on top: ${shadowOf(activity).nextStartedActivity?.component?.className}")
        } finally {
            server.stop()
            System.clearProperty(LicenseManager.SERVER_PROPERTY)
        }
    }
}

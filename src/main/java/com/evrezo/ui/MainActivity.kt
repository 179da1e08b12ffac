/*
 * Hosts the app's screens as fragments in one container and switches between them by hiding the
 * visible fragment and then showing or adding the target, with a tag string as the key. onCreate
 * builds the layout, the three tab labels and the first fragment, then wires each label to
 * switchTo. Fragments can ask for a switch by name through switchToTab. currentTab is the shared
 * state: switchTo reads it to find the fragment to hide, and highlightTab colours the labels from
 * it. Any exception during setup or a switch replaces the whole content with a red error text.
 */
package com.evrezo.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.evrezo.R
import com.evrezo.utils.LicenseManager
import com.evrezo.vip.VipManager

class MainActivity : AppCompatActivity() {
    /**
     * Labels keyed by the same strings used as fragment tags; a tag with no label here, such as
     * "video", simply leaves every label dimmed.
     */
    private val tabs = mutableMapOf<String, TextView>()
    /**
     * Tag of the visible fragment; it must equal a tag passed to add, or switchTo cannot find the
     * fragment to hide.
     */
    private var currentTab = "home"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            // Runs before setContentView inside the try, so a failure here still ends in the error
            // view.
            LicenseManager.init(this)
            setContentView(R.layout.activity_main)

        tabs["home"] = findViewById(R.id.tabHome)
        tabs["camera"] = findViewById(R.id.tabCamera)
        tabs["profile"] = findViewById(R.id.tabProfile)

        VipManager.init(this)

        // 首次 → 激活页
        if (!LicenseManager.isActivated(this)) {
            // The activation screen opens on top, and the setup below still runs, so this activity
            // is ready underneath when the user returns.
            startActivity(Intent(this, ActivateActivity::class.java))
        }

        // Tag "home" must match the initial currentTab so the first switch can find and hide this
        // fragment. A recreated activity gets its fragments back from the saved state, and the
        // one not hidden is the current tab.
        if (savedInstanceState == null) supportFragmentManager.beginTransaction().add(R.id.fragmentContainer, HomeFragment(), "home").commit()
        else currentTab = supportFragmentManager.fragments.lastOrNull { !it.isHidden }?.tag ?: currentTab
        highlightTab(currentTab)

        // Each click builds a fresh fragment, but switchTo adds it only when no fragment has that
        // tag yet; otherwise the existing one is shown and the new instance is dropped.
        tabs["home"]?.setOnClickListener { switchTo("home", HomeFragment()) }
        tabs["camera"]?.setOnClickListener { switchTo("camera", CameraFragment()) }
        tabs["profile"]?.setOnClickListener { switchTo("profile", ProfileFragment()) }

        // 启动确认
        Toast.makeText(this, "AICamera Pro", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // Replaces the whole layout, so the tabs and fragment container are gone after a
            // startup failure.
            val tv = TextView(this)
            tv.text = "启动失败\n${e.javaClass.simpleName}: ${e.message}"
            tv.textSize = 13f
            tv.setTextColor(0xFFFF0000.toInt())
            tv.setBackgroundColor(0xFF0D0D12.toInt())
            tv.setPadding(40, 40, 40, 40)
            setContentView(tv)
        }
    }

    private fun switchTo(tab: String, frag: Fragment) {
        // A repeat click on the visible tab must not add a second fragment under the same tag.
        if (tab == currentTab) return
        try {
            val tx = supportFragmentManager.beginTransaction()
            val old = supportFragmentManager.findFragmentByTag(currentTab)
            if (old != null) tx.hide(old)
            val existing = supportFragmentManager.findFragmentByTag(tab)
            if (existing != null) tx.show(existing) else tx.add(R.id.fragmentContainer, frag, tab)
            tx.commit()
            // Updated only after commit is reached, so an exception earlier leaves currentTab
            // pointing at the still-visible fragment.
            currentTab = tab
            highlightTab(tab)
        } catch (e: Exception) {
            // 切换失败时显示错误（不白屏）
            val tv = TextView(this)
            tv.text = "切换失败\n${e.javaClass.simpleName}: ${e.message}"
            tv.textSize = 14f
            tv.setTextColor(0xFFFF0000.toInt())
            tv.setBackgroundColor(0xFF0D0D12.toInt())
            tv.setPadding(40, 40, 40, 40)
            setContentView(tv)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result, as from a cancelled request, takes the else branch; two permissions
        // with one denied also do.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) Toast.makeText(this, "权限已授权", Toast.LENGTH_SHORT).show()
        else Toast.makeText(this, "需要权限才能使用相机", Toast.LENGTH_LONG).show()
    }

    private fun highlightTab(active: String) {
        // Active labels are opaque gold; the rest are white with alpha 0x99, about 60% opacity.
        val ac = 0xFFFFD700.toInt(); val ic = 0x99FFFFFF.toInt()
        tabs.forEach { it.value.setTextColor(if (it.key == active) ac else ic) }
    }

    /**
     * Unknown names return from the when without switching; known names without a label still
     * switch but highlight nothing.
     */
    fun switchToTab(tab: String) {
        val frag = when (tab) {
            "home" -> HomeFragment()
            "camera" -> CameraFragment()
            "video" -> VideoFragment()
            "idphoto" -> IdPhotoFragment()
            "design" -> DesignFragment()
            "ailab" -> AILabFragment()
            "profile" -> ProfileFragment()
            else -> return
        }
        switchTo(tab, frag)
    }
}

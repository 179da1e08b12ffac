/*
 * Lets the user type an activation code and hands it to LicenseManager.activate, showing the
 * returned message in the status line. The button stays disabled from the tap until the callback
 * arrives, so a second tap cannot start another check meanwhile. A successful check closes the
 * page, and skip closes it at once.
 */
package com.evrezo.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.evrezo.databinding.ActivityActivateBinding
import com.evrezo.utils.LicenseManager

/**
 * 激活页：输入激活码 → 授权服务器验证。LicenseManager.init must have run (MainActivity does it).
 */
class ActivateActivity : AppCompatActivity() {
    private lateinit var binding: ActivityActivateBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityActivateBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.actActivateBtn.setOnClickListener {
            val code = binding.actCodeInput.text.toString()
            // A code that is empty or only spaces is refused here and never reaches
            // LicenseManager, and the button stays enabled.
            if (code.isBlank()) { binding.actStatus.text = "请输入激活码"; return@setOnClickListener }
            binding.actActivateBtn.isEnabled = false
            binding.actStatus.text = "验证中..."
            // The callback comes on LicenseManager's worker thread; the page closes on success.
            LicenseManager.activate(this, code) { ok, msg ->
                runOnUiThread {
                    binding.actStatus.text = msg
                    binding.actActivateBtn.isEnabled = true
                    if (ok) finish()
                }
            }
        }
        binding.actSkipBtn.setOnClickListener { finish() }
    }
}

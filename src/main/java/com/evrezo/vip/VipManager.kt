/*
 * Keeps a time-limited VIP status and a capped trial counter in private SharedPreferences,
 * alongside fixed plan and feature lists. Call init before any other member, because every read
 * and write goes through the lateinit prefs. setVip stores a flag and an expiry time, isVip checks
 * both, and shouldWatermark and getHighQualityExport both derive from isVip.
 */
package com.evrezo.vip

import android.content.Context
import android.content.SharedPreferences

object VipManager {
    private const val PREFS = "vip_prefs"
    private const val KEY_VIP = "is_vip"
    private const val KEY_TRIAL_COUNT = "trial_count"
    private const val KEY_EXPIRE = "vip_expire"
    private const val MAX_TRIALS = 3
    
    private lateinit var prefs: SharedPreferences
    
    data class PricePlan(
        val name: String,
        val price: String,
        val days: Int,
        val tag: String = ""
    )
    
    val plans = listOf(
        PricePlan("月度VIP", "¥9.9", 30, "热门"),
        PricePlan("季度VIP", "¥19.9", 90, "省33%"),
        PricePlan("年度VIP", "¥49.9", 365, "最划算")
    )
    
    // VIP功能列表
    val vipFeatures = listOf(
        "🦊 高级贴纸（狐耳/蝴蝶/彩虹等）",
        "📸 高清原片导出",
        "🚫 去除水印",
        "💪 身形矫正全部参数",
        "🎨 全部10种滤镜",
        "✨ 无广告纯净体验"
    )
    
    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }
    
    fun isVip(): Boolean {
        val isVipFlag = prefs.getBoolean(KEY_VIP, false)
        if (!isVipFlag) return false
        // A missing expiry reads as 0, so the flag alone never counts as VIP.
        val expire = prefs.getLong(KEY_EXPIRE, 0)
        return System.currentTimeMillis() < expire
    }
    
    fun setVip(days: Int = 30) {
        // 24L makes the product Long: 30 days is 2,592,000,000 ms, which exceeds Int's range.
        val expire = System.currentTimeMillis() + days * 24L * 60 * 60 * 1000
        prefs.edit()
            .putBoolean(KEY_VIP, true)
            .putLong(KEY_EXPIRE, expire)
            .apply()
    }
    
    fun getRemainingTrials(): Int {
        return MAX_TRIALS - prefs.getInt(KEY_TRIAL_COUNT, 0)
    }
    
    fun useTrial(): Boolean {
        val remaining = getRemainingTrials()
        // The count never passes MAX_TRIALS here; each successful call adds one.
        if (remaining <= 0) return false
        prefs.edit().putInt(KEY_TRIAL_COUNT, prefs.getInt(KEY_TRIAL_COUNT, 0) + 1).apply()
        return true
    }
    
    val shouldWatermark: Boolean
        get() = !isVip()
    
    fun getHighQualityExport(): Boolean {
        return isVip()
    }
}

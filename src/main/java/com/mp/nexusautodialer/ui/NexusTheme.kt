/*
 * Holds the app's shared dark palette as ARGB Int colors parsed from hex strings, two float icon
 * sizes, and a nested set of emoji and symbol strings for labels. The colors are plain vals rather
 * than constants because Color.parseColor runs when the object is first accessed, so a malformed
 * hex string would throw IllegalArgumentException at that moment. Other classes in this package
 * read these values directly, for example Tile tinting its state text with EMERALD or AMBER.
 */
package com.mp.nexusautodialer.ui

import android.graphics.Color

/** Nexus Autodialer — globale dark / neon tema */
object NexusTheme {
    // Backgrounds
    val BG = Color.parseColor("#060914")          // near-black base
    val BG_DEEP = Color.parseColor("#0E0A26")     // cosmic indigo
    val SURFACE = Color.parseColor("#0F1529")
    val SURFACE_HI = Color.parseColor("#151D38")
    val SURFACE_ALT = Color.parseColor("#18223F")
    val BORDER = Color.parseColor("#26345A")
    /**
     * Eight hex digits are read as alpha then RGB, so GLOW is CYAN's RGB with a partial alpha
     * rather than an opaque color.
     */
    val GLOW = Color.parseColor("#3322D3EE")

    // Text
    val TEXT = Color.parseColor("#FFFFFF")
    val TEXT_DIM = Color.parseColor("#A9B8D3")
    val MUTED = Color.parseColor("#6E7FA3")

    // Neon accents
    val CYAN = Color.parseColor("#22D3EE")
    val CYAN_DIM = Color.parseColor("#0E7490")
    val BLUE = Color.parseColor("#3B82F6")
    val VIOLET = Color.parseColor("#A855F7")
    val EMERALD = Color.parseColor("#10B981")
    val TEAL = Color.parseColor("#14B8A6")
    val AMBER = Color.parseColor("#FBBF24")
    val ROSE = Color.parseColor("#FB7185")
    val DARK_TEXT = Color.parseColor("#030712")

    // Dimensioni icone
    const val ICON_BIG = 56f
    const val ICON_MID = 30f

    /** Emoji come simboli a colori */
    object Icon {
        const val PHONE = "\uD83D\uDCDE"     // 📞
        const val LOCK = "\uD83D\uDD12"      // 🔒
        const val UNLOCK = "\uD83D\uDD13"    // 🔓
        const val HIDE = "\uD83D\uDD76"      // 🕶
        const val SHOW = "\uD83D\uDC41"      // 👁
        const val SETTING = "\u2699\uFE0F"   // ⚙️
        const val STATS = "\uD83D\uDCCA"     // 📊
        const val CALENDAR = "\uD83D\uDCC5"  // 📅
        const val CLOCK = "\u23F0"           // ⏰
        const val SIM = "\uD83D\uDCF2"       // 📲
        const val PEOPLE = "\uD83D\uDC65"    // 👥
        const val USER = "\uD83D\uDC64"      // 👤
        const val LIST = "\uD83D\uDCCB"      // 📋
        const val CHAT = "\uD83D\uDCAC"      // 💬
        const val STAR = "\u2B50"            // ⭐
        const val ROCKET = "\uD83D\uDE80"    // 🚀
        const val SHIELD = "\uD83D\uDEE1\uFE0F" // 🛡️
        const val GLOBE = "\uD83C\uDF10"     // 🌐
        const val STOP = "\u25A0"            // ■
        const val PLAY = "\u25B6"            // ▶
        const val SUCCESS = "\u2705"         // ✅
        const val ERROR = "\u274C"           // ❌
        const val CHECK = "\u2714"           // ✔
        const val INFO = "\u2139\uFE0F"      // ℹ️
        const val ALERT = "\u26A0\uFE0F"     // ⚠️
        const val CALL = "\u2706"            // ✆ (non-emoji dingbat)
        const val AUDIO = "\uD83C\uDFA4"     // 🎤
        const val MOBILE = "\uD83D\uDCF1"    // 📱
        const val HEADSET = "\uD83C\uDFA7"   // 🎧
        const val MUSIC = "\uD83C\uDFB5"     // 🎵
        const val ARROW = "\u27A1"           // ➡
        const val HEART = "\u2764"           // ❤
        const val GATEWAY = "\uD83D\uDD0C"   // 🔌
    }
}

/*
 * Stores per-line usage settings in private preferences as one key per field, suffixed with the
 * line id, and rebuilds LineUse from them. Both save() and use() clamp weight to 1–10 and
 * parallelism to 1–20.
 */
package com.mp.nexusautodialer.data

import android.content.Context
import com.mp.nexusautodialer.domain.LineDef
import com.mp.nexusautodialer.domain.LineUse
import com.mp.nexusautodialer.domain.Lines

/**
 * Uso delle linee (uscita/entrata, peso, parallelismo) persistito in prefs (chiave = id linea).
 * cap=1 di default: una linea copre una sola chiamata.
 * La linea cellulare viene sempre letta con cap 1, qualunque valore sia salvato.
 */
class LineStore(context: Context) {

    private val p = context.getSharedPreferences("lines", Context.MODE_PRIVATE)

    fun use(id: String): LineUse {
        val isDefault = id == Lines.CELLULAR || id == "" // cellulare o id vuoto: uscita attiva di default
        // The cell line ignores any saved cap and always reads 1. For other lines a saved 35 reads
        // as 20 and 0 reads as 1.
        return LineUse(
            outgoing = p.getBoolean("out_$id", isDefault),
            incoming = p.getBoolean("in_$id", false),
            weight = p.getInt("w_$id", 1).coerceIn(1, 10),
            maxParallel = if (id != Lines.CELLULAR) p.getInt("cap_$id", 1).coerceIn(1, 20) else 1
        )
    }

    fun save(id: String, u: LineUse) {
        p.edit()
            .putBoolean("out_$id", u.outgoing)
            .putBoolean("in_$id", u.incoming)
            .putInt("w_$id", u.weight.coerceIn(1, 10))
            .putInt("cap_$id", u.maxParallel.coerceIn(1, 20))
            .apply()
    }

    /** SIM SIP utilizzabili (account completo e credenziali verificate). */
    fun usableSip(context: Context): List<LineDef> =
        Lines.sip.filter { l ->
            val s = SipSettingsStore(context, l.id)
            // A new settings store is built for each SIP line, and the line is kept only if its
            // account is complete and verified.
            s.loadAccount().isComplete() && s.isVerified()
        }
}

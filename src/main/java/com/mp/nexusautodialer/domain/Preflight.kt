/*
 * Builds the pre-campaign checklist from a PreflightInput snapshot, adding cellular items, SIP
 * items or both depending on the dial mode. ready then accepts the list when every item is either
 * ok or non-blocking. Items marked blocking = false here therefore show up in the list but never
 * hold a campaign back.
 */
package com.mp.nexusautodialer.domain

/**
 * Checklist pre-campagna: i controlli da verificare prima di avviare,
 * in base alla modalità di composizione.
 */
object Preflight {

    fun check(i: PreflightInput): List<PreflightItem> = buildList {
        add(
            PreflightItem(
                label = "Consensi confermati dal call center",
                ok = i.consentConfirmed,
                hint = "Schermata Permessi / Consensi",
            ),
        )
        // The label shows the current count, and the item passes only with at least one contact.
        add(PreflightItem("Lista numeri caricata (${i.contacts})", i.contacts > 0,
            hint = "Importa CSV/TXT"))

        // MIXED satisfies both this check and the SIP one below, so it gets both groups of items.
        val cellular = i.mode == DialMode.CELLULAR || i.mode == DialMode.MIXED
        if (cellular) {
            add(PreflightItem("App telefono predefinita", i.isDefaultDialer))
            add(PreflightItem("Permessi telefonia", i.phonePermissions))
            add(
                PreflightItem(
                    "SIM/eSIM rilevata", i.simDetected,
                    hint = "Permesso READ_PHONE_STATE",
                ),
            )
        }
        val sip = i.mode == DialMode.SIP || i.mode == DialMode.MIXED
        if (sip) {
            add(PreflightItem("Account SIP del cliente inserito",
                i.sipAccountComplete, hint = "Account SIP, registrazioni e menu"))
            // When registration is unknown (null), the item is not ok. It does not block, and its
            // hint separates "not yet checked" from "failed".
            add(
                PreflightItem(
                    "Registrazione SIP verificata",
                    i.sipRegistered == true,
                    blocking = false,
                    hint = when (i.sipRegistered) {
                        null -> "Non ancora verificata (si registra all'avvio)"
                        else -> "Verifica fallita"
                    },
                ),
            )
            // This item reflects the compatibility test flag, not live registration.
            add(PreflightItem("Provider verificato (REFER + tasti 1/2)",
                i.sipVerified, hint = "Esegui il test di compatibilità in Account SIP"))
            add(PreflightItem("Permesso microfono", i.micPermission))
            add(PreflightItem("Registrazione del menu", i.menuPrompt,
                hint = "Importa/registra/genera il menu"))
            // The greeting and goodbye prompts are optional, so their absence only shows as a
            // non-blocking item.
            add(
                PreflightItem("Saluto (opzionale)", i.greetingPrompt, blocking = false),
            )
            add(
                PreflightItem("Congedo (opzionale)", i.goodbyePrompt, blocking = false),
            )
            // At least one configured key destination is required.
            add(PreflightItem("Destinazione di almeno un tasto (1 o 2)", i.keyTargets > 0))
        }
    }

    /** Pronto quando ogni requisito bloccante è a posto. */
    fun ready(items: List<PreflightItem>): Boolean = items.all { it.ok || !it.blocking }
}

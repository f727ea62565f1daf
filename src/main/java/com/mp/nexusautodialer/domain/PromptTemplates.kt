/*
 * Maps each prompt kind to a fixed Italian sentence, with no parameters or state.
 */
package com.mp.nexusautodialer.domain

object PromptTemplates {
    /**
     * The when has no else branch, so adding a PromptKind entry stops compilation until its text
     * is added here.
     */
    fun text(kind: PromptKind): String = when (kind) {
        PromptKind.GREETING ->
            "Buongiorno, la chiamiamo da parte della nostra azienda."
        // Two literals joined with + form one sentence that announces digits 1 to 4.
        PromptKind.MENU ->
            "Per parlare con un operatore prema 1. Per parlare con l'amministrazione prema 2. " +
                "Per parlare con il terzo operatore prema 3. Per parlare con il quarto operatore prema 4."
        PromptKind.GOODBYE ->
            "Non abbiamo ricevuto alcuna scelta. La ringraziamo e le auguriamo una buona giornata."
        PromptKind.BUSY ->
            "L'operatore richiesto è occupato. La preghiamo di attendere o di richiamare più tardi."
        PromptKind.HOLD ->
            "La stiamo mettendo in contatto con un operatore. Resti in linea, per favore."
    }
}

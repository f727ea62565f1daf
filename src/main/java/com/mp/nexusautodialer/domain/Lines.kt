/*
 * Holds a fixed list of SIP line definitions that callers look up by string id, plus one reserved
 * id for the cellular line, which is not in that list. Each entry pairs an id and a display title
 * with a preset server, or a blank one, and a setup note in plain text. Some entries also set a
 * transport, a STUN host or the discouragedForCallCenter flag; the rest use the LineDef defaults.
 * Both lookup functions scan the list with find, so the first entry carrying a given id is the one
 * returned, and ids must stay distinct.
 */
package com.mp.nexusautodialer.domain

/**
 * Catalogo dei provider SIP noti, con server predefinito, trasporto e note su come collegarsi.
 * L'id vuoto indica il profilo SIP generico.
 */
object Lines {
    /** Id speciale della linea cellulare (non è SIP). */
    const val CELLULAR = "cell"

    /**
     * Order matters only for duplicate ids, because find stops at the first match. When an entry's
     * server argument is blank, no server is preset and the value has to come from the data the
     * user enters, as its note says. Only some entries pass a transport, a STUN host or an
     * explicit discouragedForCallCenter value; every other entry takes the defaults of LineDef.
     * Some entries set discouragedForCallCenter to false explicitly, which reads the same as
     * omitting it only if the default is false. The three numbered extra slots reuse the generic
     * note so that one device can hold several independent accounts.
     */
    val sip: List<LineDef> = listOf(
        LineDef("telnyx", "Telnyx", "sip.telnyx.com",
            "Come collegarsi: portale Telnyx → Voice → SIP Trunking → crea una connessione «Credentials». " +
                "Utente e password sono in «Authentication and Routing» (non sono quelli del portale). Collega " +
                "un «Outbound Voice Profile» con le destinazioni da chiamare e assegna il numero alla connessione. " +
                "Server sip.telnyx.com, TLS porta 5061 (consigliato). Trasferimento di chiamata supportato. " +
                "Per numeri italiani Telnyx chiede documento e codice fiscale.",
            SipTransport.TLS, discouragedForCallCenter = true),
        LineDef("didww", "DIDWW", "fra.eu.out.didww.com",
            "Come collegarsi: pannello DIDWW → Voice → Outbound Trunks → Create new (autenticazione «Credentials»). " +
                "Utente e password: «View outbound trunk credentials». Server europeo fra.eu.out.didww.com " +
                "(oppure ams.eu.out.didww.com / any.out.didww.com), UDP o TCP 5060, TLS 5061. Massimo 10 telefoni " +
                "registrati per trunk; canali in uscita illimitati. L'accesso ai trunk in uscita va richiesto a DIDWW.",
            SipTransport.UDP),
        LineDef("voipvoice", "VoipVoice", "trunk.voipvoice.it",
            "Provider italiano business. Dati nella mail di attivazione: server trunk.voipvoice.it " +
                "(oppure user.voipvoice.it, secondo la piattaforma indicata), UDP porta 5060 o 5062, " +
                "utente di autenticazione uguale all'utente. Come chiamante solo i numeri dell'account. " +
                "Trasferimento di chiamata supportato.",
            SipTransport.UDP, discouragedForCallCenter = true),
        LineDef("vohippo", "Vohippo", "", "Traffico per call center, canali illimitati. Server, utente e password li invia Vohippo all'attivazione."),
        LineDef("voiptel", "VoipTel Italia", "", "SIP trunk con chiamate contemporanee illimitate, DTMF RFC 2833. Inserisci i dati ricevuti da VoipTel."),
        LineDef("parlanet", "Parlanet", "", "SIP trunk con canali illimitati, anche solo in uscita. Inserisci i dati ricevuti da Parlanet."),
        LineDef("ovvio", "Ovvio Servizi", "", "Canali e minuti per call center outbound. Inserisci i dati ricevuti da Ovvio Servizi."),
        LineDef("sendservice", "SENDService", "", "Traffico per call center con canali illimitati. Inserisci i dati ricevuti da SENDService."),
        LineDef("voipla", "Voiplà", "", "Tariffe flat per call center outbound. Inserisci i dati ricevuti da Voiplà."),
        LineDef("messagenet", "Messagenet", "sip.messagenet.it",
            "Numeri geografici italiani. Server sip.messagenet.it (UDP/TCP 5060). Messagenet non supporta " +
                "il trasferimento: il cliente viene collegato all'operatore con il ponte sul telefono. " +
                "Le offerte Flat non sono rivolte ai call center.",
            SipTransport.UDP, discouragedForCallCenter = false),
        LineDef("ehiweb", "EhiWeb / VivaVox", "sip.vivavox.it",
            "Numero VoIP EhiWeb. Server e STUN indicati nella mail di attivazione (di solito sip.vivavox.it, " +
                "STUN stun.voip.eutelia.it).", SipTransport.UDP, presetStun = "stun.voip.eutelia.it"),
        LineDef("zadarma", "Zadarma", "sip.zadarma.com",
            "Come collegarsi: area personale Zadarma → Impostazioni → «SIP connection»: utente = numero SIP, " +
                "password del numero SIP. Per gli interni del centralino Zadarma usa pbx.zadarma.com. " +
                "Canali in più acquistabili (3 o 10 linee).", presetStun = "stun.zadarma.com"),
        LineDef("sipgate", "sipgate", "sipgate.de",
            "Usa SIP-ID, password e registrar mostrati nel pannello sipgate (sipgate.de, oppure sipgate.co.uk " +
                "per gli account UK).", SipTransport.UDP, presetStun = "stun.sipgate.net"),
        LineDef("ovh", "OVHcloud", "",
            "Linea SIP OVHcloud SENZA telefono OVH abbinato. Dominio/registrar e outbound proxy si leggono " +
                "nella pagina della linea (VoIP & Fax)."),
        LineDef("voipms", "VoIP.ms", "",
            "Server = il POP scelto in Account Settings → Default DID Routing (es. montreal.voip.ms), " +
                "utente = sottoaccount (123456_nome)."),
        LineDef("twilio", "Twilio", "",
            "Dominio SIP Twilio (tuodominio.sip.twilio.com) con credential list. Le chiamate verso i " +
                "numeri vanno abilitate nel dominio Twilio."),
        LineDef("linphonepro", "Linphone Pro (linphone.pro)", "",
            "Servizio professionale di Linphone: gli account possono avere un numero virtuale. " +
                "Inserisci i dati ricevuti da linphone.pro."),
        LineDef("linphone", "Linphone (account gratuito)", "sip.linphone.org",
            "Account gratuito creato su linphone.org: utente@sip.linphone.org, TLS. Chiama e riceve SOLO " +
                "tra account SIP, non chiama numeri di telefono: utile per ricevere o come account degli operatori.",
            SipTransport.TLS),
        LineDef("g3x", "G3X", "", "Inserisci server, utente e password forniti da G3X."),
        LineDef("wings", "Wings", "", "Inserisci server e credenziali che ti fornisce Wings."),
        LineDef("p1", "P1", "", "Inserisci server e credenziali che ti fornisce P1."),
        LineDef("pbx", "Centralino (3CX / Asterisk / FreePBX / Yeastar)", "",
            "Interno del tuo centralino: server = indirizzo del centralino. Applica il profilo 'Centralino'."),
        LineDef("", "SIP personalizzato", "", "Qualsiasi altro provider o centralino SIP."),
        // Slot extra per altri account SIP di qualsiasi provider.
        LineDef("sip2", "Account SIP 2", "", "Un secondo account SIP/VoIP di qualsiasi provider."),
        LineDef("sip3", "Account SIP 3", "", "Un terzo account SIP/VoIP di qualsiasi provider."),
        LineDef("sip4", "Account SIP 4", "", "Un quarto account SIP/VoIP di qualsiasi provider."),
    )

    /**
     * Resolution happens in three steps. The cellular id is checked first and never reaches the
     * list search. Otherwise the first SIP entry with an equal id supplies its title. An id that
     * matches nothing is returned unchanged, so the caller always gets a non-null label. For
     * example, title(CELLULAR) gives the fixed cellular label, and title("xyz") gives "xyz" when
     * no entry has that id.
     */
    fun title(id: String): String = if (id == CELLULAR) "Cellulare" else sip.find { it.id == id }?.title ?: id
    /**
     * Unlike title, this returns null both for unknown ids and for CELLULAR, because the cellular
     * line has no LineDef. Callers must handle null before they read the server, transport or
     * note. Matching is exact and case-sensitive, using ==.
     */
    fun def(id: String): LineDef? = sip.find { it.id == id }
}

package com.mp.nexusautodialer.domain

/**
 * Línea conocida del catálogo: nombre de línea ↔ dominio SIP preconfigurado del proveedor,
 * junto con el transporte, STUN y proxy recomendados. Los valores desconocidos quedan vacíos.
 */
data class LineDef(
    val id: String,
    val title: String,
    val presetDomain: String = "",
    val hint: String = "",
    /** Transporte recomendado del proveedor. */
    val presetTransport: SipTransport = SipTransport.AUTO,
    /** STUN/ice host recomendado ("" si no hay). */
    val presetStun: String = "",
    /** Outbound proxy recomendado ("" si no hay). */
    val presetProxy: String = "",
    /**
     * ¿El proveedor acepta REFER (transferencia SIP ciega, RFC 3515) para la transferencia
     * fría antes de contestar? null = no probado.
     */
    val referOk: Boolean? = null,
    /** Proveedor cuyas ofertas no están pensadas para call center. */
    val discouragedForCallCenter: Boolean = false,
)

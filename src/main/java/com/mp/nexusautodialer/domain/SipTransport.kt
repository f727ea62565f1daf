/*
 * Lists the transport choices; AUTO makes SipRegistrar try TLS, then TCP, then UDP.
 */
package com.mp.nexusautodialer.domain

enum class SipTransport { AUTO, UDP, TCP, TLS }

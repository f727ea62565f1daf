package com.mp.nexusautodialer.domain

/** Un numero da chiamare, già normalizzato da [PhoneNumbers]. */
data class Contact(val number: String)

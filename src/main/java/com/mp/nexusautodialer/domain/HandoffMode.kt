/*
 * Names the two ways an operator hand-off can be carried out.
 */
package com.mp.nexusautodialer.domain

enum class HandoffMode { BRIDGE, REFER }

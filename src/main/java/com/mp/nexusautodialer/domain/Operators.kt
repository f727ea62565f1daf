package com.mp.nexusautodialer.domain

/** Operatori di questa riga, ricavati dalla destinazione separata da virgola. */
val IvrTarget.operators: List<String> get() = OperatorGroups.parse(destination)

package com.sysalin.tv.aura

/** Per-account state of the Home screen, one per AccountWorkspace. */
class HomeUiState

package com.sysalin.tv.aura

/** The home page's state kept per account (AccountWorkspace), like the other pages' UI states. */
class HomeUiState

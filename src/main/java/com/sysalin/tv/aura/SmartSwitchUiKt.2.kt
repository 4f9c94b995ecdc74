package com.sysalin.tv.aura

#!/bin/sh
# Regenerates the flattened <dependency> block of pom.xml (paste the output over the old block).
exec python3 "$(dirname "$0")/flatten-deps.py" \
  --bom androidx.compose:compose-bom:2026.09.00 \
  androidx.compose.material3:material3-android:1.4.0 \
  androidx.compose.ui:ui-android:1.12.1 \
  androidx.activity:activity-compose:1.13.0 \
  androidx.media3:media3-exoplayer:1.10.1 \
  androidx.media3:media3-ui:1.10.1 \
  androidx.media3:media3-exoplayer-hls:1.10.1 \
  io.coil-kt.coil3:coil-compose-android:3.6.3 \
  io.coil-kt.coil3:coil-network-okhttp:3.6.3 \
  org.jetbrains.kotlinx:kotlinx-coroutines-android:1.10.2 \
  com.google.code.gson:gson:2.13.2 \
  --test androidx.compose.ui:ui-test-junit4-android:1.12.1 \
  --test org.jetbrains.kotlinx:kotlinx-coroutines-test:1.10.2 \
  --test androidx.test:monitor:1.8.0 \
  --test androidx.test:core:1.7.0 \
  --test androidx.test:runner:1.7.0 \
  --test androidx.test.ext:junit:1.3.0 \
  --test androidx.test.espresso:espresso-core:3.7.0

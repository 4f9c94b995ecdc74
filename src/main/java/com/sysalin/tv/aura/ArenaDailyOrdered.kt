/*
 * Returns DailySignalCatalog's ordered view of the rows for one signal day.
 */
package com.sysalin.tv.aura

fun arenaDailyOrdered(rows: List<AuraCatalog.Item>, categoryNames: Map<String, String>, signalDay: String) =
    DailySignalCatalog(rows, categoryNames, signalDay, "").ordered

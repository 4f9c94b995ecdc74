/*
 * Loads the smart-switch setup data for one source item and writes it into Compose state holders.
 * Source and target category names load concurrently while the candidate items load. The target
 * reuses the source names when the selected service is the source's own. The target session is
 * written last, after the channels and index.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.loadSmartSwitchSetupContent(
    store: SmartSwitchStore,
    source: AuraSession,
    secure: SecureLogin,
    repo: AuraRepository,
    item: AuraCatalog.Item,
    serviceState: MutableIntState,
    sourceCategoryState: MutableState<String>,
    targetChannelsState: MutableState<List<AuraCatalog.Item>>,
    indexState: MutableState<ChannelSearchIndex?>,
    targetSessionState: MutableState<AuraSession?>
) {
    // Built from the service selected in serviceState; later lines read serviceState again rather
    // than this session.
    val session = store.session(source, serviceState.intValue, secure)
    // Falls back to the cached category names when loading the live categories fails.
    val sourceCategoriesLoad = async {
        try {
            repo.categories("live").associate { it.id to it.name }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            repo.cachedCategoryNames("live")
        }
    }
    val targetCategoriesLoad = async {
        if (serviceState.intValue == source.service) sourceCategoriesLoad.await()
        else try {
            store.categoryNames(session)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed target lookup leaves the index without category names instead of failing
            // setup.
            emptyMap()
        }
    }
    val items = if (session.service != source.service || session.user != source.user) {
        store.candidates(session)
    } else {
        repo.items("live")
    }
    // A category absent from the map gives an empty name.
    sourceCategoryState.value = sourceCategoriesLoad.await()[item.category].orEmpty()
    targetChannelsState.value = items
    // The source item's id is excluded only when the target is the source's own service.
    val targetExcluded = if (serviceState.intValue == source.service) item.id else ""
    val targetCategoryNames = targetCategoriesLoad.await()
    indexState.value = store.index(
        items,
        targetExcluded,
        targetCategoryNames,
        ChannelSearchIndex.country(item, sourceCategoryState.value)
    )
    targetSessionState.value = session
}

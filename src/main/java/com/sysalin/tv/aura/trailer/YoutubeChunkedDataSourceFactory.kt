package com.sysalin.tv.aura.trailer

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.HttpUtil
import androidx.media3.datasource.TransferListener

/**
 * HTTP data sources for trailer streams that read in ranged requests of at most [chunkBytes]:
 * stream hosts throttle or cut long open-ended reads, while each bounded range is served whole.
 */
class YoutubeChunkedDataSourceFactory(private val chunkBytes: Long = 1L shl 20) : DataSource.Factory {
    private val http = DefaultHttpDataSource.Factory()
        .setAllowCrossProtocolRedirects(true)
        .setConnectTimeoutMs(8_000)
        .setReadTimeoutMs(8_000)

    override fun createDataSource(): DataSource = Chunked(http.createDataSource(), chunkBytes)

    private class Chunked(private val upstream: HttpDataSource, private val chunkBytes: Long) : DataSource {
        private var spec: DataSpec? = null
        private var position = 0L
        /** Absolute end of the wanted bytes, C.LENGTH_UNSET until known. */
        private var end = C.LENGTH_UNSET.toLong()
        private var chunkLength = 0L
        private var chunkRead = 0L

        override fun addTransferListener(transferListener: TransferListener) = upstream.addTransferListener(transferListener)

        override fun open(dataSpec: DataSpec): Long {
            spec = dataSpec
            position = dataSpec.position
            end = if (dataSpec.length == C.LENGTH_UNSET.toLong()) C.LENGTH_UNSET.toLong() else dataSpec.position + dataSpec.length
            openChunk()
            if (end == C.LENGTH_UNSET.toLong()) {
                // The first range answer tells the whole size ("bytes 0-1048575/4200000").
                val size = upstream.responseHeaders["Content-Range"]?.firstOrNull()?.let { HttpUtil.getDocumentSize(it) }
                if (size != null && size != C.LENGTH_UNSET.toLong()) end = size
            }
            return if (end == C.LENGTH_UNSET.toLong()) C.LENGTH_UNSET.toLong() else end - dataSpec.position
        }

        private fun openChunk() {
            val wanted = spec!!
            chunkLength = if (end == C.LENGTH_UNSET.toLong()) chunkBytes else minOf(chunkBytes, end - position)
            chunkRead = 0
            upstream.open(wanted.subrange(position - wanted.position, chunkLength))
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            if (length == 0) return 0
            if (end != C.LENGTH_UNSET.toLong() && position >= end) return C.RESULT_END_OF_INPUT
            var read = upstream.read(buffer, offset, length)
            if (read == C.RESULT_END_OF_INPUT) {
                // A range answered short is the end of the stream; a full one goes on with the next.
                if (chunkRead < chunkLength) return C.RESULT_END_OF_INPUT
                upstream.close()
                openChunk()
                read = upstream.read(buffer, offset, length)
                if (read == C.RESULT_END_OF_INPUT) return read
            }
            position += read
            chunkRead += read
            return read
        }

        override fun getUri(): Uri? = upstream.uri

        override fun getResponseHeaders(): Map<String, List<String>> = upstream.responseHeaders

        override fun close() {
            spec = null
            upstream.close()
        }
    }
}

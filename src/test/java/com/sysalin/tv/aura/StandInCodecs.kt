package com.sysalin.tv.aura

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * A decoder is a device: under Robolectric, plain stand-in H.264 (bytes passed through) and AAC
 * (silence of each frame's length) decoders let ExoPlayer play the stand-in server's small media.
 */
object StandInCodecs {
    fun register() {
        MediaCodecUtil.clearDecoderInfoCache()
        val avc = listOf(CodecProfileLevel.AVCProfileConstrainedBaseline, CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCProfileHigh)
        add("stand-in.avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC, avc.map { it to CodecProfileLevel.AVCLevel51 })
        add("stand-in.aac.decoder", MediaFormat.MIMETYPE_AUDIO_AAC, listOf(CodecProfileLevel.AACObjectLC to 0))
    }

    private fun add(name: String, mime: String, profiles: List<Pair<Int, Int>>) {
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) }
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(format)
            .setIsEncoder(false)
            .setProfileLevels(profiles.map { (profile, level) -> CodecProfileLevel().also { it.profile = profile; it.level = level } }.toTypedArray())
            .apply { if (mime.startsWith("video/")) setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible)) }
            .build()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false).setCapabilities(capabilities).build())
        ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(200_000, 200_000, if (mime.startsWith("audio/")) Aac() else ShadowMediaCodec.CodecConfig.Codec { input, output -> output.put(input) }))
    }

    /** An AAC access unit decodes to 1024 samples a channel: that much silent 16-bit PCM, so the audio sink's clock follows the stream. */
    private class Aac : ShadowMediaCodec.CodecConfig.Codec {
        private var channels = 1

        override fun onConfigured(format: MediaFormat, surface: android.view.Surface?, crypto: android.media.MediaCrypto?, flags: Int) {
            channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT, 1)
        }

        override fun process(input: java.nio.ByteBuffer, output: java.nio.ByteBuffer) {
            if (input.hasRemaining()) output.put(ByteArray(1024 * channels * 2))
            input.position(input.limit())
        }
    }
}

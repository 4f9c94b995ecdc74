package com.sysalin.tv.aura

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * A decoder is a device: under Robolectric, plain stand-in H.264 and AAC decoders (bytes passed
 * through) let ExoPlayer play the stand-in server's small media.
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
        // Audio output is read as whole 16-bit PCM frames (the sink's volume ramp): the bytes are padded to 4.
        ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(200_000, 200_000) { input, output ->
            output.put(input)
            if (mime.startsWith("audio/")) while (output.position() % 4 != 0) output.put(0)
        })
    }
}

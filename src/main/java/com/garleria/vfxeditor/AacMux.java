/*
 * Encodes a file of raw 16-bit interleaved PCM to AAC-LC with a MediaCodec encoder and writes it
 * as the audio track of an MP4. When a video file is given, every sample of its first video track
 * is copied unchanged into the same MP4. The video track is added to the muxer before encoding
 * begins. The audio track is added only when the encoder reports its output format, and the muxer
 * starts at that point, so all tracks exist before start as MediaMuxer requires. Video samples are
 * copied only after the audio has drained to end of stream. The codec, extractor and muxer are
 * released in the finally block on success or failure.
 */
package com.garleria.vfxeditor;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Encodes the renderer's PCM (16-bit little-endian, interleaved) to AAC and muxes it into an MP4
 * with the video track of a streamed video, or alone when there is no video.
 */
final class AacMux {

    /**
     * Each dequeue of an input or output buffer waits up to 10 ms (given in microseconds). A
     * negative index just means the loop tries again on its next turn.
     */
    private static final long TIMEOUT_US = 10000;

    private AacMux() {}

    /**
     * sampleRate divides the timestamp, so it must be positive. A null video gives an audio-only
     * MP4. An IOException is thrown when the video has no video track or the encoder sends data
     * before its format.
     */
    static void run(File video, File pcm, int sampleRate, int channels, int bitrate, File dest)
            throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        MediaCodec codec = null;
        MediaExtractor ex = null;
        MediaMuxer mux = null;
        try (InputStream in = new FileInputStream(pcm)) {
            mux = new MediaMuxer(dest.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int videoTrack = -1;
            // Starts at 2 MiB for each copied video sample and is raised to the track's
            // KEY_MAX_INPUT_SIZE when that is larger, so readSampleData has room for the biggest
            // sample.
            int bufSize = 1 << 21;
            if (video != null) {
                ex = new MediaExtractor();
                ex.setDataSource(video.getAbsolutePath());
                // Stops at the first track whose mime starts with video/. Other tracks, such as an
                // audio track already in the video, are neither selected nor added.
                for (int i = 0; i < ex.getTrackCount() && videoTrack < 0; i++) {
                    MediaFormat fmt = ex.getTrackFormat(i);
                    String mime = fmt.getString(MediaFormat.KEY_MIME);
                    if (mime != null && mime.startsWith("video/")) {
                        ex.selectTrack(i);
                        // Added now because the muxer accepts no tracks once start() has run, and
                        // start waits for the audio format.
                        videoTrack = mux.addTrack(fmt);
                        if (fmt.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                            bufSize = Math.max(bufSize, fmt.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                        }
                    }
                }
                if (videoTrack < 0) throw new IOException("The video has no video track");
            }

            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Reads are 64 KiB at most and are capped further by the input buffer's remaining
            // space, so buf.put cannot overflow it.
            byte[] chunk = new byte[1 << 16];
            // Two bytes per 16-bit sample times the channel count, for example 4 for stereo.
            int frameBytes = 2 * channels;
            long fed = 0;
            int audioTrack = -1;
            boolean inputDone = false;
            while (true) {
                if (!inputDone) {
                    int inIndex = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (inIndex >= 0) {
                        ByteBuffer buf = codec.getInputBuffer(inIndex);
                        buf.clear();
                        int n = in.read(chunk, 0, Math.min(chunk.length, buf.remaining()));
                        // Presentation time from the count of whole sample frames fed so far.
                        long pts = fed / frameBytes * 1_000_000L / sampleRate;
                        // A read of -1 at end of file queues an empty buffer flagged end of
                        // stream. Its timestamp falls just after the last whole frame fed.
                        if (n <= 0) {
                            codec.queueInputBuffer(inIndex, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            buf.put(chunk, 0, n);
                            codec.queueInputBuffer(inIndex, 0, n, pts, 0);
                            // fed counts only bytes actually queued, so timestamps follow on. At
                            // 44100 Hz stereo, 176400 bytes is 44100 frames, giving pts 1,000,000
                            // µs; a partial frame is dropped by the integer division.
                            fed += n;
                        }
                    }
                }
                // Output is polled on every turn, even while input is still being fed, so the
                // encoder's buffers keep draining. After input ends the loop keeps going until the
                // end-of-stream output arrives.
                int outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The audio track's format is known only now; every track is added, so the
                    // muxer can start.
                    audioTrack = mux.addTrack(codec.getOutputFormat());
                    mux.start();
                } else if (outIndex >= 0) {
                    ByteBuffer out = codec.getOutputBuffer(outIndex);
                    // Codec-config buffers are not written as samples, since the muxer got the
                    // format through addTrack. Empty buffers, such as the final end-of-stream one,
                    // are skipped too.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                        if (audioTrack < 0) throw new IOException("The encoder gave no output format");
                        mux.writeSampleData(audioTrack, out, info);
                    }
                    // Every output buffer goes back to the codec, whether it was written or not.
                    codec.releaseOutputBuffer(outIndex, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
                }
            }

            if (ex != null) {
                // One heap buffer is reused for every sample. readSampleData fills it from offset
                // 0 and returns a negative size after the last sample.
                ByteBuffer buf = ByteBuffer.allocate(bufSize);
                while (true) {
                    int size = ex.readSampleData(buf, 0);
                    if (size < 0) break;
                    // The extractor's timestamps are kept as they are, and a sync sample is marked
                    // as a key frame for the muxer.
                    info.set(0, size, ex.getSampleTime(),
                            (ex.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                                    ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                    mux.writeSampleData(videoTrack, buf, info);
                    ex.advance();
                }
            }
            // Finalizes the MP4 and runs only on success; on an exception, finally releases
            // without stopping.
            mux.stop();
        } finally {
            if (codec != null) {
                // stop may throw when the codec is already in an error state. It is ignored so
                // that release still runs.
                try { codec.stop(); } catch (Exception ignored) {}
                codec.release();
            }
            if (ex != null) ex.release();
            if (mux != null) {
                // Anything release throws is swallowed so that it does not replace the exception
                // that led into the finally block.
                try { mux.release(); } catch (Exception ignored) {}
            }
        }
    }
}

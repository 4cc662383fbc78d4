/*
 * Records mono 16-bit PCM from the microphone and encodes it into an AAC .m4a file, publishing a
 * live level, a recording flag and elapsed seconds. start() builds and starts an AudioRecord on
 * the device chosen by AudioDeviceManager and creates the Recording with its start metadata. It
 * then launches two IO coroutines: encodeToAac, which reads PCM, meters it, hands it to onPcmChunk
 * and feeds a MediaCodec whose output drainEncoder passes to a MediaMuxer; and a half-second
 * timer. Both loops run while the volatile keepRecording flag is true. stopAndWait() or stop()
 * clears the flag, waits for the encoder, releases capture resources, and either deletes a file
 * under 1000 bytes or returns the completed Recording after writing a JSON sidecar.
 */
package com.peldanor.sponic.audio

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaRecorder
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.util.Log
import com.google.gson.Gson
import com.peldanor.sponic.model.AudioSettings
import com.peldanor.sponic.model.Recording
import com.peldanor.sponic.model.SyncStatus
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

private const val TAG = "AudioRecorder"

class AudioRecorder(
    private val storageDir: File,
    private val settings: AudioSettings,
    private val speaker: String,
    private val language: String,
    private val deviceManager: AudioDeviceManager
) {
    /**
     * Level from 0 to 1 of the most recent chunk after software gain. It is reset to 0 on stop.
     */
    private val _rmsLevel = MutableStateFlow(0f)
    val rmsLevel: StateFlow<Float> = _rmsLevel.asStateFlow()

    private val _isRecording = MutableStateFlow(false)
    val isRecording: StateFlow<Boolean> = _isRecording.asStateFlow()

    /**
     * Whole seconds since start, updated every 500 ms. It keeps its last value until a stop method
     * finishes and resets it.
     */
    private val _durationSeconds = MutableStateFlow(0)
    val durationSeconds: StateFlow<Int> = _durationSeconds.asStateFlow()

    /**
     * Per-session state written by start() and read by the encoder coroutine and the stop methods.
     * The stop methods release and null the capture objects.
     */
    private var audioRecord: AudioRecord? = null
    private var recordingJob: Job? = null
    private var timerJob: Job? = null
    private var noiseSuppressor: NoiseSuppressor? = null
    private var agc: AutomaticGainControl? = null
    private var outputFile: File? = null
    private var startTimeMs: Long = 0L
    private var currentRecording: Recording? = null
    private val gson = Gson()
    /**
     * IO dispatcher because AudioRecord.read blocks. SupervisorJob keeps a failure in one job from
     * cancelling the other.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Receives each chunk of raw PCM samples as it is read
    var onPcmChunk: ((ShortArray, Int) -> Unit)? = null

    // Location data to be attached to recordings
    private var locationLat: Double? = null
    private var locationLng: Double? = null
    private var locationAcc: Float? = null

    /**
     * Written on the caller's thread by the stop methods and read by both IO loops. Volatile makes
     * the false visible there so the loops exit.
     */
    @Volatile
    private var keepRecording = false

    /**
     * These values are read only when a stop method builds the final Recording, so calling this at
     * any time before stopping attaches them. They are not cleared afterwards.
     */
    fun setLocation(lat: Double, lng: Double, accuracy: Float?) {
        locationLat = lat
        locationLng = lng
        locationAcc = accuracy
    }

    /**
     * Returns false when already recording, when local recording is disabled, on a buffer-size
     * error, when AudioRecord fails to initialise or to enter the recording state, or on any
     * exception.
     */
    @SuppressLint("MissingPermission")
    fun start(): Boolean {
        if (_isRecording.value) return false
        if (!settings.localRecording) return false

        storageDir.mkdirs()

        val channelConfig = AudioFormat.CHANNEL_IN_MONO
        val audioFormat = AudioFormat.ENCODING_PCM_16BIT
        // Minimum buffer in bytes for mono 16-bit at the configured rate. The negative error codes
        // are rejected just below.
        val bufferSize = AudioRecord.getMinBufferSize(settings.sampleRate, channelConfig, audioFormat)

        if (bufferSize == AudioRecord.ERROR || bufferSize == AudioRecord.ERROR_BAD_VALUE) {
            Log.e(TAG, "Invalid buffer size: $bufferSize")
            return false
        }

        try {
            // The capture buffer is four times the minimum so samples can queue up while the loop
            // is encoding. Example: a 3840-byte minimum gives a 15360-byte buffer, while each read
            // takes at most 1920 samples.
            val ar = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                settings.sampleRate,
                channelConfig,
                audioFormat,
                bufferSize * 4
            )

            // Set preferred device from device manager
            deviceManager.getSelectedDeviceInfo()?.let { deviceInfo ->
                ar.setPreferredDevice(deviceInfo)
            }

            // The preferred device is applied before this check, and a failed record is released
            // before returning.
            if (ar.state != AudioRecord.STATE_INITIALIZED) {
                Log.e(TAG, "AudioRecord failed to initialize")
                ar.release()
                return false
            }

            // Effects attach to this session id, so they act only on this capture.
            val sessionId = ar.audioSessionId

            // Enable noise suppressor if requested
            if (settings.noiseSuppression && NoiseSuppressor.isAvailable()) {
                // If an effect cannot be created, the error is swallowed and recording continues
                // without it.
                try { noiseSuppressor = NoiseSuppressor.create(sessionId) } catch (_: Exception) {}
            }
            // AGC is attached whenever the platform offers it, regardless of settings. The
            // software gain is then applied on top of it.
            if (AutomaticGainControl.isAvailable()) {
                try { agc = AutomaticGainControl.create(sessionId) } catch (_: Exception) {}
            }

            audioRecord = ar

            // Second-resolution local timestamp. The language and speaker strings go into the file
            // name as given.
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val filename = "sponic_${timestamp}_${language}_${speaker}.m4a"
            outputFile = File(storageDir, filename)
            startTimeMs = System.currentTimeMillis()
            val selectedDevice = deviceManager.selectedDevice.value
            // "Built-in" is recorded when the device manager has no selection.
            val device = selectedDevice?.name ?: "Built-in"

            // Only start-time metadata is known here. End time, duration, size and location are
            // added by copy() when recording stops.
            currentRecording = Recording(
                id = UUID.randomUUID().toString(),
                filename = filename,
                speaker = speaker,
                language = language,
                startedAt = startTimeMs,
                sampleRate = settings.sampleRate,
                channels = 1,
                bitrate = 128_000,
                inputDevice = device,
                gain = settings.gain,
                noiseSuppression = settings.noiseSuppression,
                syncStatus = SyncStatus.PENDING
            )

            // Capture starts before the state check. On failure only the AudioRecord is released
            // here.
            ar.startRecording()

            // Verify the AudioRecord actually started
            if (ar.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                Log.e(TAG, "AudioRecord not in RECORDING state after startRecording()")
                ar.release()
                audioRecord = null
                return false
            }

            // Set before launching the loops, otherwise both would exit on their first check.
            keepRecording = true
            _isRecording.value = true

            recordingJob = scope.launch {
                encodeToAac(ar, bufferSize, settings.gain)
            }

            // Example: at 1.6 s elapsed this writes 1. With a 500 ms tick, the value can lag the
            // true time by up to about half a second.
            timerJob = scope.launch {
                while (keepRecording) {
                    _durationSeconds.value = ((System.currentTimeMillis() - startTimeMs) / 1000).toInt()
                    delay(500)
                }
            }

            Log.i(TAG, "Recording started: $filename")
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start recording", e)
            return false
        }
    }

    /**
     * Stops recording and waits for the encoding pipeline to fully flush/finalize the file.
     * Returns the recording with final metadata, or null if the file was too small/invalid.
     *
     * Files smaller than 1000 bytes are deleted and null is returned.
     */
    suspend fun stopAndWait(): Recording? {
        // A call when no recording is running returns null and touches nothing.
        if (!keepRecording) return null

        Log.i(TAG, "Stopping recording...")

        // Signal the recording loop to stop
        keepRecording = false
        _isRecording.value = false

        // Wait for the recording job to finish (with timeout)
        try {
            // Joining before stopping the AudioRecord matters because the encoder loop is still
            // calling read() on it and must finalise the muxer. After 3 s the job is cancelled and
            // stopping proceeds anyway.
            withTimeout(3000) {
                recordingJob?.join()
            }
        } catch (_: Exception) {
            recordingJob?.cancel()
        }
        // The timer's last tick becomes the stored duration, not endedAt minus startedAt.
        timerJob?.cancel()

        // Stop and release AudioRecord
        audioRecord?.stop()
        // Effects and the record are released only after the encoder has stopped using them.
        audioRecord?.release()
        audioRecord = null
        agc?.release(); agc = null
        noiseSuppressor?.release(); noiseSuppressor = null

        _rmsLevel.value = 0f

        // Null here means start() never reached file creation.
        val file = outputFile ?: return null
        val duration = _durationSeconds.value
        // A missing file counts as 0 bytes, which falls into the discard branch below.
        val fileSize = if (file.exists()) file.length() else 0L

        Log.i(TAG, "Recording stopped: duration=${duration}s, size=$fileSize bytes")

        // Discard recordings whose file is under 1000 bytes
        if (fileSize < 1000) {
            // Discarding resets the duration, pending Recording and file, so the next start()
            // begins clean. No sidecar is written.
            Log.w(TAG, "Recording file too small ($fileSize bytes), deleting")
            file.delete()
            _durationSeconds.value = 0
            currentRecording = null
            outputFile = null
            return null
        }

        // Update recording with final metadata
        return currentRecording?.copy(
            endedAt = System.currentTimeMillis(),
            durationSeconds = duration,
            fileSizeBytes = fileSize,
            latitude = locationLat,
            longitude = locationLng,
            locationAccuracy = locationAcc
        )?.also { finalRecording ->
            writeMetadata(finalRecording)
        }?.also {
            // State is cleared only after the sidecar is written.
            _durationSeconds.value = 0
            currentRecording = null
            outputFile = null
        }
    }

    /**
     * Blocking stop for callers that can't suspend. Prefer stopAndWait().
     */
    fun stop(): Recording? {
        // Same sequence as stopAndWait, but runBlocking holds the calling thread for up to 2 s
        // instead of 3 s and nothing is logged. Keep the two paths in step when changing either.
        if (!keepRecording) return null

        keepRecording = false
        _isRecording.value = false

        // Give the job a moment to finish naturally (don't block indefinitely)
        runBlocking(Dispatchers.IO) {
            try {
                withTimeout(2000) {
                    recordingJob?.join()
                }
            } catch (_: Exception) {
                recordingJob?.cancel()
            }
        }
        timerJob?.cancel()

        // Released only after the join or timeout, for the same reason as in stopAndWait.
        audioRecord?.stop()
        audioRecord?.release()
        audioRecord = null
        agc?.release(); agc = null
        noiseSuppressor?.release(); noiseSuppressor = null

        _rmsLevel.value = 0f

        val file = outputFile ?: return null
        val duration = _durationSeconds.value
        val fileSize = if (file.exists()) file.length() else 0L

        // Same 1000-byte discard rule as stopAndWait.
        if (fileSize < 1000) {
            file.delete()
            _durationSeconds.value = 0
            currentRecording = null
            outputFile = null
            return null
        }

        return currentRecording?.copy(
            endedAt = System.currentTimeMillis(),
            durationSeconds = duration,
            fileSizeBytes = fileSize,
            latitude = locationLat,
            longitude = locationLng,
            locationAccuracy = locationAcc
        )?.also { finalRecording ->
            writeMetadata(finalRecording)
        }?.also {
            _durationSeconds.value = 0
            currentRecording = null
            outputFile = null
        }
    }

    /**
     * Runs on an IO thread until keepRecording turns false or a read fails. It then signals end of
     * stream, drains the codec, and in finally always releases the codec and muxer.
     */
    private fun encodeToAac(audioRecord: AudioRecord, bufferSize: Int, gain: Float) {
        // If there is no output file, this returns at once and nothing reads the AudioRecord.
        val file = outputFile ?: return
        val sampleRate = settings.sampleRate
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, 1).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_BIT_RATE, 128_000)
            // Each queued input is at most bufferSize bytes, because the PCM array holds
            // bufferSize/2 shorts. The declared limit therefore leaves twice that room.
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize * 2)
        }

        var encoder: MediaCodec? = null
        var muxer: MediaMuxer? = null
        // Muxer track state lives in locals, so drainEncoder takes it in and hands updated values
        // back as a Pair.
        var muxerTrackIndex = -1
        var muxerStarted = false
        var totalPcmBytesRead = 0L

        try {
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            encoder.start()

            // Created up front but started only when the codec reports its output format inside
            // drainEncoder.
            muxer = MediaMuxer(file.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)

            // One array is reused for every read. onPcmChunk gets this same array on the IO
            // thread, so a listener that keeps samples must copy the first read entries before
            // returning.
            val pcmBuffer = ShortArray(bufferSize / 2)
            val bufferInfo = MediaCodec.BufferInfo()
            var presentationTimeUs = 0L

            while (keepRecording) {
                val read = audioRecord.read(pcmBuffer, 0, pcmBuffer.size)
                // Negative read results are error codes. They end the loop but still go through
                // end-of-stream and muxer finalisation.
                if (read < 0) {
                    Log.w(TAG, "AudioRecord.read returned $read, audio capture may have failed")
                    break
                }
                if (read == 0) continue

                // Only used in the log line after the loop.
                totalPcmBytesRead += read * 2 // 16-bit = 2 bytes per sample

                // Compute RMS for metering
                computeRms(pcmBuffer, read, gain)

                // Forward PCM data to the listener
                onPcmChunk?.invoke(pcmBuffer, read)

                // Waits up to 5 ms for a free input buffer. If none arrives, this chunk is not
                // queued, though it has already been metered and passed to onPcmChunk.
                val inputIndex = encoder.dequeueInputBuffer(5000)
                if (inputIndex >= 0) {
                    // A null buffer skips the rest of the iteration, including the drain.
                    val inputBuffer = encoder.getInputBuffer(inputIndex) ?: continue
                    inputBuffer.clear()
                    for (i in 0 until read) {
                        // Gain is applied and the result clipped to the 16-bit range. Example:
                        // sample 20000 with gain 2.0 gives 40000, which becomes 32767.
                        val amplified = (pcmBuffer[i] * gain).toInt().coerceIn(-32768, 32767)
                        inputBuffer.putShort(amplified.toShort())
                    }
                    // Calculate proper presentation time based on sample count
                    presentationTimeUs += read * 1_000_000L / sampleRate
                    // The timestamp is advanced before queueing, so each buffer is stamped with
                    // the end time of its samples. Example: 1920 samples at 48000 Hz add 40000 µs.
                    // At 44100 Hz, 1024 samples add 23219 µs after integer division.
                    encoder.queueInputBuffer(inputIndex, 0, read * 2, presentationTimeUs, 0)
                }

                // Drain encoder
                val drained = drainEncoder(encoder, muxer, bufferInfo, muxerTrackIndex, muxerStarted)
                // The updated track index and started flag carry forward to the next pass.
                muxerTrackIndex = drained.first
                muxerStarted = drained.second
            }

            Log.i(TAG, "Recording loop ended, total PCM bytes: $totalPcmBytesRead")

            // Signal end of stream
            val inputIndex = encoder.dequeueInputBuffer(5000)
            if (inputIndex >= 0) {
                encoder.queueInputBuffer(inputIndex, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            }

            // Drain remaining output
            drainEncoder(encoder, muxer, bufferInfo, muxerTrackIndex, muxerStarted, drainToEnd = true)

        } catch (e: Exception) {
            // Errors are only logged. Whatever the muxer already holds is finalised in finally.
            Log.e(TAG, "Encoding error", e)
        } finally {
            // Always release codec and muxer, in the right order
            try { encoder?.stop() } catch (_: Exception) {}
            try { encoder?.release() } catch (_: Exception) {}
            // muxer.stop() writes the MP4 index. It is called only after a track was added and
            // started, because stopping a muxer that never started throws.
            if (muxerStarted) {
                try { muxer?.stop() } catch (_: Exception) {}
            }
            try { muxer?.release() } catch (_: Exception) {}
            Log.i(TAG, "Encoder released, file size: ${file.length()} bytes")
        }
    }

    /**
     * Moves every ready encoder output into the muxer and returns the possibly updated track index
     * and started flag. In normal passes it never waits. With drainToEnd it waits up to 5 ms per
     * dequeue and stops at end of stream or when no output comes.
     */
    private fun drainEncoder(
        encoder: MediaCodec,
        muxer: MediaMuxer?,
        bufferInfo: MediaCodec.BufferInfo,
        trackIndex: Int,
        muxerStarted: Boolean,
        drainToEnd: Boolean = false
    ): Pair<Int, Boolean> {
        var currentTrackIndex = trackIndex
        var currentMuxerStarted = muxerStarted

        while (true) {
            val timeoutUs = if (drainToEnd) 5000L else 0L
            val outputIndex = encoder.dequeueOutputBuffer(bufferInfo, timeoutUs)

            // The muxer gets its track and starts only once, on the codec's first format report.
            // Samples produced before that are released without being written.
            if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (muxer != null && !currentMuxerStarted) {
                    currentTrackIndex = muxer.addTrack(encoder.outputFormat)
                    muxer.start()
                    currentMuxerStarted = true
                }
            } else if (outputIndex >= 0) {
                val outputBuffer = encoder.getOutputBuffer(outputIndex) ?: continue

                // Skip codec config buffers; the muxer gets them through the output format
                if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                    encoder.releaseOutputBuffer(outputIndex, false)
                    continue
                }

                // Empty buffers and data arriving before the muxer starts are dropped, but the
                // buffer is still returned to the codec below.
                if (bufferInfo.size > 0 && currentMuxerStarted && muxer != null) {
                    // Restricts the buffer to this sample's bytes so the muxer reads exactly
                    // bufferInfo.size from bufferInfo.offset.
                    outputBuffer.position(bufferInfo.offset)
                    outputBuffer.limit(bufferInfo.offset + bufferInfo.size)
                    muxer.writeSampleData(currentTrackIndex, outputBuffer, bufferInfo)
                }

                // Every dequeued output index must be handed back, or the codec runs out of output
                // buffers and stalls.
                encoder.releaseOutputBuffer(outputIndex, false)

                if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
            } else {
                // Any other negative result, such as try-again-later, ends this pass.
                break
            }
        }
        return Pair(currentTrackIndex, currentMuxerStarted)
    }

    /**
     * Computes root-mean-square over the gain-applied samples, scales it by 32768 and clamps it to
     * 0..1. Example: a constant 16384 with gain 1 gives 0.5; with gain 4 it gives 2, clamped to 1.
     * The caller skips zero-length reads, so size is never 0 here.
     */
    private fun computeRms(buffer: ShortArray, size: Int, gain: Float) {
        var sum = 0.0
        for (i in 0 until size) {
            val sample = buffer[i] * gain
            sum += (sample * sample).toDouble()
        }
        val rms = sqrt(sum / size).toFloat() / 32768f
        _rmsLevel.value = rms.coerceIn(0f, 1f)
    }

    internal fun writeMetadata(recording: Recording) {
        // The sidecar takes the recording's file name with .m4a replaced by .json, in the same
        // directory.
        val metaFile = File(storageDir, recording.filename.replace(".m4a", ".json"))
        // A write failure is only logged. The stop methods still return the recording.
        try {
            FileWriter(metaFile).use { writer ->
                gson.toJson(recording, writer)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to write metadata", e)
        }
    }
}

package com.peldanor.sponic.audio

/**
 * This log tag is private to this file.
 */
private const val TAG = "AudioRecorder"

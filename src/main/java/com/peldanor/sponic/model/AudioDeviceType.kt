/*
 * Connection kinds an AudioDevice can report for an input.
 */
package com.peldanor.sponic.model

enum class AudioDeviceType {
    BUILTIN, USB, WIRED, BLUETOOTH
}

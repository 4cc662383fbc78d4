/*
 * Names four sync states: pending, uploading, synced and failed.
 */
package com.peldanor.sponic.model

enum class SyncStatus {
    PENDING, UPLOADING, SYNCED, FAILED
}

package com.peldanor.sponic.ui.screens

/**
 * Private to this file, so other files cannot reference these states.
 */
private enum class Status { Idle, RequestingToken, Connecting, Connected }

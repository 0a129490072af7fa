// Stand-in for Reprint's AuthenticationFailureReason (com.github.ajalt.reprint.core).
package com.github.ajalt.reprint.core

/**
 * Only four values here; Reprint also has others, such as TIMEOUT and UNKNOWN.
 */
enum class AuthenticationFailureReason {
    NO_HARDWARE,
    NO_FINGERPRINTS_REGISTERED,
    AUTHENTICATION_FAILED,
    LOCKED_OUT
}

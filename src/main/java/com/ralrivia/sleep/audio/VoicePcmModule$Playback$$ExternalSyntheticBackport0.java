/*
 * Declares an empty final class in the audio package, with no fields or methods.
 */
package com.ralrivia.sleep.audio;

public final class VoicePcmModule$Playback$$ExternalSyntheticBackport0 {
}

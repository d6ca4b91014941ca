package com.evretec.smoke.detector.sounds;

/**
 * Holder for a task tied to a dialog of the screen. The screen only keeps and clears a reference,
 * so it holds nothing.
 */
final class DialogTaskHolder {
}

/*
 * Turns milliseconds into whole seconds, so 2500 gives "2 s", or "Off" when not positive.
 */
package com.lansanex.prochrono.app.formatters;

/**
 * Format a voice delay value.
 *
 *
 */
public class VoiceDelayFormatter {
    public String format(int delayMillis) {
        if (delayMillis > 0) {
            return String.format("%d s", delayMillis / 1000);
        } else {
            return "Off";
        }

    }
}

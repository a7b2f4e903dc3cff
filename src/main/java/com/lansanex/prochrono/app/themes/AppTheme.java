/*
 * Enum of the selectable app themes: each uses its constant name as display text and maps to a
 * style resource, with Auto mapping to the base AppTheme style.
 */
package com.lansanex.prochrono.app.themes;

import com.lansanex.prochrono.app.R;

public enum AppTheme {
    Day,
    Night,
    Auto;

    public String getDisplayName() {
        return name();
    }

    public int getThemeResource() {
        if (this == Day) {
            return R.style.AppThemeDay;
        } else if (this == Night) {
            return R.style.AppThemeNight;
        } else if (this == Auto) {
            return R.style.AppTheme;
        }
        return R.style.AppThemeDay; // Default
    }
}

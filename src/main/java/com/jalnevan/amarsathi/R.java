package com.jalnevan.amarsathi;

/**
 * Compile-time resource IDs.
 */
public final class R {
    private R() {
    }

    public static final class drawable {
        public static int app_icon = 2131034116;
        private drawable() {
        }
    }

    public static final class string {
        public static int admob_app_id = 2131296256;
        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131361792;
        private style() {
        }
    }
}

package com.welviren.androidupdater;

public final class R {
    private R() {}

    public static final class color {
        public static int background_unbranded = 2131034146;
        public static int black = 2131034147;
        public static int purple_200 = 2131034874;
        public static int purple_500 = 2131034875;
        public static int purple_700 = 2131034876;
        public static int spinner_color = 2131034883;
        public static int teal_200 = 2131034890;
        public static int teal_700 = 2131034891;
        public static int white = 2131034896;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165330;
        public static int ic_launcher_foreground = 2131165331;
        public static int installation_done = 2131165341;

        private drawable() {}
    }

    public static final class id {
        public static int guideline_for_button = 2131230931;
        public static int guideline_for_logo = 2131230932;
        public static int guideline_for_text = 2131230933;
        public static int installation_text = 2131230953;
        public static int installing_manager = 2131230954;
        public static int installing_player = 2131230955;
        public static int managerFrameLayout = 2131230976;
        public static int managerText = 2131230977;
        public static int manager_is_installed = 2131230978;
        public static int myTextView = 2131231039;
        public static int playerText = 2131231090;
        public static int player_is_installed = 2131231091;
        public static int skip_button = 2131231140;

        private id() {}
    }

    public static final class layout {
        public static int installation_screen = 2131427375;
        public static int main_screen = 2131427381;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
        public static int wl_updater = 2131558402;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {}
    }

    public static final class style {
        public static int Theme_AndroidUpdater = 2131755534;

        private style() {}
    }
}

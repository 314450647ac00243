package com.beldatra.tattoobooking;

public final class R {
    private R() { }
    public static final class id {
        public static int web = 2131034179;
        private id() { }
    }
    public static final class layout {
        public static int activity_main = 2131165184;
        private layout() { }
    }
    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_foreground = 2131230721;
        public static int ic_launcher_round = 2131230722;
        private mipmap() { }
    }
    public static final class string {
        public static int app_name = 2131296256;
        private string() { }
    }
    public static final class style {
        public static int AppTheme = 2131361792;
        public static int StudioMenuItem = 2131361793;
        private style() { }
    }
    public static final class color {
        public static int icon_bg = 2130837504;
        private color() { }
    }
}

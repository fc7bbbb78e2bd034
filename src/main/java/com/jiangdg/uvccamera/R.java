package com.jiangdg.uvccamera;

public final class R {
    public static final class dimen {
        public static int button_size = 2131099729;
        public static int horizontal_margin = 2131099759;
        public static int list_font_size = 2131099763;
        public static int list_height_min = 2131099764;
        public static int vertical_margin = 2131099809;

        private dimen() {
        }
    }

    public static final class id {
        public static int LinearLayout1 = 2131230723;
        public static int name_text = 2131230882;
        public static int spinner1 = 2131230937;
        public static int textView1 = 2131230971;

        private id() {
        }
    }

    public static final class layout {
        public static int dialog_camera = 2131427362;
        public static int listitem_device = 2131427368;

        private layout() {
        }
    }

    public static final class string {
        public static int camera = 2131558436;
        public static int no_device = 2131558445;
        public static int refresh = 2131558471;
        public static int select = 2131558476;

        private string() {
        }
    }

    private R() {
    }
}

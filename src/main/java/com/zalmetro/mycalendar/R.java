package com.zalmetro.mycalendar;

public final class R {
    private R() {}

    public static final class color {
        public static int launcher_background = 0x7f060041;

        private color() {}
    }

    public static final class drawable {
        public static int google_mark = 0x7f080076;
        public static int ic_add = 0x7f080079;
        public static int ic_analysis = 0x7f08007a;
        public static int ic_bell = 0x7f08007b;
        public static int ic_calendar = 0x7f08007c;
        public static int ic_care = 0x7f080083;
        public static int ic_cat = 0x7f080084;
        public static int ic_flow = 0x7f080085;
        public static int ic_flower = 0x7f080086;
        public static int ic_heart = 0x7f080087;
        public static int ic_medicine = 0x7f080088;
        public static int ic_note = 0x7f080089;
        public static int ic_settings = 0x7f08008a;
        public static int ic_sun = 0x7f08008b;
        public static int ic_temperature = 0x7f08008c;
        public static int ic_water = 0x7f08008d;
        public static int ic_weight = 0x7f08008e;
        public static int icon_atlas = 0x7f08008f;
        public static int icons_field_notes = 0x7f080090;
        public static int icons_moonlight = 0x7f080091;
        public static int launcher = 0x7f080092;
        public static int launcher_mark_gpt = 0x7f080093;
        public static int pets_atlas = 0x7f0800a1;

        private drawable() {}
    }

    public static final class id {
        public static int widget_count = 0x7f0900be;
        public static int widget_date = 0x7f0900bf;
        public static int widget_title = 0x7f0900c0;

        private id() {}
    }

    public static final class layout {
        public static int widget = 0x7f0c002a;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_fit = 0x7f0d0001;

        private mipmap() {}
    }

    public static final class raw {
        public static int isrg_root_x1 = 0x7f0e0000;

        private raw() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f100005;
        public static int AppThemeDark = 0x7f100007;
        public static int AppTheme_Base = 0x7f100006;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;
        public static int widget = 0x7f120002;

        private xml() {}
    }
}

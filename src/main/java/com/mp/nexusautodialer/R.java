package com.mp.nexusautodialer;

public final class R {
    private R() {}
    public static final class drawable {
        public static int ic_launcher_background = 0x7f040010;
        public static int ic_launcher_foreground = 0x7f040011;
        public static int ic_launcher_monochrome = 0x7f040012;
        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
        private mipmap() {}
    }
    public static final class string {
        public static int app_name = 0x7f090001;
        private string() {}
    }
    public static final class xml {
        public static int data_extraction_rules = 0x7f0c0000;
        private xml() {}
    }
}

package com.torrodor.pandorares;

public final class R {

    public static final class drawable {
        private drawable() {}

        public static final int demo01 = 2131100077;
        public static final int demo02 = 2131100078;
        public static final int demo03 = 2131100079;
        public static final int demo04 = 2131100080;
        public static final int demo05 = 2131100081;
        public static final int demo06 = 2131100082;
        public static final int demo07 = 2131100083;
        public static final int demo200 = 2131100084;
        public static final int demo201 = 2131100085;
        public static final int demo202 = 2131100086;
        public static final int demo203 = 2131100087;
        public static final int demo204 = 2131100088;
        public static final int demo205 = 2131100089;
        public static final int demo206 = 2131100090;
        public static final int demo207 = 2131100091;
        public static final int demo208 = 2131100092;
        public static final int mgz_d00_f = 2131101307;
        public static final int mgz_d00_s = 2131101308;
    }
}

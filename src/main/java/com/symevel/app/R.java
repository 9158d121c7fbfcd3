package com.symevel.app;

/** Resource IDs. */
public final class R {
    public static final class drawable { public static final int kestrel = 0x7f010000; }
    public static final class mipmap { public static final int ic_launcher = 0x7f030000; }
    public static final class string { public static final int app_name = 0x7f040000; }
    public static final class font {
        public static final int ibm_plex_mono = 0x7f020004;
        public static final int cinzel = 0x7f020001;
        public static final int playfair_display = 0x7f020006;
        public static final int gerhaus = 0x7f020003;
        public static final int dynalight = 0x7f020002;
        public static final int libre_baskerville = 0x7f020005;
        public static final int abril_fatface = 0x7f020000;
        public static final int poppins = 0x7f020007;
        public static final int space_grotesk = 0x7f020009;
        public static final int quicksand = 0x7f020008;
    }
}

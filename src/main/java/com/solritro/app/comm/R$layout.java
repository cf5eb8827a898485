package com.solritro.app.comm;

/**
 * Layout ids use type byte 0x03, with entries 0x00 to 0x1d, 30 layouts in all. Names repeat across
 * types: layout edit=0x7f030008 and drawable edit=0x7f020012 differ only in type byte and index.
 * Passing one where the other is expected resolves a resource of the wrong type.
 */
public final class R$layout {
        public R$layout() {}
        public static final int browser=0x7f030000;
        public static final int browser_entry=0x7f030001;
        public static final int configs=0x7f030002;
        public static final int configs_confirm=0x7f030003;
        public static final int configs_entry=0x7f030004;
        public static final int configs_menu=0x7f030005;
        public static final int connect=0x7f030006;
        public static final int crash_dialog=0x7f030007;
        public static final int edit=0x7f030008;
        public static final int empty=0x7f030009;
        public static final int home=0x7f03000a;
        public static final int home_about=0x7f03000b;
        public static final int home_duplicate=0x7f03000c;
        public static final int home_eula=0x7f03000d;
        public static final int home_free=0x7f03000e;
        public static final int home_lite=0x7f03000f;
        public static final int home_problems=0x7f030010;
        public static final int home_setup=0x7f030011;
        public static final int home_tablet=0x7f030012;
        public static final int home_wrong_version=0x7f030013;
        public static final int log=0x7f030014;
        public static final int prefs=0x7f030015;
        public static final int search=0x7f030016;
        public static final int search_entry=0x7f030017;
        public static final int setup=0x7f030018;
        public static final int status=0x7f030019;
        public static final int test=0x7f03001a;
        public static final int test_dialog=0x7f03001b;
        public static final int test_entry=0x7f03001c;
        public static final int toast=0x7f03001d;
    }

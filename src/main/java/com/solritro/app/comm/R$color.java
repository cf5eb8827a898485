package com.solritro.app.comm;

/**
 * Colour ids carry package byte 0x7f, type byte 0x05 and an entry index: backBlack=0x7f050007 is
 * entry 7 of twelve.
 */
public final class R$color {
        public R$color() {}
        public static final int backBlack=0x7f050007;
        public static final int backBlue=0x7f050008;
        public static final int backGray=0x7f05000a;
        public static final int backGrayEntry=0x7f05000b;
        public static final int backGreen=0x7f050006;
        public static final int backWhite=0x7f050009;
        public static final int textBlack=0x7f050002;
        public static final int textDarkGreen=0x7f050001;
        public static final int textGray=0x7f050005;
        public static final int textLightGreen=0x7f050000;
        public static final int textOrange=0x7f050004;
        public static final int textWhite=0x7f050003;
    }

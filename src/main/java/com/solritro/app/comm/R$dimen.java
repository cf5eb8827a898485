package com.solritro.app.comm;

/**
 * Dimension ids use type byte 0x06. The eleven entries run 0x0000 to 0x000a with no gaps and are
 * listed by name, not by index.
 */
public final class R$dimen {
        public R$dimen() {}
        public static final int buttonText=0x7f060003;
        public static final int buttonTextSmall=0x7f060004;
        public static final int paddingEditButton=0x7f06000a;
        public static final int paddingEditText=0x7f060009;
        public static final int paddingHorizontal=0x7f060007;
        public static final int paddingInterButton=0x7f060008;
        public static final int paddingVertical=0x7f060005;
        public static final int paddingVertical2=0x7f060006;
        public static final int preference=0x7f060002;
        public static final int text=0x7f060000;
        public static final int title=0x7f060001;
    }

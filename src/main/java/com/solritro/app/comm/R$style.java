package com.solritro.app.comm;

/**
 * Style ids use type byte 0x07. SolriTroTheme=0x7f070008 is entry 8 of ten, which run 0x00 to 0x09.
 */
public final class R$style {
        public R$style() {}
        public static final int SolriTro=0x7f070007;
        public static final int SolriTroButton=0x7f070000;
        public static final int SolriTroCheckbox=0x7f070001;
        public static final int SolriTroDialog=0x7f070009;
        public static final int SolriTroEdit=0x7f070004;
        public static final int SolriTroListView=0x7f070005;
        public static final int SolriTroProgress=0x7f070003;
        public static final int SolriTroRadio=0x7f070002;
        public static final int SolriTroTextView=0x7f070006;
        public static final int SolriTroTheme=0x7f070008;
    }

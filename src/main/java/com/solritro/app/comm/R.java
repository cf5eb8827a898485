package com.solritro.app.comm;

public final class R {
/**
 * Declares no attribute ids, so the class holds nothing but its constructor.
 */
public static final class attr {
        public attr() {}
    }
/**
 * Colour ids carry package byte 0x7f, type byte 0x05 and an entry index: backBlack=0x7f050007 is
 * entry 7 of twelve.
 */
public static final class color {
        public color() {}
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
/**
 * Dimension ids use type byte 0x06. The eleven entries run 0x0000 to 0x000a with no gaps and are
 * listed by name, not by index.
 */
public static final class dimen {
        public dimen() {}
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
/**
 * Each id is laid out as 0xPPTTEEEE: package byte 0x7f, type byte 0x02 for drawables, then a
 * 16-bit entry index. For example, icon=0x7f02001d splits into 0x7f, 0x02 and entry 29. Every
 * value must equal the matching entry in the packaged resource table. An id missing from that
 * table makes a lookup throw Resources.NotFoundException, and one that matches another entry
 * quietly returns a different drawable.
 */
public static final class drawable {
        public drawable() {}
        /**
         * These are static final int compile-time constants, so each value is copied into every
         * class that reads it when that class is compiled. Editing a value here does not reach
         * those callers until they are rebuilt as well.
         */
        public static final int back=0x7f020000;
        public static final int browser_directory=0x7f020001;
        public static final int browser_file=0x7f020002;
        public static final int button=0x7f020003;
        public static final int button_disabled=0x7f020004;
        public static final int button_normal=0x7f020005;
        public static final int button_pressed=0x7f020006;
        public static final int button_text=0x7f020007;
        public static final int checkbox=0x7f020008;
        public static final int checkbox_checked=0x7f020009;
        public static final int checkbox_normal=0x7f02000a;
        public static final int configs_tunnel=0x7f02000b;
        public static final int delete=0x7f02000c;
        public static final int delete_normal=0x7f02000d;
        public static final int delete_pressed=0x7f02000e;
        public static final int dialog=0x7f02000f;
        public static final int dialog2=0x7f020010;
        public static final int divider=0x7f020011;
        public static final int edit=0x7f020012;
        public static final int edit_border=0x7f020013;
        public static final int edit_border_focused=0x7f020014;
        public static final int edit_border_inset=0x7f020015;
        public static final int edit_border_pressed=0x7f020016;
        public static final int edit_clear=0x7f020017;
        public static final int edit_focused=0x7f020018;
        public static final int edit_normal=0x7f020019;
        public static final int edit_pressed=0x7f02001a;
        public static final int edit_shadow_inset=0x7f02001b;
        public static final int entry=0x7f02001c;
        /**
         * icon (0x1d) falls between entry and icon_accept, so drawable indexes follow name order.
         * Adding a drawable that sorts before another would move that one's index, so these
         * numbers should not be hard-coded elsewhere.
         */
        public static final int icon=0x7f02001d;
        /**
         * Each icon_X, icon_X_normal, icon_X_pressed triple takes three consecutive indexes, here
         * 0x1e to 0x20. Code that picks a variant should use the named field rather than the base
         * value plus an offset.
         */
        public static final int icon_accept=0x7f02001e;
        public static final int icon_accept_normal=0x7f02001f;
        public static final int icon_accept_pressed=0x7f020020;
        public static final int icon_add=0x7f020021;
        public static final int icon_add_normal=0x7f020022;
        public static final int icon_add_pressed=0x7f020023;
        public static final int icon_cancel=0x7f020024;
        public static final int icon_cancel_normal=0x7f020025;
        public static final int icon_cancel_pressed=0x7f020026;
        public static final int icon_clear=0x7f020027;
        public static final int icon_clear_normal=0x7f020028;
        public static final int icon_clear_pressed=0x7f020029;
        public static final int icon_decline=0x7f02002a;
        public static final int icon_decline_normal=0x7f02002b;
        public static final int icon_decline_pressed=0x7f02002c;
        public static final int icon_disconnect=0x7f02002d;
        public static final int icon_disconnect_normal=0x7f02002e;
        public static final int icon_disconnect_pressed=0x7f02002f;
        public static final int icon_exit=0x7f020030;
        public static final int icon_exit_normal=0x7f020031;
        public static final int icon_exit_pressed=0x7f020032;
        public static final int icon_home=0x7f020033;
        public static final int icon_home_normal=0x7f020034;
        public static final int icon_home_pressed=0x7f020035;
        public static final int icon_load=0x7f020036;
        public static final int icon_load_normal=0x7f020037;
        public static final int icon_load_pressed=0x7f020038;
        public static final int icon_parent=0x7f020039;
        public static final int icon_parent_normal=0x7f02003a;
        public static final int icon_parent_pressed=0x7f02003b;
        public static final int icon_reconnect=0x7f02003c;
        public static final int icon_reconnect_normal=0x7f02003d;
        public static final int icon_reconnect_pressed=0x7f02003e;
        public static final int icon_restart=0x7f02003f;
        public static final int icon_restart_normal=0x7f020040;
        public static final int icon_restart_pressed=0x7f020041;
        public static final int icon_search=0x7f020042;
        public static final int icon_search_normal=0x7f020043;
        public static final int icon_search_pressed=0x7f020044;
        public static final int icon_send=0x7f020045;
        public static final int icon_send_normal=0x7f020046;
        public static final int icon_send_pressed=0x7f020047;
        public static final int icon_service=0x7f020048;
        public static final int icon_service_connected=0x7f020049;
        public static final int icon_service_error=0x7f02004a;
        public static final int icon_start=0x7f02004b;
        public static final int icon_start_normal=0x7f02004c;
        public static final int icon_start_pressed=0x7f02004d;
        public static final int icon_test=0x7f02004e;
        public static final int icon_test_normal=0x7f02004f;
        public static final int icon_test_pressed=0x7f020050;
        public static final int icon_unload=0x7f020051;
        public static final int icon_unload_normal=0x7f020052;
        public static final int icon_unload_pressed=0x7f020053;
        /**
         * l2tp_add_1 to l2tp_add_9 take 0x54 to 0x5c, and l2tp_connect_1 to 4 follow at 0x5d to
         * 0x60. A loop that adds a counter to l2tp_add_1 works only up to 8. l2tp_add_1 + 9 is
         * 0x5d, which is l2tp_connect_1, not a tenth frame.
         */
        public static final int l2tp_add_1=0x7f020054;
        public static final int l2tp_add_2=0x7f020055;
        public static final int l2tp_add_3=0x7f020056;
        public static final int l2tp_add_4=0x7f020057;
        public static final int l2tp_add_5=0x7f020058;
        public static final int l2tp_add_6=0x7f020059;
        public static final int l2tp_add_7=0x7f02005a;
        public static final int l2tp_add_8=0x7f02005b;
        public static final int l2tp_add_9=0x7f02005c;
        public static final int l2tp_connect_1=0x7f02005d;
        public static final int l2tp_connect_2=0x7f02005e;
        public static final int l2tp_connect_3=0x7f02005f;
        public static final int l2tp_connect_4=0x7f020060;
        public static final int main_background=0x7f020061;
        public static final int menu=0x7f020062;
        public static final int menu_about=0x7f020063;
        public static final int menu_about_normal=0x7f020064;
        public static final int menu_about_pressed=0x7f020065;
        public static final int menu_connect=0x7f020066;
        public static final int menu_connect_normal=0x7f020067;
        public static final int menu_connect_pressed=0x7f020068;
        public static final int menu_log=0x7f020069;
        public static final int menu_log_normal=0x7f02006a;
        public static final int menu_log_pressed=0x7f02006b;
        public static final int menu_normal=0x7f02006c;
        public static final int menu_pressed=0x7f02006d;
        public static final int menu_settings=0x7f02006e;
        public static final int menu_settings_normal=0x7f02006f;
        public static final int menu_settings_pressed=0x7f020070;
        public static final int menu_setup=0x7f020071;
        public static final int menu_setup_normal=0x7f020072;
        public static final int menu_setup_pressed=0x7f020073;
        public static final int menu_status=0x7f020074;
        public static final int menu_status_normal=0x7f020075;
        public static final int menu_status_pressed=0x7f020076;
        public static final int menu_tunnels=0x7f020077;
        public static final int menu_tunnels_normal=0x7f020078;
        public static final int menu_tunnels_pressed=0x7f020079;
        public static final int progress=0x7f02007a;
        public static final int radio=0x7f02007b;
        public static final int radio_checked=0x7f02007c;
        public static final int radio_normal=0x7f02007d;
        public static final int scrollbar=0x7f02007e;
        public static final int shadow_top=0x7f02007f;
        /**
         * test_failed, test_passed, test_pending and test_unknown are 0x80 to 0x83, in the same
         * order their names sort.
         */
        public static final int test_failed=0x7f020080;
        public static final int test_passed=0x7f020081;
        public static final int test_pending=0x7f020082;
        public static final int test_unknown=0x7f020083;
        public static final int title=0x7f020084;
        public static final int zoom_in=0x7f020085;
        public static final int zoom_in_disabled=0x7f020086;
        public static final int zoom_in_normal=0x7f020087;
        public static final int zoom_in_pressed=0x7f020088;
        public static final int zoom_out=0x7f020089;
        public static final int zoom_out_disabled=0x7f02008a;
        public static final int zoom_out_normal=0x7f02008b;
        /**
         * zoom_out_pressed=0x7f02008c is the last entry at index 140, so this type holds 141
         * drawables, 0 to 140.
         */
        public static final int zoom_out_pressed=0x7f02008c;
    }
/**
 * View ids carry type byte 0x08, so aboutButton=0x7f080033 is entry 51. Every class here shares
 * package byte 0x7f, so only the type byte keeps same-named ids apart.
 * R$id.aboutDismiss=0x7f080035 and R$string.aboutDismiss=0x7f040001 are different resources
 * despite the shared name.
 */
public static final class id {
        /**
         * Every field is static final, so each is a constant expression usable as a switch case
         * label. Its value is copied into the calling class at compile time, so changing a value
         * here requires those callers to be rebuilt.
         */
        public id() {}
        /**
         * Fields are sorted by name, not by value. The lowest values are browserHome=0x00,
         * browserParent=0x01 and browserSearch=0x02. findViewById returns null when the current
         * view hierarchy holds no view with the given id.
         */
        public static final int aboutButton=0x7f080033;
        public static final int aboutDismiss=0x7f080035;
        public static final int aboutMessage=0x7f080034;
        public static final int browserCurrent=0x7f080004;
        public static final int browserEmpty=0x7f080006;
        public static final int browserEntryDir=0x7f080007;
        public static final int browserEntryFile=0x7f080008;
        public static final int browserEntryName=0x7f080009;
        public static final int browserHome=0x7f080000;
        public static final int browserHorizontal=0x7f080003;
        public static final int browserList=0x7f080005;
        public static final int browserParent=0x7f080001;
        public static final int browserSearch=0x7f080002;
        public static final int configsAdd=0x7f08000b;
        public static final int configsButton=0x7f08002e;
        public static final int configsConfirmNo=0x7f08000f;
        public static final int configsConfirmYes=0x7f08000e;
        public static final int configsEmpty=0x7f08000d;
        public static final int configsEntryDelete=0x7f080012;
        public static final int configsEntryInfo=0x7f080011;
        public static final int configsEntryName=0x7f080010;
        public static final int configsIntro=0x7f08000a;
        public static final int configsList=0x7f08000c;
        public static final int configsMenuCancel=0x7f080015;
        public static final int configsMenuDelete=0x7f080014;
        public static final int configsMenuEdit=0x7f080013;
        public static final int connectStart=0x7f080016;
        public static final int crashCancel=0x7f080018;
        public static final int crashSend=0x7f080017;
        public static final int editCaCert=0x7f080028;
        public static final int editCancel=0x7f080019;
        public static final int editDuplicateName=0x7f08001c;
        public static final int editInvalidAddress=0x7f080026;
        public static final int editLoad=0x7f080024;
        public static final int editLoaded=0x7f080023;
        public static final int editMissingConfig=0x7f080022;
        public static final int editMissingName=0x7f08001b;
        public static final int editName=0x7f08001d;
        public static final int editNameClear=0x7f08001e;
        public static final int editPersistent=0x7f080021;
        public static final int editPersistentHide1=0x7f08001f;
        public static final int editPersistentHide2=0x7f080020;
        public static final int editPkcs12=0x7f08002b;
        public static final int editRemote=0x7f080027;
        public static final int editSecretKey=0x7f08002d;
        public static final int editSummaryName=0x7f08001a;
        public static final int editTlsKey=0x7f08002c;
        public static final int editUnload=0x7f080025;
        public static final int editUserCert=0x7f080029;
        public static final int editUserKey=0x7f08002a;
        public static final int eulaAccept=0x7f080037;
        public static final int eulaDecline=0x7f080038;
        public static final int homeDuplicateDismiss=0x7f080036;
        public static final int homeFreeContent=0x7f080039;
        public static final int homeFreeDismiss=0x7f08003a;
        public static final int homeLiteDismiss=0x7f08003b;
        /**
         * homeProblems01 through homeProblems20 hold consecutive values 0x3d to 0x42, while their
         * name suffixes run 01, 02, 04, 08, 10, 20. Nothing here ties a suffix to a value, so look
         * each one up by its field.
         */
        public static final int homeProblems01=0x7f08003d;
        public static final int homeProblems02=0x7f08003e;
        public static final int homeProblems04=0x7f08003f;
        public static final int homeProblems08=0x7f080040;
        public static final int homeProblems10=0x7f080041;
        public static final int homeProblems20=0x7f080042;
        public static final int homeProblemsDismiss=0x7f080044;
        public static final int homeProblemsIntro=0x7f08003c;
        public static final int homeProblemsRefund=0x7f080043;
        public static final int homeSetupDismiss=0x7f080045;
        public static final int homeWrongVersionDismiss=0x7f080047;
        public static final int logButton=0x7f080031;
        public static final int logClear=0x7f08004b;
        public static final int logLocked=0x7f080048;
        public static final int logScroll=0x7f080049;
        public static final int logSend=0x7f08004c;
        public static final int logText=0x7f08004a;
        public static final int logZoomIn=0x7f08004d;
        public static final int logZoomOut=0x7f08004e;
        public static final int nativeButton=0x7f080046;
        public static final int prefsButton=0x7f080030;
        public static final int prefsIpv6=0x7f080051;
        public static final int prefsLogLevel=0x7f080059;
        public static final int prefsLogLevelClear=0x7f08005a;
        public static final int prefsLogLevelError=0x7f080058;
        public static final int prefsNative=0x7f080053;
        public static final int prefsOnBoot=0x7f080050;
        public static final int prefsStart=0x7f08004f;
        public static final int prefsStrip=0x7f080056;
        public static final int searchCancel=0x7f08005f;
        public static final int searchCurrent=0x7f080061;
        public static final int searchEmpty=0x7f080063;
        public static final int searchEntryDir=0x7f080065;
        public static final int searchEntryName=0x7f080064;
        public static final int searchHorizontal=0x7f080060;
        public static final int searchList=0x7f080062;
        public static final int searchMatches=0x7f08005e;
        public static final int searchPerSecond=0x7f08005d;
        public static final int searchStatus=0x7f08005b;
        public static final int searchTotal=0x7f08005c;
        public static final int setupButton=0x7f080032;
        public static final int setupStart=0x7f080066;
        public static final int setupTest=0x7f080067;
        public static final int statusButton=0x7f08002f;
        public static final int statusCancel=0x7f080073;
        public static final int statusCredEntry=0x7f080069;
        public static final int statusCredError=0x7f08006a;
        public static final int statusDisconnect=0x7f08007b;
        public static final int statusDns=0x7f080079;
        public static final int statusDown=0x7f080076;
        public static final int statusInfo=0x7f080074;
        public static final int statusKeyError=0x7f08006f;
        public static final int statusKeyPassword=0x7f080070;
        public static final int statusKeyPasswordClear=0x7f080071;
        public static final int statusLocal=0x7f080078;
        public static final int statusLogin=0x7f08006b;
        public static final int statusLoginClear=0x7f08006c;
        public static final int statusOk=0x7f080072;
        public static final int statusPassword=0x7f08006d;
        public static final int statusPasswordClear=0x7f08006e;
        public static final int statusReconnect=0x7f08007a;
        public static final int statusStatus=0x7f080068;
        public static final int statusTotal=0x7f080077;
        public static final int statusUp=0x7f080075;
        /**
         * tabletOnly1 to 4 are 0x52, 0x54, 0x55 and 0x57, interleaved with prefsNative=0x53 and
         * prefsStrip=0x56. Neither group forms a contiguous range that could be tested with a
         * bounds check.
         */
        public static final int tabletOnly1=0x7f080052;
        public static final int tabletOnly2=0x7f080054;
        public static final int tabletOnly3=0x7f080055;
        public static final int tabletOnly4=0x7f080057;
        public static final int testCancel=0x7f08007f;
        public static final int testExit=0x7f08007d;
        public static final int testFailed=0x7f080087;
        public static final int testList=0x7f080081;
        public static final int testMessageDismiss=0x7f080083;
        public static final int testMessageFail=0x7f080082;
        public static final int testPassed=0x7f080086;
        public static final int testPending=0x7f080085;
        public static final int testProgress=0x7f080089;
        public static final int testRestart=0x7f08007e;
        public static final int testSend=0x7f080080;
        public static final int testStatus=0x7f08007c;
        public static final int testTitle=0x7f080088;
        public static final int testUnknown=0x7f080084;
        /**
         * toastMessage=0x7f08008a has the highest index, 138, which gives 139 view ids from 0x00
         * to 0x8a.
         */
        public static final int toastMessage=0x7f08008a;
    }
/**
 * Layout ids use type byte 0x03, with entries 0x00 to 0x1d, 30 layouts in all. Names repeat across
 * types: layout edit=0x7f030008 and drawable edit=0x7f020012 differ only in type byte and index.
 * Passing one where the other is expected resolves a resource of the wrong type.
 */
public static final class layout {
        public layout() {}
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
/**
 * String ids carry type byte 0x04 and run from 0x7f040000 (aboutTitle) to 0x7f0400e4
 * (disconnectFirst), 229 entries. Here, unlike the drawables, index order does not follow name
 * order. aboutTitle=0x00 sorts after aboutDismiss=0x01, so a field's neighbour in this list does
 * not predict its value.
 */
public static final class string {
        /**
         * Each field is a compile-time constant copied into its callers, so a changed value
         * reaches them only after they are recompiled.
         */
        public string() {}
        /**
         * Each value must match its entry in the packaged resource table. A string id absent from
         * the table makes getString throw Resources.NotFoundException. An id that points at
         * another entry shows the wrong text with no error.
         */
        public static final int aboutDismiss=0x7f040001;
        public static final int aboutMessage=0x7f040002;
        public static final int aboutTitle=0x7f040000;
        public static final int browserEmpty=0x7f040030;
        public static final int browserHome=0x7f04002d;
        public static final int browserParent=0x7f04002e;
        public static final int browserSearch=0x7f04002f;
        public static final int browserTitle=0x7f04002c;
        public static final int configsAdd=0x7f0400bc;
        public static final int configsConfirmNo=0x7f0400c4;
        public static final int configsConfirmTitle=0x7f0400c2;
        public static final int configsConfirmYes=0x7f0400c3;
        public static final int configsEmpty=0x7f0400bd;
        /**
         * configsIntro1 and configsIntro2 are adjacent at 0xba and 0xbb. A value computed by
         * adding to configsIntro1 is still not checked by the compiler, so name each field.
         */
        public static final int configsIntro1=0x7f0400ba;
        public static final int configsIntro2=0x7f0400bb;
        public static final int configsMenuCancel=0x7f0400c1;
        public static final int configsMenuDelete=0x7f0400c0;
        public static final int configsMenuEdit=0x7f0400bf;
        public static final int configsMenuTitle=0x7f0400be;
        public static final int configsTitle=0x7f0400b9;
        public static final int connectIntro1=0x7f040074;
        public static final int connectStart=0x7f040079;
        /**
         * connectStep1 to 4 occupy 0x75 to 0x78, and connectStart follows at 0x79. Adding 4 to
         * connectStep1 therefore lands on connectStart, not a fifth step.
         */
        public static final int connectStep1=0x7f040075;
        public static final int connectStep2=0x7f040076;
        public static final int connectStep3=0x7f040077;
        public static final int connectStep4=0x7f040078;
        public static final int connectTitle=0x7f040073;
        public static final int crashCancel=0x7f04000a;
        public static final int crashMessage=0x7f040008;
        public static final int crashSend=0x7f040009;
        public static final int crashTitle=0x7f040007;
        public static final int disconnectFirst=0x7f0400e4;
        public static final int editCancel=0x7f0400a5;
        public static final int editDuplicateName=0x7f0400a9;
        public static final int editError=0x7f0400ac;
        public static final int editExternalFileReferences=0x7f0400af;
        public static final int editInline=0x7f0400a4;
        public static final int editIntro=0x7f04008c;
        public static final int editInvalidAddress=0x7f0400ab;
        public static final int editInvalidFileReference=0x7f0400b2;
        public static final int editLoad=0x7f0400a6;
        public static final int editLoadError=0x7f0400ad;
        public static final int editMissingConfig=0x7f0400aa;
        public static final int editMissingName=0x7f0400a8;
        public static final int editMultipleOvpnFiles=0x7f0400b0;
        public static final int editNameHint=0x7f0400b4;
        public static final int editNoOvpnFile=0x7f0400b1;
        public static final int editNoTun=0x7f0400b3;
        public static final int editNone=0x7f0400a2;
        public static final int editSaveError=0x7f0400ae;
        public static final int editSummaryCaCert=0x7f040097;
        public static final int editSummaryConfig=0x7f040093;
        public static final int editSummaryNamePhone=0x7f04008f;
        public static final int editSummaryNameTablet=0x7f04008e;
        public static final int editSummaryPersistent=0x7f040091;
        public static final int editSummaryPkcs12=0x7f04009d;
        public static final int editSummaryRemote=0x7f040095;
        public static final int editSummarySecretKey=0x7f0400a1;
        public static final int editSummaryTlsKey=0x7f04009f;
        public static final int editSummaryUserCert=0x7f040099;
        public static final int editSummaryUserKey=0x7f04009b;
        public static final int editTitle=0x7f04008b;
        public static final int editTitleCaCert=0x7f040096;
        public static final int editTitleConfig=0x7f040092;
        public static final int editTitleName=0x7f04008d;
        public static final int editTitlePersistent=0x7f040090;
        public static final int editTitlePkcs12=0x7f04009c;
        public static final int editTitleRemote=0x7f040094;
        public static final int editTitleSecretKey=0x7f0400a0;
        public static final int editTitleTlsKey=0x7f04009e;
        public static final int editTitleUserCert=0x7f040098;
        public static final int editTitleUserKey=0x7f04009a;
        public static final int editUnknown=0x7f0400a3;
        public static final int editUnload=0x7f0400a7;
        public static final int eulaAccept=0x7f040004;
        public static final int eulaDecline=0x7f040005;
        public static final int eulaMessage=0x7f040006;
        public static final int eulaTitle=0x7f040003;
        public static final int homeAbout=0x7f040012;
        public static final int homeConnect=0x7f04000d;
        public static final int homeDuplicateDismiss=0x7f040022;
        public static final int homeDuplicateMessage=0x7f040021;
        public static final int homeDuplicateTitle=0x7f040020;
        public static final int homeFreeContent=0x7f04001e;
        public static final int homeFreeDismiss=0x7f04001f;
        public static final int homeFreeTitle=0x7f04001d;
        public static final int homeLiteDismiss=0x7f040025;
        public static final int homeLiteMessage=0x7f040024;
        public static final int homeLiteTitle=0x7f040023;
        public static final int homeLog=0x7f04000f;
        /**
         * A homeProblems view id must be matched to its text through the named fields.
         * R$id.homeProblems01 is 0x7f08003d and R$string.homeProblems01 is 0x7f040015, which
         * differ in both type byte and index.
         */
        public static final int homeProblems01=0x7f040015;
        public static final int homeProblems02=0x7f040016;
        public static final int homeProblems04=0x7f040017;
        public static final int homeProblems08=0x7f040018;
        public static final int homeProblems10=0x7f040019;
        public static final int homeProblems20=0x7f04001a;
        public static final int homeProblemsDismiss=0x7f04001c;
        public static final int homeProblemsIntro=0x7f040014;
        public static final int homeProblemsRefund=0x7f04001b;
        public static final int homeProblemsTitle=0x7f040013;
        public static final int homeSettings=0x7f040010;
        public static final int homeSetup=0x7f040011;
        public static final int homeSetupDismiss=0x7f040028;
        public static final int homeSetupMessage=0x7f040027;
        public static final int homeSetupTitle=0x7f040026;
        public static final int homeStatus=0x7f04000e;
        public static final int homeTunnels=0x7f04000c;
        public static final int homeWrongVersionDismiss=0x7f04002b;
        public static final int homeWrongVersionMessage=0x7f04002a;
        public static final int homeWrongVersionTitle=0x7f040029;
        public static final int logClear=0x7f0400b7;
        public static final int logLocked=0x7f0400b6;
        public static final int logSend=0x7f0400b8;
        public static final int logTitle=0x7f0400b5;
        public static final int pageCompressionError=0x7f04000b;
        public static final int prefsIntro=0x7f04007b;
        public static final int prefsLogLevelAccepted=0x7f040089;
        public static final int prefsLogLevelError=0x7f040088;
        public static final int prefsSaveError=0x7f04008a;
        public static final int prefsSummaryIpv6=0x7f040081;
        public static final int prefsSummaryLogLevel=0x7f040087;
        public static final int prefsSummaryNative=0x7f040083;
        public static final int prefsSummaryOnBoot=0x7f04007f;
        public static final int prefsSummaryStart=0x7f04007d;
        public static final int prefsSummaryStrip=0x7f040085;
        public static final int prefsTitle=0x7f04007a;
        public static final int prefsTitleIpv6=0x7f040080;
        public static final int prefsTitleLogLevel=0x7f040086;
        public static final int prefsTitleNative=0x7f040082;
        public static final int prefsTitleOnBoot=0x7f04007e;
        public static final int prefsTitleStart=0x7f04007c;
        public static final int prefsTitleStrip=0x7f040084;
        public static final int searchAborted=0x7f040034;
        public static final int searchCancel=0x7f040039;
        public static final int searchComplete=0x7f040033;
        public static final int searchEmpty=0x7f04003a;
        public static final int searchMatch=0x7f040037;
        public static final int searchMatches=0x7f040038;
        public static final int searchPerSecond=0x7f040036;
        public static final int searchRunning=0x7f040032;
        public static final int searchTitle=0x7f040031;
        public static final int searchTotal=0x7f040035;
        public static final int setupIntro1=0x7f04003c;
        public static final int setupIntro2=0x7f04003d;
        public static final int setupIntro3=0x7f040048;
        public static final int setupIntro4=0x7f040049;
        public static final int setupStart=0x7f04004a;
        public static final int setupStep1=0x7f04003e;
        /**
         * By name, setupStep10=0x47 sorts between setupStep1 and setupStep2, but by value it comes
         * last, after setupStep9=0x46. Steps 1 to 10 are consecutive from 0x3e, and setupIntro3
         * and setupIntro4 resume at 0x48 and 0x49, after setupIntro1 and 2 at 0x3c and 0x3d.
         */
        public static final int setupStep10=0x7f040047;
        public static final int setupStep2=0x7f04003f;
        public static final int setupStep3=0x7f040040;
        public static final int setupStep4=0x7f040041;
        public static final int setupStep5=0x7f040042;
        public static final int setupStep6=0x7f040043;
        public static final int setupStep7=0x7f040044;
        public static final int setupStep8=0x7f040045;
        public static final int setupStep9=0x7f040046;
        public static final int setupTest=0x7f04004b;
        public static final int setupTitle=0x7f04003b;
        public static final int statusCancel=0x7f0400c7;
        public static final int statusConfigError=0x7f0400d1;
        public static final int statusConnected=0x7f0400d0;
        public static final int statusConnecting=0x7f0400cf;
        public static final int statusCredAuthError=0x7f0400d2;
        public static final int statusCredAuthMissing=0x7f0400d4;
        public static final int statusDisconnect=0x7f0400c8;
        public static final int statusDisconnected=0x7f0400cd;
        public static final int statusDisconnectedLite=0x7f0400ce;
        public static final int statusDns=0x7f0400dc;
        public static final int statusDnsNone=0x7f0400dd;
        public static final int statusDown=0x7f0400d8;
        public static final int statusError=0x7f0400d6;
        public static final int statusKeyAuthError=0x7f0400d3;
        public static final int statusKeyAuthMissing=0x7f0400d5;
        public static final int statusKeyPassword=0x7f0400cc;
        public static final int statusLocal=0x7f0400da;
        public static final int statusLocalNone=0x7f0400db;
        public static final int statusLogin=0x7f0400ca;
        public static final int statusNone=0x7f0400de;
        public static final int statusOk=0x7f0400c6;
        public static final int statusPassword=0x7f0400cb;
        public static final int statusReconnect=0x7f0400c9;
        public static final int statusTitle=0x7f0400c5;
        public static final int statusTotal=0x7f0400d9;
        public static final int statusUp=0x7f0400d7;
        public static final int testAborted=0x7f040051;
        public static final int testAborting=0x7f040050;
        public static final int testCancel=0x7f04006d;
        public static final int testComplete=0x7f04004f;
        public static final int testConnecting=0x7f04004e;
        public static final int testError=0x7f040052;
        public static final int testExit=0x7f04006b;
        public static final int testMessageAlways=0x7f040071;
        public static final int testMessageDismiss=0x7f040072;
        public static final int testMessageFail=0x7f040070;
        public static final int testMessageTitle=0x7f04006f;
        public static final int testRestart=0x7f04006c;
        public static final int testRunning=0x7f04004d;
        public static final int testSend=0x7f04006e;
        public static final int testTitle=0x7f04004c;
        /**
         * There is not one testTitle per number. 01, 04, 05 and 06 each have an Ics twin placed
         * right after them, so testTitle01 is 0x53, testTitle02 is 0x55 and testTitle20 ends at
         * 0x6a. Indexing by number from testTitle01 goes wrong from 02 onward: testTitle01 + 1 is
         * testTitle01Ics.
         */
        public static final int testTitle01=0x7f040053;
        public static final int testTitle01Ics=0x7f040054;
        public static final int testTitle02=0x7f040055;
        public static final int testTitle03=0x7f040056;
        public static final int testTitle04=0x7f040057;
        public static final int testTitle04Ics=0x7f040058;
        public static final int testTitle05=0x7f040059;
        public static final int testTitle05Ics=0x7f04005a;
        public static final int testTitle06=0x7f04005b;
        public static final int testTitle06Ics=0x7f04005c;
        public static final int testTitle07=0x7f04005d;
        public static final int testTitle08=0x7f04005e;
        public static final int testTitle09=0x7f04005f;
        public static final int testTitle10=0x7f040060;
        public static final int testTitle11=0x7f040061;
        public static final int testTitle12=0x7f040062;
        public static final int testTitle13=0x7f040063;
        public static final int testTitle14=0x7f040064;
        public static final int testTitle15=0x7f040065;
        public static final int testTitle16=0x7f040066;
        public static final int testTitle17=0x7f040067;
        public static final int testTitle18=0x7f040068;
        public static final int testTitle19=0x7f040069;
        public static final int testTitle20=0x7f04006a;
        /**
         * The ticker strings sit at 0xdf to 0xe3. The highest string index is disconnectFirst at
         * 0xe4, which appears earlier in this list only because of its name.
         */
        public static final int tickerTest=0x7f0400e0;
        public static final int tickerTextConnected=0x7f0400e3;
        public static final int tickerTextDisconnected=0x7f0400e1;
        public static final int tickerTextError=0x7f0400e2;
        public static final int tickerTitle=0x7f0400df;
    }
/**
 * Style ids use type byte 0x07. SolriTroTheme=0x7f070008 is entry 8 of ten, which run 0x00 to 0x09.
 */
public static final class style {
        public style() {}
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
}

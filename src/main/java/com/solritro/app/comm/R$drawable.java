package com.solritro.app.comm;

/**
 * Each id is laid out as 0xPPTTEEEE: package byte 0x7f, type byte 0x02 for drawables, then a
 * 16-bit entry index. For example, icon=0x7f02001d splits into 0x7f, 0x02 and entry 29. Every
 * value must equal the matching entry in the packaged resource table. An id missing from that
 * table makes a lookup throw Resources.NotFoundException, and one that matches another entry
 * quietly returns a different drawable.
 */
public final class R$drawable {
        public R$drawable() {}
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

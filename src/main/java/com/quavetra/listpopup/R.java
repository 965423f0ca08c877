package com.quavetra.listpopup;

public final class R {
    public static final class color {
        public static final int holo_blue_light = 0x7f0d002f;
        public static final int transparent = 0x7f0d0053;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f08000e;
        public static final int activity_vertical_margin = 0x7f080042;
        public static final int list_popup_row_height = 0x7f080052;
        public static final int list_popup_title_height = 0x7f080053;
        public static final int list_popup_width = 0x7f080054;
    }
    public static final class drawable {
        public static final int ic_clear_search_api_holo_light = 0x7f020056;
        public static final int ic_launcher = 0x7f02005c;
        public static final int list_longpressed_holo = 0x7f020075;
        public static final int list_popup_bg_holo = 0x7f020076;
        public static final int list_pressed_holo_light = 0x7f020077;
        public static final int list_selector_background_transition_holo_light = 0x7f020078;
        public static final int list_selector_holo_light = 0x7f020079;
        public static final int menu_panel_holo_light = 0x7f02007a;
        public static final int popup_bottom_bright = 0x7f02007c;
        public static final int popup_bottom_dark = 0x7f02007d;
        public static final int popup_full_bright = 0x7f02007e;
        public static final int popup_full_dark = 0x7f02007f;
        public static final int popup_top_bright = 0x7f020080;
        public static final int popup_top_dark = 0x7f020081;
        public static final int spinner_divider = 0x7f02008a;
    }
    public static final class id {
        public static final int list_icon = 0x7f0e00c0;
        public static final int list_title = 0x7f0e00c1;
        public static final int listview = 0x7f0e0073;
        public static final int panel_layout = 0x7f0e00c2;
        public static final int title_icon = 0x7f0e00c4;
        public static final int title_template = 0x7f0e002f;
        public static final int title_text = 0x7f0e00c5;
        public static final int topPanel = 0x7f0e002e;
        public static final int titleDividerTop = 0x7f0e00c3;
        public static final int titleDivider = 0x7f0e00c6;
    }
    public static final class layout {
        public static final int list_popup_item = 0x7f030028;
        public static final int list_popup_layout = 0x7f030029;
        public static final int search_edittext_layout = 0x7f030032;
        public static final int simple_spinner_item = 0x7f030037;
        public static final int simple_spinner_dropdown_item = 0x7f030036;
    }
}

package com.elnovex.inkapi;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static final int ebenap_penset_string_pensize = 0x7f0e0038;
        public static final int ebenap_penset_string_penshow = 0x7f0e0037;
    }

    public static final class layout {
        private layout() {
        }

        public static final int elnovex_penset = 0x7f0a006d;
        public static final int elnovex_penset_gridview_item = 0x7f0a006e;
    }

    public static final class id {
        private id() {
        }

        public static final int ebenap_penset_color_choose_item = 0x7f08008e;
        public static final int ebenap_penset_color_choose_panel = 0x7f08008f;
        public static final int ebenap_penset_font_show_image = 0x7f080090;
        public static final int ebenap_penset_penname_brush = 0x7f080091;
        public static final int ebenap_penset_penname_mark = 0x7f080092;
        public static final int ebenap_penset_penname_oilpen = 0x7f080093;
        public static final int ebenap_penset_penname_pen = 0x7f080094;
        public static final int ebenap_penset_penname_pencil = 0x7f080095;
        public static final int ebenap_penset_regulate_color_panel = 0x7f080096;
        public static final int ebenap_penset_seekbar_width = 0x7f080097;
        public static final int ebenap_penset_text_width = 0x7f080098;
        public static final int edit_text = 0x7f08009a;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int btn_center_normal=0x7f070086;
        public static final int btn_center_press=0x7f070087;
        public static final int btn_center_selector=0x7f070088;
        public static final int btn_left_normal=0x7f07008f;
        public static final int btn_left_press=0x7f070090;
        public static final int btn_left_selector=0x7f070091;
        public static final int btn_only_normal=0x7f070098;
        public static final int btn_only_press=0x7f070099;
        public static final int btn_only_selector=0x7f07009a;
        public static final int btn_right_normal=0x7f0700a1;
        public static final int btn_right_press=0x7f0700a2;
        public static final int btn_right_selector=0x7f0700a3;
        public static final int eben_candidate_button_left_normal=0x7f0700c3;
        public static final int eben_candidate_button_left_press=0x7f0700c4;
        public static final int eben_candidate_button_middle_normal=0x7f0700c5;
        public static final int eben_candidate_button_middle_press=0x7f0700c6;
        public static final int eben_candidate_button_right_normal=0x7f0700c7;
        public static final int eben_candidate_button_right_press=0x7f0700c8;
        public static final int eben_enter=0x7f0700c9;
        public static final int eben_paste=0x7f0700ca;
        public static final int eben_paste_normal=0x7f0700cb;
        public static final int eben_paste_press=0x7f0700cc;
        public static final int eben_text_box_bg=0x7f0700cd;
        public static final int ebenap_penset_bg=0x7f0700ce;
        public static final int ebenap_penset_brush=0x7f0700cf;
        public static final int ebenap_penset_brush_off=0x7f0700d0;
        public static final int ebenap_penset_btn_normal=0x7f0700d1;
        public static final int ebenap_penset_btn_press=0x7f0700d2;
        public static final int ebenap_penset_btn_src_a=0x7f0700d3;
        public static final int ebenap_penset_btn_src_b=0x7f0700d4;
        public static final int ebenap_penset_btn_style=0x7f0700d5;
        public static final int ebenap_penset_color_normal=0x7f0700d6;
        public static final int ebenap_penset_color_press=0x7f0700d7;
        public static final int ebenap_penset_custom_color_bg=0x7f0700d8;
        public static final int ebenap_penset_mark=0x7f0700d9;
        public static final int ebenap_penset_mark_off=0x7f0700da;
        public static final int ebenap_penset_no_custom_color=0x7f0700db;
        public static final int ebenap_penset_oilpen=0x7f0700dc;
        public static final int ebenap_penset_oilpen_off=0x7f0700dd;
        public static final int ebenap_penset_pen=0x7f0700de;
        public static final int ebenap_penset_pen_off=0x7f0700df;
        public static final int ebenap_penset_pencil=0x7f0700e0;
        public static final int ebenap_penset_pencil_off=0x7f0700e1;
        public static final int ebenap_penset_rectext_left_bg=0x7f0700e2;
        public static final int ebenap_penset_rectext_line_bg=0x7f0700e3;
        public static final int ebenap_penset_rectext_mid_bg=0x7f0700e4;
        public static final int ebenap_penset_rectext_right_bg=0x7f0700e5;
        public static final int ebenap_penset_rectext_short_bg=0x7f0700e6;
        public static final int ebenap_penset_seekbar_bg_panel=0x7f0700e7;
        public static final int ebenap_penset_seekbar_style=0x7f0700e8;
        public static final int ebenap_penset_show_bg=0x7f0700e9;
        public static final int ebenap_penset_thumb=0x7f0700ea;
        public static final int ebenap_penset_thume_normal=0x7f0700eb;
        public static final int ebenap_penset_thume_press=0x7f0700ec;
        public static final int ebenap_penset_verseekbar_thums=0x7f0700ed;
        public static final int ic_sysbar_pen=0x7f0700fc;
        public static final int select_text_end=0x7f07014b;
        public static final int select_text_start=0x7f07014c;
        public static final int selection_item_northeast_down=0x7f07014d;
        public static final int selection_item_northeast_up=0x7f07014e;
        public static final int selection_item_northwest_down=0x7f07014f;
        public static final int selection_item_northwest_up=0x7f070150;
        public static final int selection_item_southeast_down=0x7f070151;
        public static final int selection_item_southeast_up=0x7f070152;
        public static final int selection_item_southwest_down=0x7f070153;
        public static final int selection_item_southwest_up=0x7f070154;
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int copy_paste_font_size=0x7f060056;
        public static final int linespace=0x7f060095;
        public static final int select_width=0x7f0604e9;
    }

    public static final class color {
        private color() {
        }

        public static final int select_color=0x7f050145;
    }
}

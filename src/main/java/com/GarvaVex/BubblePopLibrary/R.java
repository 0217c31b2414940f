package com.GarvaVex.BubblePopLibrary;

public final class R {
    public static final class array {
        public static final int game_games=0x7f060000;
        public static final int game_letters=0x7f060001;
        public static final int game_shapes=0x7f060002;
    }
    public static final class bool {
        public static final int application_amazon=0x7f070001;
        public static final int application_free_item=0x7f070000;
    }
    public static final class drawable {
        public static final int background=0x7f020000;
        public static final int background2=0x7f020001;
        public static final int background3=0x7f020002;
        public static final int background4=0x7f020003;
        public static final int background5=0x7f020004;
        public static final int bubble50=0x7f020005;
        public static final int game_bonus=0x7f020006;
        public static final int game_tips=0x7f020007;
        public static final int get_it_on_play_logo_large=0x7f020008;
        public static final int ic_fbook=0x7f020009;
        public static final int ic_home=0x7f02000a;
        public static final int ic_left=0x7f02000b;
        public static final int ic_lock=0x7f02000c;
        public static final int ic_menu=0x7f02000d;
        public static final int ic_menu_close_clear_cancel=0x7f02000e;
        public static final int ic_menu_help=0x7f02000f;
        public static final int ic_menu_info_details=0x7f020010;
        public static final int ic_menu_send=0x7f020011;
        public static final int ic_mute=0x7f020012;
        public static final int ic_next=0x7f020013;
        public static final int ic_pin=0x7f020014;
        public static final int ic_replay=0x7f020015;
        public static final int ic_right=0x7f020016;
        public static final int ic_send=0x7f020017;
        public static final int ic_sound=0x7f020018;
        public static final int ic_star=0x7f020019;
        public static final int ic_twitter=0x7f02001a;
        public static final int icon=0x7f02001b;
        public static final int progress_bar_color=0x7f02001c;
        public static final int upgrade=0x7f02001d;
        public static final int wand_orange=0x7f02001e;
        public static final int wand_orange50=0x7f02001f;
    }
    public static final class id {
        public static final int BonusButton01=0x7f080004;
        public static final int BonusImageView01=0x7f080002;
        public static final int Button01=0x7f080015;
        public static final int ImagePlane=0x7f080019;
        public static final int ImageView01=0x7f080013;
        public static final int RateButton01=0x7f080009;
        public static final int RateButton02=0x7f08000a;
        public static final int RateButton03=0x7f08000b;
        public static final int ScrollView01=0x7f08001b;
        public static final int ScrollViewBonus=0x7f080003;
        public static final int ScrollViewTips=0x7f080014;
        public static final int body_text=0x7f080016;
        public static final int bonus_body_text=0x7f080005;
        public static final int bonus_layout=0x7f080000;
        public static final int bonus_title_text=0x7f080001;
        public static final int frameLayout1=0x7f08000c;
        public static final int imageButton01=0x7f08001a;
        public static final int imageView1=0x7f08000d;
        public static final int progressBar1=0x7f08000f;
        public static final int rate_body_text=0x7f080008;
        public static final int rate_layout=0x7f080006;
        public static final int rate_title_text=0x7f080007;
        public static final int relativeLayout1=0x7f08000e;
        public static final int root=0x7f080017;
        public static final int textView1=0x7f080010;
        public static final int tips_layout=0x7f080011;
        public static final int title_text=0x7f080012;
        public static final int upgrade_text=0x7f08001c;
        public static final int upgrade_title_text=0x7f080018;
    }
    public static final class layout {
        public static final int bonus=0x7f030000;
        public static final int rate=0x7f030001;
        public static final int splash=0x7f030002;
        public static final int tips=0x7f030003;
        public static final int upgrade=0x7f030004;
    }
    public static final class raw {
        public static final int applause_8=0x7f040000;
        public static final int boing1=0x7f040001;
        public static final int boing2=0x7f040002;
        public static final int boing3=0x7f040003;
        public static final int bubble_pop1=0x7f040004;
        public static final int bubble_pop2=0x7f040005;
        public static final int bubble_pop3=0x7f040006;
        public static final int bubble_pop4=0x7f040007;
        public static final int music=0x7f040008;
        public static final int music2=0x7f040009;
        public static final int pinball=0x7f04000a;
        public static final int slide_whistle_down=0x7f04000b;
        public static final int tarzan=0x7f040403;
    }
    public static final class string {
        public static final int dialog_bonus=0x7f050001;
        public static final int dialog_bonus_title=0x7f050000;
        public static final int dialog_tips=0x7f050012;
        public static final int dialog_tips_title=0x7f050015;
        public static final int dialog_upgrade=0x7f050013;
        public static final int dialog_upgrade_title=0x7f050014;
        public static final int loading_message=0x7f050017;
        public static final int touch_message=0x7f050016;
        public static final int app_font=0x7f050005;
        public static final int app_name=0x7f050002;
        public static final int choose_game=0x7f050009;
        public static final int choose_level=0x7f05000a;
        public static final int copyright=0x7f050008;
        public static final int market_link=0x7f050004;
        public static final int market_upgrade_link=0x7f050003;
        public static final int menu_exit=0x7f050011;
        public static final int menu_share=0x7f05000f;
        public static final int menu_tips=0x7f05000e;
        public static final int menu_upgrade=0x7f050010;
        public static final int nook_ean=0x7f050007;
        public static final int pin=0x7f050006;
        public static final int score_high=0x7f05000d;
        public static final int score_new_high=0x7f05000c;
        public static final int score_time_bonus=0x7f05000b;
    }
}

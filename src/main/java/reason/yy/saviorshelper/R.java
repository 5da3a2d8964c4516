package reason.yy.saviorshelper;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int lost=0x7f050000;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
        public static final int menu_btn_height=0x7f060003;
        public static final int menu_btn_width=0x7f060002;
        public static final int textview_linespacingextra=0x7f060004;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int selecter_top_time_bg=0x7f020001;
        public static final int shape_top_lost_round_bg=0x7f020002;
        public static final int shape_top_round_bg=0x7f020003;
        public static final int shape_top_round_bg_selsect=0x7f020004;
    }
    public static final class id {
        public static final int btnRefresh=0x7f090006;
        public static final int btnSusp=0x7f090007;
        public static final int btnSwitch=0x7f090001;
        public static final int btn_sus_switcher=0x7f090002;
        public static final int click=0x7f090005;
        public static final int scroll=0x7f090004;
        public static final int tv_info=0x7f090003;
        public static final int tv_power=0x7f090008;
        public static final int tv_time=0x7f090009;
        public static final int txtFileContent=0x7f090000;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int activity_menu=0x7f030001;
        public static final int activity_strong=0x7f030002;
        public static final int item_top_lost=0x7f030003;
        public static final int item_top_time=0x7f030004;
    }
    public static final class raw {
        public static final int saviors=0x7f040000;
    }
    public static final class string {
        public static final int action_settings=0x7f070001;
        public static final int app_name=0x7f070000;
        public static final int btn_lost_sus_n=0x7f070004;
        public static final int btn_lost_sus_y=0x7f070003;
        public static final int hello_world=0x7f070002;
        public static final int shengming=0x7f070005;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
    }
}

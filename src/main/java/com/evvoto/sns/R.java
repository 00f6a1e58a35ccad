package com.evvoto.sns;

public final class R {
    public static final class attr {
        public static int container=2130772183;
        public static int header=2130772184;
        public static int list=2130772185;
        public static int list_group=2130772186;
        public static int text_item=2130772187;
    }
    public static final class color {
        public static int details_blue=2131165207;
        public static int dialog_bg=2131165208;
        public static int group_bg=2131165212;
        public static int semitransparent_black=2131165211;
        public static int share_status_default=2131165209;
        public static int share_status_twitter=2131165210;
    }
    public static final class drawable {
        public static int dialog_bg=2130837655;
        public static int facebook_icon=2130837664;
        public static int fb=2130837665;
        public static int list_divider=2130837707;
        public static int shadow=2130837719;
        public static int share_list_bg=2130837720;
        public static int share_list_bg_bl=2130837721;
        public static int share_list_title_bg=2130837722;
        public static int tw=2130837748;
        public static int twitter_icon=2130837750;
    }
    public static final class id {
        public static int btnShare=2131099735;
        public static int edittext=2131099733;
        public static int elist=2131099797;
        public static int ivIcon=2131099799;
        public static int tvGroup=2131099798;
        public static int tvItem=2131099800;
        public static int tvStatus=2131099734;
        public static int tvTitle=2131099732;
    }
    public static final class layout {
        public static int act_share=2130903061;
        public static int share_list=2130903084;
        public static int share_list_group=2130903085;
        public static int share_list_item=2130903086;
    }
    public static final class string {
        public static int error_no_internet_connection=2131492896;
        public static int internal=2131492895;
        public static int message_loading=2131492889;
        public static int message_please_authorize_app=2131492888;
        public static int not_supported=2131492883;
        public static int share=2131492884;
        public static int share_facebook=2131492887;
        public static int share_facebook_via_web=2131492891;
        public static int share_recommended=2131492893;
        public static int share_selection=2131492885;
        public static int share_text_length=2131492894;
        public static int share_twitter=2131492886;
        public static int share_twitter_via_web=2131492890;
        public static int share_you_may_also_try_with=2131492892;
    }
    public static final class style {
        public static int Button=2131427421;
        public static int Dialog=2131427422;
        public static int ShareListStyle=2131427433;
        public static int ShareListStyle_Blue=2131427434;
        public static int container_bl=2131427430;
        public static int container_wh=2131427423;
        public static int elist_bl=2131427432;
        public static int elist_group_bl=2131427428;
        public static int elist_group_wh=2131427426;
        public static int elist_text_item_bl=2131427429;
        public static int elist_text_item_wh=2131427427;
        public static int elist_wh=2131427425;
        public static int header_bl=2131427431;
        public static int header_wh=2131427424;
    }
}

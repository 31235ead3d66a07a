package com.jalvilix.androidsdkcore;

public final class R {
    public static final class attr {
        public static final int ANVbackground=0x7f01000a;
        public static final int ANVforeground=0x7f010009;
        public static final int ANVinnerShadowColor=0x7f010000;
        public static final int ANVinnerShadowDx=0x7f010002;
        public static final int ANVinnerShadowDy=0x7f010003;
        public static final int ANVinnerShadowRadius=0x7f010001;
        public static final int ANVouterShadowColor=0x7f010004;
        public static final int ANVouterShadowDx=0x7f010006;
        public static final int ANVouterShadowDy=0x7f010007;
        public static final int ANVouterShadowRadius=0x7f010005;
        public static final int ANVtypeface=0x7f010008;
        public static final int ANVstrokeColor=0x7f01000d;
        public static final int ANVstrokeJoinStyle=0x7f01000e;
        public static final int ANVstrokeMiter=0x7f01000c;
        public static final int ANVstrokeWidth=0x7f01000b;
    }
    public static final class bool {
        public static final int isTablet=0x7f080000;
    }
    public static final class drawable {
        public static final int ad_marker=0x7f020000;
        public static final int arrow_next_gray=0x7f020001;
        public static final int cc_disabled=0x7f020004;
        public static final int cc_selected=0x7f020005;
        public static final int ccback=0x7f020006;
        public static final int close=0x7f020007;
        public static final int done=0x7f020008;
        public static final int error2=0x7f02000a;
        public static final int ic_launcher=0x7f02000d;
        public static final int mvpd_list_search_btn=0x7f02000e;
        public static final int search=0x7f020011;
        public static final int search_selected=0x7f020012;
        public static final int seekbar_thumb=0x7f020013;
        public static final int captions=0x7f020002;
        public static final int captions_selected=0x7f020003;
        public static final int error=0x7f020009;
        public static final int fullscreen=0x7f02000b;
        public static final int fullscreen_none=0x7f02000c;
        public static final int pause=0x7f02000f;
        public static final int play=0x7f020010;
        public static final int settings=0x7f020014;
        public static final int settings_selected=0x7f020015;
    }
    public static final class id {
        public static final int ANVbevel=0x7f050001;
        public static final int ANVmiter=0x7f050000;
        public static final int ANVround=0x7f050002;
        public static final int frame=0x7f050041;
        public static final int loading_progress=0x7f050040;
        public static final int row_0=0x7f050005;
        public static final int row_0_text=0x7f050006;
        public static final int row_1=0x7f050007;
        public static final int row_10=0x7f050019;
        public static final int row_10_text=0x7f05001a;
        public static final int row_11=0x7f05001b;
        public static final int row_11_text=0x7f05001c;
        public static final int row_12=0x7f05001d;
        public static final int row_12_text=0x7f05001e;
        public static final int row_13=0x7f05001f;
        public static final int row_13_text=0x7f050020;
        public static final int row_14=0x7f050021;
        public static final int row_14_text=0x7f050022;
        public static final int row_15=0x7f050023;
        public static final int row_1_text=0x7f050008;
        public static final int row_2=0x7f050009;
        public static final int row_2_text=0x7f05000a;
        public static final int row_3=0x7f05000b;
        public static final int row_3_text=0x7f05000c;
        public static final int row_4=0x7f05000d;
        public static final int row_4_text=0x7f05000e;
        public static final int row_5=0x7f05000f;
        public static final int row_5_text=0x7f050010;
        public static final int row_6=0x7f050011;
        public static final int row_6_text=0x7f050012;
        public static final int row_7=0x7f050013;
        public static final int row_7_text=0x7f050014;
        public static final int row_8=0x7f050015;
        public static final int row_8_text=0x7f050016;
        public static final int row_9=0x7f050017;
        public static final int row_9_text=0x7f050018;
        public static final int mvpd_login_webview=0x7f05003a;
        public static final int mvpdHeader=0x7f050037;
        public static final int detailButton=0x7f050036;
        public static final int itemText=0x7f050034;
        public static final int mvpdText=0x7f050035;
        public static final int adobe_pass_frame_back_button=0x7f050039;
        public static final int adobe_pass_frame_title=0x7f050038;
        public static final int adobe_pass_frame_control_area=0x7f05003b;
        public static final int signInText=0x7f05003c;
        public static final int searchText=0x7f05003d;
        public static final int ap_listView=0x7f05003e;
        public static final int noProvider=0x7f05003f;
        public static final int videoView=0x7f050042;
        public static final int channelLogo=0x7f050043;
        public static final int spinningWheel=0x7f050044;
        public static final int ccText=0x7f050045;
        public static final int ccRawText=0x7f050046;
        public static final int cc608Holder=0x7f050047;
        public static final int debugArea=0x7f050048;
        public static final int debugText=0x7f050049;
        public static final int debugCloseButton=0x7f05004a;
        public static final int overlayButton=0x7f05004c;
        public static final int errorText=0x7f05004d;
        public static final int adFullScreenButton=0x7f05004b;
        public static final int controlBar=0x7f050024;
        public static final int bottomBarHolder=0x7f050025;
        public static final int bottomBarBackground=0x7f050026;
        public static final int playToggle=0x7f050027;
        public static final int fullscreenButton=0x7f050028;
        public static final int liveButton=0x7f050029;
        public static final int bitrateListButton=0x7f05002a;
        public static final int closedCaptionButton=0x7f05002b;
        public static final int closedCaptionSettings=0x7f05002c;
        public static final int bitrateList=0x7f05002d;
        public static final int channelTitle=0x7f05002e;
        public static final int videoTime=0x7f05002f;
        public static final int seekBar=0x7f050030;
        public static final int topBarHolder=0x7f050031;
        public static final int topBarBackground=0x7f050032;
        public static final int videoTitle=0x7f050033;
        public static final int progress=0x7f050050;
        public static final int secondaryProgress=0x7f05004f;
        public static final int markerHolder=0x7f050051;
        public static final int thumb=0x7f050052;
        public static final int background=0x7f05004e;
    }
    public static final class layout {
        public static final int closed_caption_608=0x7f030001;
        public static final int control_bar=0x7f030002;
        public static final int control_bar_list_item=0x7f030003;
        public static final int mvpd_item=0x7f030004;
        public static final int mvpd_item_header=0x7f030005;
        public static final int mvpd_login=0x7f030006;
        public static final int mvpd_picker=0x7f030007;
        public static final int player=0x7f030008;
        public static final int seekbar=0x7f030009;
    }
    public static final class raw {
        public static final int basecfgs=0x7f040000;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
    }
    public static final class styleable {
        public static final int[] EnhancedTextView = {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007,
            0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b,
            0x7f01000c, 0x7f01000d, 0x7f01000e
        };
        public static final int EnhancedTextView_ANVbackground = 10;
        public static final int EnhancedTextView_ANVforeground = 9;
        public static final int EnhancedTextView_ANVinnerShadowColor = 0;
        public static final int EnhancedTextView_ANVinnerShadowDx = 2;
        public static final int EnhancedTextView_ANVinnerShadowDy = 3;
        public static final int EnhancedTextView_ANVinnerShadowRadius = 1;
        public static final int EnhancedTextView_ANVouterShadowColor = 4;
        public static final int EnhancedTextView_ANVouterShadowDx = 6;
        public static final int EnhancedTextView_ANVouterShadowDy = 7;
        public static final int EnhancedTextView_ANVouterShadowRadius = 5;
        public static final int EnhancedTextView_ANVstrokeColor = 13;
        public static final int EnhancedTextView_ANVstrokeJoinStyle = 14;
        public static final int EnhancedTextView_ANVstrokeMiter = 12;
        public static final int EnhancedTextView_ANVstrokeWidth = 11;
        public static final int EnhancedTextView_ANVtypeface = 8;
    }
}

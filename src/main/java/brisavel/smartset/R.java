package brisavel.smartset;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int Color_1=0x7f060000;
        public static final int Color_2=0x7f060001;
        public static final int Color_menu_bg=0x7f060002;
        public static final int Color_menu_yellow=0x7f060003;
        public static final int Color_menu_yellow_border=0x7f060004;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static final int background=0x7f020000;
        public static final int background_with_shadow=0x7f020001;
        public static final int ic_bluetoothname=0x7f020002;
        public static final int ic_logo=0x7f020003;
        public static final int ic_model_info=0x7f020004;
        public static final int ic_name_edit=0x7f020005;
        public static final int iconuclearhub=0x7f020006;
        public static final int mainpage=0x7f020007;
    }
    public static final class id {
        public static final int action_settings=0x7f080025;
        public static final int button_Disconnect=0x7f08001f;
        public static final int button_GetInfo=0x7f08001e;
        public static final int button_exit=0x7f080023;
        public static final int button_scan_for_devices=0x7f080007;
        public static final int button_updateDevName=0x7f080010;
        public static final int button_welcome_start=0x7f080022;
        public static final int customizeDevName=0x7f080009;
        public static final int customizeDevName1=0x7f08000a;
        public static final int customizeDevName2=0x7f08000e;
        public static final int customizeDevName_editText1=0x7f08000f;
        public static final int customizeDevName_text=0x7f08000c;
        public static final int deviceBattery=0x7f080019;
        public static final int deviceBattery_text1=0x7f08001b;
        public static final int deviceBattery_text2=0x7f08001c;
        public static final int deviceModel=0x7f080011;
        public static final int deviceModel_text1=0x7f080013;
        public static final int deviceModel_text2=0x7f080014;
        public static final int deviceSwVer=0x7f080015;
        public static final int deviceSwVer_text1=0x7f080017;
        public static final int deviceSwVer_text2=0x7f080018;
        public static final int imageView1=0x7f080012;
        public static final int imageView2=0x7f080008;
        public static final int imageView3=0x7f08000b;
        public static final int imageView4=0x7f08001a;
        public static final int imageView5=0x7f080016;
        public static final int linearLayoutnav=0x7f08001d;
        public static final int menu_quit=0x7f080024;
        public static final int new_devices=0x7f080006;
        public static final int paired_devices=0x7f080004;
        public static final int rowtext=0x7f080020;
        public static final int switch1=0x7f08000d;
        public static final int textView1=0x7f080002;
        public static final int textView2=0x7f080021;
        public static final int title_left_text=0x7f080000;
        public static final int title_new_devices=0x7f080005;
        public static final int title_paired_devices=0x7f080003;
        public static final int title_right_text=0x7f080001;
    }
    public static final class layout {
        public static final int custom_title=0x7f030000;
        public static final int device_name=0x7f030001;
        public static final int device_select=0x7f030002;
        public static final int displayinfo=0x7f030003;
        public static final int row=0x7f030004;
        public static final int welcome=0x7f030005;
    }
    public static final class menu {
        public static final int option_menu=0x7f070000;
        public static final int select_file=0x7f070001;
    }
    public static final class string {
        public static final int action_settings=0x7f050019;
        public static final int app_name=0x7f050001;
        public static final int button_after_text=0x7f05000e;
        public static final int button_back_to_tune_text=0x7f050010;
        public static final int button_before_text=0x7f05000d;
        public static final int button_exit_text=0x7f050003;
        public static final int button_getinfo_text=0x7f05001c;
        public static final int button_louder_text=0x7f05000b;
        public static final int button_next_band_text=0x7f050009;
        public static final int button_prev_band_text=0x7f05000a;
        public static final int button_save_text=0x7f05000f;
        public static final int button_scan_for_devices_text=0x7f050005;
        public static final int button_softer_text=0x7f05000c;
        public static final int button_start_text=0x7f050002;
        public static final int button_stop_text=0x7f050017;
        public static final int hello=0x7f050000;
        public static final int hello_world=0x7f05001a;
        public static final int select_device_text=0x7f050008;
        public static final int title_activity_select_file=0x7f050018;
        public static final int title_activity_setting=0x7f05001b;
        public static final int title_connect_failed=0x7f050015;
        public static final int title_connected=0x7f050013;
        public static final int title_connecting=0x7f050012;
        public static final int title_displayinfo_text=0x7f050016;
        public static final int title_other_devices=0x7f050007;
        public static final int title_paired_devices=0x7f050006;
        public static final int title_scanning=0x7f050011;
        public static final int title_scanning_completed=0x7f050014;
        public static final int welcome_text=0x7f050004;
    }
}

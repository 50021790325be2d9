package de.renlalia.app;

public final class R {
    public static final class anim {
        public static final int fade_in=0x7f040000;
        public static final int fade_out=0x7f040001;
        public static final int rotate=0x7f040002;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int contents_text=0x7f070000;
        public static final int encode_view=0x7f070001;
        public static final int help_button_view=0x7f070002;
        public static final int help_view=0x7f070003;
        public static final int possible_result_points=0x7f070004;
        public static final int result_image_border=0x7f070005;
        public static final int result_minor_text=0x7f070006;
        public static final int result_points=0x7f070007;
        public static final int result_text=0x7f070008;
        public static final int result_view=0x7f070009;
        public static final int sbc_header_text=0x7f07000a;
        public static final int sbc_header_view=0x7f07000b;
        public static final int sbc_layout_view=0x7f07000d;
        public static final int sbc_list_item=0x7f07000c;
        public static final int sbc_page_number_text=0x7f07000e;
        public static final int sbc_snippet_text=0x7f07000f;
        public static final int share_text=0x7f070010;
        public static final int status_text=0x7f070011;
        public static final int transparent=0x7f070012;
        public static final int viewfinder_frame=0x7f070013;
        public static final int viewfinder_laser=0x7f070014;
        public static final int viewfinder_mask=0x7f070015;
        public static final int white=0x7f070016;
    }
    public static final class dimen {
        public static final int STANDARBORDER=0x7f080000;
    }
    public static final class drawable {
        public static final int doc=0x7f020000;
        public static final int doc_empty=0x7f020001;
        public static final int header=0x7f020002;
        public static final int icon=0x7f020003;
        public static final int icon_sound=0x7f020004;
        public static final int marker=0x7f020005;
        public static final int marker_destination=0x7f020006;
        public static final int marker_position=0x7f020007;
        public static final int pushpin=0x7f020008;
        public static final int trash=0x7f020009;
    }
    public static final class id {
        public static final int EintraegeListView=0x7f090073;
        public static final int LKW1=0x7f090038;
        public static final int LKW2=0x7f090039;
        public static final int LKW3=0x7f09003a;
        public static final int LinearLayout01=0x7f090019;
        public static final int LinearLayout1=0x7f090025;
        public static final int RelativeLayout1=0x7f090061;
        public static final int TextView01=0x7f09000a;
        public static final int accept=0x7f090028;
        public static final int appointment_close_cleartext=0x7f09000d;
        public static final int appointment_close_komm=0x7f09000c;
        public static final int appointment_close_signature=0x7f09000f;
        public static final int appointment_details=0x7f090015;
        public static final int appointment_execute=0x7f09001a;
        public static final int appointment_list=0x7f09001b;
        public static final int appointment_list_label=0x7f09001d;
        public static final int appointment_signature_clear=0x7f09001f;
        public static final int appointment_signature_finished=0x7f090020;
        public static final int appointment_signature_view=0x7f09001e;
        public static final int appointment_label=0x7f090021;
        public static final int assign_tractiveunit=0x7f09007e;
        public static final int auto_focus=0x7f090000;
        public static final int baseLayout=0x7f090010;
        public static final int button_accept=0x7f090049;
        public static final int button_copy=0x7f09004a;
        public static final int button_delete=0x7f09004b;
        public static final int datePicker=0x7f090026;
        public static final int datetextlayout=0x7f09004d;
        public static final int decode=0x7f090001;
        public static final int decode_failed=0x7f090002;
        public static final int decode_succeeded=0x7f090003;
        public static final int delay=0x7f090041;
        public static final int destination=0x7f09003c;
        public static final int documentview_layout=0x7f090029;
        public static final int documentview_row_button1=0x7f09002c;
        public static final int documentview_row_button2=0x7f09002d;
        public static final int documentview_row_button3=0x7f09002e;
        public static final int documentview_scrollview=0x7f09002b;
        public static final int drivername=0x7f090042;
        public static final int empty=0x7f09007d;
        public static final int equipment_class=0x7f090044;
        public static final int equipment_id=0x7f09003f;
        public static final int errorlog=0x7f090066;
        public static final int gallery_bottomlayout=0x7f090033;
        public static final int gallery_scrollview_layout=0x7f090034;
        public static final int galleryimage_check=0x7f090031;
        public static final int galleryimage_delete=0x7f090030;
        public static final int galleryimage_imageview=0x7f090014;
        public static final int horizontalScrollView1=0x7f090017;
        public static final int imageView2=0x7f090016;
        public static final int imagepicker_accept=0x7f090036;
        public static final int imagepicker_scrollview=0x7f090032;
        public static final int imagepicker_takephoto=0x7f090035;
        public static final int itc_absolutelayout=0x7f090057;
        public static final int itc_datetext=0x7f09004f;
        public static final int itc_headerlayout=0x7f090056;
        public static final int itc_metadata_datebutton=0x7f09003b;
        public static final int itc_navbar=0x7f090051;
        public static final int itc_navbar_page1=0x7f090052;
        public static final int itc_navbar_page1_marker=0x7f090054;
        public static final int itc_navbar_page2=0x7f090053;
        public static final int itc_navbar_page2_marker=0x7f090055;
        public static final int itc_relativelayout=0x7f09004c;
        public static final int itc_yard_layout=0x7f090058;
        public static final int jobreceived_button1=0x7f09005b;
        public static final int jobreceived_button2=0x7f09005c;
        public static final int jobreceived_button3=0x7f09005d;
        public static final int jobreceived_layout=0x7f090059;
        public static final int jobreceived_webview=0x7f09005a;
        public static final int launch_product_query=0x7f090004;
        public static final int layout01=0x7f09006d;
        public static final int linearLayout1=0x7f09000e;
        public static final int linearLayout2=0x7f09001c;
        public static final int linearLayout3=0x7f090011;
        public static final int linearLayout4=0x7f090012;
        public static final int loadingdialog_zeile1=0x7f090060;
        public static final int loadingdialog_zeile2=0x7f09005f;
        public static final int lockscreen_accept=0x7f090064;
        public static final int lockscreen_reject=0x7f090065;
        public static final int lockscreen_title=0x7f090062;
        public static final int lockscreen_webview=0x7f090063;
        public static final int lotsentour=0x7f09000b;
        public static final int main_version=0x7f090068;
        public static final int mandator=0x7f09003d;
        public static final int map=0x7f090069;
        public static final int map_scrollview_pos_button_image=0x7f09006b;
        public static final int map_scrollview_pos_button_text=0x7f09006c;
        public static final int metadata_duration=0x7f090045;
        public static final int metadata_time=0x7f090040;
        public static final int next_day=0x7f09004e;
        public static final int preview_view=0x7f090022;
        public static final int previous_day=0x7f090050;
        public static final int quit=0x7f090005;
        public static final int radioGroup1=0x7f090037;
        public static final int relativeLayout1=0x7f09005e;
        public static final int restart_preview=0x7f090006;
        public static final int return_scan_result=0x7f090007;
        public static final int returncomplete=0x7f09007f;
        public static final int scrollView1=0x7f09002a;
        public static final int scrollview_container=0x7f090018;
        public static final int search_book_contents_failed=0x7f090008;
        public static final int search_book_contents_succeeded=0x7f090009;
        public static final int shipmentId=0x7f090048;
        public static final int sound=0x7f09007c;
        public static final int soundsettings_list=0x7f09006f;
        public static final int soundsettings_row_button=0x7f090071;
        public static final int soundsettings_row_name=0x7f090070;
        public static final int soundsettings_row_seekbar=0x7f090072;
        public static final int spinner_warning=0x7f09006e;
        public static final int start_navigation=0x7f09006a;
        public static final int status_view=0x7f090024;
        public static final int telephone=0x7f090046;
        public static final int textView1=0x7f090013;
        public static final int textView2=0x7f09002f;
        public static final int textView3=0x7f090067;
        public static final int timePicker=0x7f090027;
        public static final int vehicle_class=0x7f090043;
        public static final int vehicle_id=0x7f09003e;
        public static final int viewfinder_view=0x7f090023;
        public static final int warenklasse=0x7f090047;
        public static final int yard_drawingvehicle=0x7f09007b;
        public static final int yard_shipmentid=0x7f090078;
        public static final int yard_state1=0x7f090075;
        public static final int yard_state2=0x7f090076;
        public static final int yard_time1=0x7f090079;
        public static final int yard_time2=0x7f09007a;
        public static final int yard_vehicleclass=0x7f090077;
        public static final int yard_vehicleid=0x7f090074;
    }
    public static final class integer {
        public static final int SEKKBAR_MAX=0x7f0a0000;
    }
    public static final class layout {
        public static final int appointment_close=0x7f030000;
        public static final int appointment_details=0x7f030001;
        public static final int appointment_list=0x7f030002;
        public static final int appointment_list_row=0x7f030003;
        public static final int appointment_signature=0x7f030004;
        public static final int appointments_row=0x7f030005;
        public static final int capture=0x7f030006;
        public static final int datetimepickerdialog=0x7f030007;
        public static final int demotemplate=0x7f030008;
        public static final int documentview=0x7f030009;
        public static final int documentview_row=0x7f03000a;
        public static final int download=0x7f03000b;
        public static final int galleryimage=0x7f03000c;
        public static final int imagepicker=0x7f03000d;
        public static final int itc_assign_tractivevehicle=0x7f03000e;
        public static final int itc_editmetadata=0x7f03000f;
        public static final int itc_listview_row=0x7f030010;
        public static final int itc_slot=0x7f030011;
        public static final int itc_yard=0x7f030012;
        public static final int jobreceived=0x7f030013;
        public static final int loadingdialog=0x7f030014;
        public static final int lockscreen=0x7f030015;
        public static final int main=0x7f030016;
        public static final int map=0x7f030017;
        public static final int map_scollview_pos_button=0x7f030018;
        public static final int sortedlist_row=0x7f030019;
        public static final int soundsettings=0x7f03001a;
        public static final int soundsettings_row=0x7f03001b;
        public static final int spinner_item=0x7f03001c;
        public static final int test=0x7f03001d;
        public static final int umgebung=0x7f03001e;
        public static final int yard_metadata=0x7f03001f;
    }
    public static final class menu {
        public static final int mainmenu=0x7f0d0000;
        public static final int ramp_menu=0x7f0d0001;
        public static final int ramp_menu_extended=0x7f0d0002;
        public static final int yardentry_menu=0x7f0d0003;
    }
    public static final class raw {
        public static final int beep=0x7f060000;
    }
    public static final class string {
        public static final int app_name=0x7f0b0001;
        public static final int hello=0x7f0b0000;
    }
    public static final class style {
        public static final int Dialog=0x7f0c0002;
        public static final int DialogText=0x7f0c0000;
        public static final int DialogText_Title=0x7f0c0001;
    }
    public static final class xml {
        public static final int preferences=0x7f050000;
    }
}

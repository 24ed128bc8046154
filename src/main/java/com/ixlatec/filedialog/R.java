package com.ixlatec.filedialog;

public final class R {
    public static final class array {
        public static final int fileorfolder_entries=0x7f070000;
        public static final int fileorfolder_values=0x7f070001;
    }
    public static final class color {
        public static final int file_selected_item=0x7f080001;
        public static final int gray=0x7f080000;
        public static final int path_foreground=0x7f080003;
        public static final int path_background=0x7f080002;
    }
    public static final class drawable {
        public static final int level_up=0x7f0200a6;
        public static final int root=0x7f0200ac;
        public static final int folder=0x7f020063;
        public static final int sdcard=0x7f0200ad;
        public static final int file_list_item_selector=0x7f02005f;
        public static final int icon=0x7f0200a5;
        public static final int file_list_selector=0x7f020060;
        public static final int folder_noaccess=0x7f020064;
        public static final int file=0x7f02005e;
    }
    public static final class id {
        public static final int path=0x7f0c00fe;
        public static final int fdButtonSelect=0x7f0c00f8;
        public static final int fdLinearLayoutList=0x7f0c00f5;
        public static final int fdrowimage=0x7f0c00ff;
        public static final int fdLinearLayoutCreate=0x7f0c00f9;
        public static final int fdButtonNew=0x7f0c00f7;
        public static final int fdrowtext=0x7f0c0100;
        public static final int relativeLayout01=0x7f0c00f4;
        public static final int ifdrowimage=0x7f0c010b;
        public static final int fdLinearLayoutSelect=0x7f0c00f6;
        public static final int fdButtonCreate=0x7f0c00fd;
        public static final int textViewFilename=0x7f0c00fa;
        public static final int check=0x7f0c010a;
        public static final int fdButtonCancel=0x7f0c00fc;
        public static final int fdEditTextFile=0x7f0c00fb;
    }
    public static final class layout {
        public static final int folder_dialog_main=0x7f030026;
        public static final int folder_dialog_row=0x7f030027;
        public static final int file_dialog_row=0x7f030024;
        public static final int file_dialog_main=0x7f030023;
    }
    public static final class string {
        public static final int location=0x7f060001;
        public static final int file_name=0x7f060005;
        public static final int app_name=0x7f060000;
        public static final int no_data=0x7f06000a;
        public static final int folder_name=0x7f060006;
        public static final int sdcard=0x7f06000d;
        public static final int folder_creation_failed=0x7f060008;
        public static final int up=0x7f06000c;
        public static final int root=0x7f06000b;
        public static final int folder_already_exists=0x7f060007;
        public static final int cant_read_folder=0x7f060002;
        public static final int nnew=0x7f060003;
        public static final int select=0x7f060004;
        public static final int create=0x7f060009;
    }
}

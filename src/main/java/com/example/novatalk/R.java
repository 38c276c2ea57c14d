package com.example.novatalk;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int background_card = 0x7f05001d;
        public static int background_pressed = 0x7f050022;
        public static int background_primary = 0x7f050023;
        public static int background_secondary = 0x7f050024;
        public static int black = 0x7f050025;
        public static int bottom_nav_color = 0x7f050026;
        public static int divider = 0x7f05006a;
        public static int error = 0x7f05006b;
        public static int glass = 0x7f050070;
        public static int offline = 0x7f0502e5;
        public static int online = 0x7f0502e6;
        public static int primary = 0x7f0502e8;
        public static int primary_alpha = 0x7f0502e9;
        public static int primary_container = 0x7f0502ea;
        public static int primary_dark = 0x7f0502eb;
        public static int ptt_normal = 0x7f0502f4;
        public static int ptt_pressed = 0x7f0502f5;
        public static int ptt_queued = 0x7f0502f6;
        public static int ptt_talking = 0x7f0502f7;
        public static int purple_200 = 0x7f0502f8;
        public static int purple_500 = 0x7f0502f9;
        public static int purple_700 = 0x7f0502fa;
        public static int ripple = 0x7f0502fb;
        public static int status_active = 0x7f050302;
        public static int success = 0x7f050303;
        public static int teal_200 = 0x7f05030a;
        public static int teal_700 = 0x7f05030b;
        public static int text_hint = 0x7f05030c;
        public static int text_primary = 0x7f05030d;
        public static int text_secondary = 0x7f05030e;
        public static int warning = 0x7f050311;
        public static int white = 0x7f050312;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_avatar = 0x7f07007a;
        public static int bg_button_primary = 0x7f07007b;
        public static int bg_button_secondary = 0x7f07007c;
        public static int bg_channel_number = 0x7f07007d;
        public static int bg_circle_avatar = 0x7f07007e;
        public static int bg_gradient_button = 0x7f07007f;
        public static int bg_gradient_card = 0x7f070080;
        public static int bg_gradient_header = 0x7f070081;
        public static int bg_hangup_button = 0x7f070082;
        public static int bg_online_status = 0x7f070083;
        public static int bg_ptt_button = 0x7f070084;
        public static int bg_status_active = 0x7f070085;
        public static int bg_status_badge = 0x7f070086;
        public static int bg_status_dot = 0x7f070087;
        public static int bg_status_inactive = 0x7f070088;
        public static int bg_status_tag = 0x7f070089;
        public static int bg_status_tag_error = 0x7f07008a;
        public static int ic_back = 0x7f0700af;
        public static int ic_launcher_background = 0x7f0700b9;
        public static int ic_launcher_foreground = 0x7f0700ba;
        public static int ic_logo_white = 0x7f0700bb;
        public static int ic_novatalk_logo = 0x7f0700c3;
        public static int ic_user_avatar = 0x7f0700c5;
        public static int ic_videocall = 0x7f0700c6;
    }

    public static final class id {
        private id() {}

        public static int bottomActions = 0x7f080061;
        public static int btnAccept = 0x7f080066;
        public static int btnAudioOutput = 0x7f080067;
        public static int btnBack = 0x7f080068;
        public static int btnCallback = 0x7f080069;
        public static int btnClose = 0x7f08006a;
        public static int btnCloseLocation = 0x7f08006b;
        public static int btnContacts = 0x7f08006c;
        public static int btnEmergency = 0x7f08006d;
        public static int btnEndEmergency = 0x7f08006e;
        public static int btnFileTransfer = 0x7f08006f;
        public static int btnHangup = 0x7f080070;
        public static int btnLocation = 0x7f080071;
        public static int btnLogin = 0x7f080072;
        public static int btnPtt = 0x7f080073;
        public static int btnRefresh = 0x7f080074;
        public static int btnReject = 0x7f080075;
        public static int btnResetPttKey = 0x7f080076;
        public static int btnSearch = 0x7f080077;
        public static int btnSettings = 0x7f080078;
        public static int btnVideo = 0x7f080079;
        public static int btnVideoCall = 0x7f08007a;
        public static int callDuration = 0x7f08007d;
        public static int callRecord = 0x7f08007f;
        public static int cbRememberMe = 0x7f080082;
        public static int cvActiveSpeaker = 0x7f0800a5;
        public static int emergencyStatus = 0x7f0800cd;
        public static int etDmrId = 0x7f0800d2;
        public static int etPassword = 0x7f0800d3;
        public static int etSearch = 0x7f0800d4;
        public static int guidelineLeft = 0x7f0800f1;
        public static int guidelineRight = 0x7f0800f2;
        public static int header = 0x7f0800f3;
        public static int headerInfo = 0x7f0800f4;
        public static int ivAvatar = 0x7f08010c;
        public static int ivUserAvatar = 0x7f08010d;
        public static int lvContacts = 0x7f08011d;
        public static int quickActions = 0x7f080194;
        public static int rvLocations = 0x7f0801a2;
        public static int switchPttKey = 0x7f0801e3;
        public static int tilDmrId = 0x7f080203;
        public static int tilPassword = 0x7f080204;
        public static int tvActiveSpeaker = 0x7f080215;
        public static int tvBattery = 0x7f080216;
        public static int tvCallDuration = 0x7f080217;
        public static int tvCallInfo = 0x7f080218;
        public static int tvCallRecordLabel = 0x7f080219;
        public static int tvCallRecordName = 0x7f08021a;
        public static int tvCallRecordTime = 0x7f08021b;
        public static int tvCallStatus = 0x7f08021c;
        public static int tvCallTarget = 0x7f08021d;
        public static int tvCallType = 0x7f08021e;
        public static int tvCallerName = 0x7f08021f;
        public static int tvCallerNumber = 0x7f080220;
        public static int tvCallsign = 0x7f080221;
        public static int tvContactCallsign = 0x7f080222;
        public static int tvContactName = 0x7f080223;
        public static int tvEmergencyStatusLabel = 0x7f080224;
        public static int tvEmergencyStatusText = 0x7f080225;
        public static int tvEmergencyTime = 0x7f080226;
        public static int tvEmpty = 0x7f080227;
        public static int tvLocation = 0x7f080228;
        public static int tvPttStatus = 0x7f080229;
        public static int tvStatus = 0x7f08022a;
        public static int tvTime = 0x7f08022b;
        public static int tvUserId = 0x7f08022c;
        public static int tvUserName = 0x7f08022d;
        public static int tvUserNumber = 0x7f08022e;
        public static int tvWatchGroupStatus = 0x7f08022f;
        public static int userInfoContainer = 0x7f080235;
    }

    public static final class layout {
        private layout() {}

        public static int activity_call = 0x7f0b001c;
        public static int activity_incoming_call = 0x7f0b001d;
        public static int activity_login = 0x7f0b001e;
        public static int activity_online_locations = 0x7f0b001f;
        public static int activity_settings = 0x7f0b0020;
        public static int activity_single_call = 0x7f0b0021;
        public static int dialog_contacts_with_search = 0x7f0b0032;
        public static int dialog_user_info = 0x7f0b0033;
        public static int item_contact = 0x7f0b0038;
        public static int item_location = 0x7f0b0039;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class raw {
        private raw() {}

        public static int xingling = 0x7f0f0000;
    }

    public static final class string {
        private string() {}

        public static int about = 0x7f10001b;
        public static int app_name = 0x7f10001d;
        public static int cancel = 0x7f10002c;
        public static int confirm = 0x7f100043;
        public static int connected = 0x7f100044;
        public static int connecting = 0x7f100045;
        public static int disconnected = 0x7f100047;
        public static int dmr_id_hint = 0x7f100048;
        public static int hangup = 0x7f10004f;
        public static int loading = 0x7f100053;
        public static int login_button = 0x7f100054;
        public static int login_error_empty_fields = 0x7f100055;
        public static int login_failed = 0x7f100056;
        public static int login_subtitle = 0x7f100057;
        public static int login_title = 0x7f100058;
        public static int logout = 0x7f100059;
        public static int online_users = 0x7f1000bf;
        public static int password_hint = 0x7f1000c0;
        public static int ptt_press = 0x7f1000c7;
        public static int ptt_release = 0x7f1000c8;
        public static int server_address = 0x7f1000cd;
        public static int server_port = 0x7f1000ce;
        public static int tab_channels = 0x7f1000d3;
        public static int tab_contacts = 0x7f1000d4;
        public static int tab_settings = 0x7f1000d5;
        public static int voice_token_granted = 0x7f1000d8;
        public static int voice_token_queued = 0x7f1000d9;
    }

    public static final class style {
        private style() {}

        public static int Theme_NovaTalk = 0x7f110291;
        public static int Theme_NovaTalk_AlertDialog = 0x7f110292;
        public static int Theme_NovaTalk_FullScreen = 0x7f110293;
        public static int Theme_NovaTalk_NoActionBar = 0x7f110294;
        public static int Widget_NovaTalk = 0x7f11047e;
        public static int Widget_NovaTalk_Button = 0x7f11047f;
        public static int Widget_NovaTalk_Button_Outlined = 0x7f110480;
        public static int Widget_NovaTalk_CardView = 0x7f110481;
        public static int Widget_NovaTalk_PTTButton = 0x7f110482;
        public static int Widget_NovaTalk_TextInputLayout = 0x7f110483;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
    }
}

package com.velvira.tmc_notificationpanel;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class anim {
        public static final int slide_down=0x7f040005;
        public static final int slide_up=0x7f04000c;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f02003a;
        public static final int notification_background_error=0x7f020053;
        public static final int notification_background_error_icon=0x7f020054;
        public static final int notification_background_success=0x7f020055;
        public static final int notification_background_success_icon=0x7f020056;
    }
    public static final class id {
        public static final int messageView_Icon_ImageView=0x7f070066;
        public static final int messageView_Text_TextView=0x7f070067;
        public static final int messageView_Title_TextView=0x7f070068;
    }
    public static final class layout {
        public static final int message_view=0x7f030015;
    }
    public static final class string {
        public static final int app_name=0x7f0a0004;
    }
}

package com.velvira.configengine;

public final class R {

    public static final class id {
        public static final int toast_default_layout_root = 2131165317;
        public static final int dialog_custom_title = 2131165311;
        public static final int dialog_custom_message = 2131165312;
        public static final int dialog_custom_list_item_title = 2131165314;
        public static final int toast_default_title = 2131165318;
        public static final int dialog_custom_list = 2131165313;
        public static final int dialog_default_list = 2131165316;
        public static final int dialog_default_message = 2131165315;
        public static final int toast_default_message = 2131165319;
    }

    public static final class layout {
        public static final int main = 2130903060;
        public static final int tmcengine_activity_empty = 2130903067;
        public static final int tmcengine_dialog_custom = 2130903068;
        public static final int tmcengine_dialog_custom_list_item = 2130903069;
        public static final int tmcengine_dialog_default = 2130903070;
        public static final int tmcengine_toast_default = 2130903071;
    }

    public static final class string {
        public static final int hello = 2131361861;
        public static final int app_name = 2131361796;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131427329;
        public static final int AppTheme = 2131427330;
        public static final int Theme_EmptyActivity_Transparent = 2131427368;
    }

    public static final class drawable {
        public static final int ic_launcher = 2130837562;
    }
}

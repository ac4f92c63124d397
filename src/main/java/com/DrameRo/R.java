package com.DrameRo;

public final class R {

    public static final class string {
        public static final int app_name = 2131296282;
        public static final int hello_world = 2131296283;
        public static final int menu_settings = 2131296284;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131427328;
        public static final int AppTheme = 2131427329;
    }
}

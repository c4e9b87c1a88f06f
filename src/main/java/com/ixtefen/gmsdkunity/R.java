package com.ixtefen.gmsdkunity;

public final class R {
    private R() {
    }

    public static final class id {
        public static int test_login_email = 2131231216;
        public static int test_login_line = 2131231217;
        public static int test_login_pgs = 2131231218;
        public static int test_login_vk = 2131231219;
        public static int logout = 2131231005;
        public static int test_login_x = 2131231220;

        private id() {
        }
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_test = 2131427358;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131689505;
        public static int game_package_name = 2131689584;
    }

    public static final class xml {
        private xml() {
        }

        public static int authenticator = 2131886083;
        public static int filepaths = 2131886085;
    }
}

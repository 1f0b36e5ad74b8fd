package com.prisalor.test_myobjloader;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f020146;
    }
    public static final class layout {
        public static final int main=0x7f03003a;
    }
    public static final class string {
        public static final int app_name=0x7f070059;
        public static final int hello=0x7f07015e;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f09000b;
        public static final int AppTheme=0x7f090090;
    }
}

package androidx.coordinatorlayout;

public final class R {
    private R() {}

    public static final class attr {
        public static int coordinatorLayoutStyle = 0x7f04006d;
        public static int keylines = 0x7f0400b3;
        public static int layout_anchor = 0x7f0400b8;
        public static int layout_anchorGravity = 0x7f0400b9;
        public static int layout_behavior = 0x7f0400ba;
        public static int layout_dodgeInsetEdges = 0x7f0400bb;
        public static int layout_insetEdge = 0x7f0400bc;
        public static int layout_keyline = 0x7f0400bd;
        public static int statusBarBackground = 0x7f040125;

        private attr() {}
    }

    public static final class id {
        public static int bottom = 0x7f0a0042;
        public static int end = 0x7f0a005d;
        public static int left = 0x7f0a00a7;
        public static int none = 0x7f0a00b2;
        public static int right = 0x7f0a00c0;
        public static int start = 0x7f0a00de;
        public static int top = 0x7f0a00fb;

        private id() {}
    }

    public static final class style {
        public static int Widget_Support_CoordinatorLayout = 0x7f110192;

        private style() {}
    }

    public static final class styleable {
        public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static int CoordinatorLayout_Layout_layout_anchor = 1;
        public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static int CoordinatorLayout_Layout_layout_behavior = 3;
        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static int CoordinatorLayout_Layout_layout_keyline = 6;
        public static int[] CoordinatorLayout_Layout = {
            0x10100b3, 0x7f0400b8, 0x7f0400b9, 0x7f0400ba, 0x7f0400bb, 0x7f0400bc, 0x7f0400bd
        };
        public static int CoordinatorLayout_keylines = 0;
        public static int CoordinatorLayout_statusBarBackground = 1;
        public static int[] CoordinatorLayout = {0x7f0400b3, 0x7f040125};

        private styleable() {}
    }
}

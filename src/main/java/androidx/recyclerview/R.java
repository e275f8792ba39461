package androidx.recyclerview;

public final class R {
    private R() {}

    public static final class attr {
        public static int fastScrollEnabled = 0x7f04008b;
        public static int fastScrollHorizontalThumbDrawable = 0x7f04008c;
        public static int fastScrollHorizontalTrackDrawable = 0x7f04008d;
        public static int fastScrollVerticalThumbDrawable = 0x7f04008e;
        public static int fastScrollVerticalTrackDrawable = 0x7f04008f;
        public static int layoutManager = 0x7f0400b7;
        public static int recyclerViewStyle = 0x7f0400f6;
        public static int reverseLayout = 0x7f0400fc;
        public static int spanCount = 0x7f04011b;
        public static int stackFromEnd = 0x7f040122;

        private attr() {}
    }

    public static final class dimen {
        public static int fastscroll_default_thickness = 0x7f07007d;
        public static int fastscroll_margin = 0x7f07007e;
        public static int fastscroll_minimum_range = 0x7f07007f;
        public static int item_touch_helper_max_drag_scroll_per_frame = 0x7f070087;
        public static int item_touch_helper_swipe_escape_max_velocity = 0x7f070088;
        public static int item_touch_helper_swipe_escape_velocity = 0x7f070089;

        private dimen() {}
    }

    public static final class id {
        public static int item_touch_helper_previous_elevation = 0x7f0a00a6;

        private id() {}
    }

    public static final class styleable {
        public static int RecyclerView_android_clipToPadding = 1;
        public static int RecyclerView_android_descendantFocusability = 2;
        public static int RecyclerView_android_orientation = 0;
        public static int RecyclerView_fastScrollEnabled = 3;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static int RecyclerView_layoutManager = 8;
        public static int RecyclerView_reverseLayout = 9;
        public static int RecyclerView_spanCount = 10;
        public static int RecyclerView_stackFromEnd = 11;
        public static int[] RecyclerView = {
            0x10100c4, 0x10100eb, 0x10100f1, 0x7f04008b, 0x7f04008c, 0x7f04008d, 0x7f04008e, 0x7f04008f, 0x7f0400b7, 0x7f0400fc, 0x7f04011b, 0x7f040122
        };

        private styleable() {}
    }
}

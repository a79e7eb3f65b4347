package androidx.coordinatorlayout;

public final class R {

    private R() {
    }

    public static final class attr {
        public static final int keylines = 2130903222;
        public static final int layout_anchor = 2130903226;
        public static final int layout_anchorGravity = 2130903227;
        public static final int layout_behavior = 2130903228;
        public static final int layout_dodgeInsetEdges = 2130903229;
        public static final int layout_insetEdge = 2130903230;
        public static final int layout_keyline = 2130903231;
        public static final int statusBarBackground = 2130903302;
        public static final int coordinatorLayoutStyle = 2130903164;

        private attr() {
        }
    }

    public static final class id {


        public static final int bottom = 2131230790;


        public static final int end = 2131230833;


        public static final int left = 2131230860;


        public static final int none = 2131230873;


        public static final int right = 2131230887;


        public static final int start = 2131230918;


        public static final int top = 2131230944;

        private id() {
        }
    }

    public static final class style {

        public static final int Widget_Support_CoordinatorLayout = 2131755394;

        private style() {
        }
    }

    public static final class styleable {

        public static final int[] CoordinatorLayout = {2130903222, 2130903302};


        public static final int CoordinatorLayout_keylines = 0;


        public static final int CoordinatorLayout_statusBarBackground = 1;


        public static final int[] CoordinatorLayout_Layout = {16842931, 2130903226, 2130903227, 2130903228, 2130903229, 2130903230, 2130903231};


        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;


        public static final int CoordinatorLayout_Layout_layout_anchor = 1;


        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;


        public static final int CoordinatorLayout_Layout_layout_behavior = 3;


        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;


        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;


        public static final int CoordinatorLayout_Layout_layout_keyline = 6;

        private styleable() {
        }
    }
}

package android.support.v7.recyclerview;

public final class R {
    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165287;
        public static final int compat_button_inset_vertical_material = 2131165288;
        public static final int compat_button_padding_horizontal_material = 2131165289;
        public static final int compat_button_padding_vertical_material = 2131165290;
        public static final int compat_control_corner_material = 2131165291;
        public static final int fastscroll_default_thickness = 2131165332;
        public static final int fastscroll_margin = 2131165333;
        public static final int fastscroll_minimum_range = 2131165334;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165342;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131165343;
        public static final int item_touch_helper_swipe_escape_velocity = 2131165344;
        public static final int notification_action_icon_size = 2131165351;
        public static final int notification_action_text_size = 2131165352;
        public static final int notification_big_circle_margin = 2131165353;
        public static final int notification_content_margin_start = 2131165354;
        public static final int notification_large_icon_height = 2131165355;
        public static final int notification_large_icon_width = 2131165356;
        public static final int notification_main_column_padding_top = 2131165357;
        public static final int notification_media_narrow_margin = 2131165358;
        public static final int notification_right_icon_size = 2131165359;
        public static final int notification_right_side_padding_top = 2131165360;
        public static final int notification_small_icon_background_padding = 2131165361;
        public static final int notification_small_icon_size_as_large = 2131165362;
        public static final int notification_subtext_size = 2131165363;
        public static final int notification_top_pad = 2131165364;
        public static final int notification_top_pad_large_text = 2131165365;
    }

    public static final class styleable {
        public static final int[] FontFamily = new int[]{2130968781, 2130968782, 2130968783, 2130968784, 2130968785, 2130968786};
        public static final int FontFamilyFont_font = 0;
        public static final int FontFamilyFont_fontStyle = 1;
        public static final int FontFamilyFont_fontWeight = 2;
        public static final int[] FontFamilyFont = new int[]{2130968779, 2130968787, 2130968788};
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] RecyclerView = new int[]{16842948, 16842993, 2130968773, 2130968774, 2130968775, 2130968776, 2130968777, 2130968826, 2130968952, 2130968980, 2130968986};
        public static final int RecyclerView_android_descendantFocusability = 1;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_fastScrollEnabled = 2;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 3;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 4;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 5;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 6;
        public static final int RecyclerView_layoutManager = 7;
        public static final int RecyclerView_reverseLayout = 8;
        public static final int RecyclerView_spanCount = 9;
        public static final int RecyclerView_stackFromEnd = 10;
    }
}

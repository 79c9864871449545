package com.galnovio.common;

public final class R {
    public static final class string {
        public static final int status_bar_notification_info_overflow = 0x7f0d0302;

        private string() {
        }
    }

    public static final class drawable {
        public static final int notification_action_background = 0x7f06068c;
        public static final int notification_bg = 0x7f06068d;
        public static final int notification_bg_low = 0x7f06068e;
        public static final int notification_bg_low_normal = 0x7f06068f;
        public static final int notification_bg_low_pressed = 0x7f060690;
        public static final int notification_bg_normal = 0x7f060691;
        public static final int notification_bg_normal_pressed = 0x7f060692;
        public static final int notification_icon_background = 0x7f060693;
        public static final int notification_template_icon_bg = 0x7f060694;
        public static final int notification_template_icon_low_bg = 0x7f060695;
        public static final int notification_tile_bg = 0x7f060696;
        public static final int notify_panel_notification_icon_bg = 0x7f060697;

        private drawable() {
        }
    }
}

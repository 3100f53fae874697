package com.tp.adx.common;

public final class R {
    private R() {}

    public static final class layout {
        public static int tp_layout_drap = 2131361885;
        public static int tp_layout_adinfo = 2131361883;
        public static int tp_layout_consent = 2131361884;
        public static int tp_privace_policy_layout = 2131361892;

        private layout() {}
    }

    public static final class drawable {
        public static int tp_icon = 2131099833;
        public static int core_icon_close = 2131099780;
        public static int core_loading = 2131099781;

        private drawable() {}
    }

    public static final class id {
        public static int tp_drag_buttom = 2131165471;
        public static int tp_tx_appname = 2131165554;
        public static int tp_layout_info = 2131165521;
        public static int tp_tips = 2131165548;
        public static int btn_close = 2131165265;
        public static int tp_policy_agree_view = 2131165539;
        public static int tp_policy_reject_view = 2131165542;
        public static int tp_policy_content_view = 2131165540;
        public static int tp_policy_loading_view = 2131165541;
        public static int tp_policy_webview_area = 2131165543;

        private id() {}
    }

    public static final class xml {
        public static int tp_network_security_config = 2131820554;

        private xml() {}
    }

}

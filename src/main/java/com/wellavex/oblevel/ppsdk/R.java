package com.wellavex.oblevel.ppsdk;

public final class R {

    private R() {} // 防止实例化
    
    public static final class integer {
        public static final int com_vk_sdk_AppId = 0x7f090003;
        
        private integer() {}
    }
    
    public static final class string {
        /**
         * 默认通知渠道ID
         */
        public static final int default_notification_channel_id = 0x7f0e005a;
        
        /**
         * 默认通知渠道名称
         */
        public static final int default_notification_channel_name = 0x7f0e005b;

        private string() {}
    }
    
    public static final class xml {
        public static final int provider_paths = 0x7f110003;
        
        private xml() {}
    }
}

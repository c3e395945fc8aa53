package net.ixlalor.h2launcher.overlay;

public final class R {
    public static final class attr {
    }

    public static final class color {
        public static final int actionBarSearchViewIconNormal = 0x7f020000;
        public static final int onePlusAccentColor_device_default_dark = 0x7f020001;
        public static final int onePlusAccentColor_device_default_light = 0x7f020002;
        public static final int onePlusPrimaryColor_device_default_dark = 0x7f020003;
        public static final int onePlusPrimaryColor_device_default_light = 0x7f020004;
        public static final int oneplus_accent_color = 0x7f020005;
    }

    public static final class dimen {
        public static final int btn_highlight_alpha_material = 0x7f030000;
    }

    public static final class style {
        public static final int Oneplus_DeviceDefault_Widget_Material_ActionBar_Solid = 0x7f040000;
        public static final int Oneplus_Theme_DeviceDefault = 0x7f040001;
    }
}

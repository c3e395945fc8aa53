/*
 * Groups app widget providers into fixed lists, using package-name strings, fully qualified
 * provider class names, and three ComponentName arrays built from them. IN_HOUSE_WIDGET_LIST pairs
 * package constants with class constants. PARTNER_WIDGET_LIST and ADD_SHADOW_WIDGET_LIST instead
 * parse literal "package/class" strings with ComponentName.unflattenFromString, so editing the
 * matching String constants does not change those two arrays. Every member is static final and is
 * read without an instance.
 */
package net.ixlalor.h2launcher.widget;

import android.content.ComponentName;

/**
 * Holds only static constants and declares no behavior.
 */
public class WidgetConstant {

    /**
     * Package-name constants; in the arrays below, each one supplies the package half of a
     * ComponentName.
     */
    public static final String COM_ONEPLUS_CALENDAR = "com.ixlalor.calendar";
    public static final String COM_ONEPLUS_NOTE = "com.ixlalor.note";
    public static final String COM_ONEPLUS_CARD = "com.ixlalor.card";
    public static final String COM_ONEPLUS_SECURITY = "com.ixlalor.security";
    public static final String CN_ONEPLUS_PHOTOS = "cn.oneplus.photos";
    public static final String NET_ONEPLUS_WEATHER = "net.ixlalor.weather";
    public static final String COM_ONEPLUS_DESKCLOCK = "com.ixlalor.deskclock";
    public static final String NET_ONEPLUS_WIDGET = "net.ixlalor.widget";
    /**
     * Fully qualified provider class names that serve as the class half of a ComponentName; that
     * half is independent of the package half and need not share its prefix.
     */
    public static final String COM_ONEPLUS_ALARMCLOCK_DIGITAL_APP_WIDGET_PROVIDER =
            "com.ixlalor.alarmclock.DigitalAppWidgetProvider";
    public static final String NET_ONEPLUS_WIDGET_APPWIDGET_WEATHERWIDGETPROVIDER =
            "net.ixlalor.widget.appwidget.WeatherWidgetProvider";
    /**
     * Class halves for the two ADD_SHADOW_WIDGET_LIST entries, which write the same names inline.
     */
    public static final String COM_GOOGLE_ANDROID_FINSKY_WIDGET_RECOMMENDATION_RECOMMENDED_WIDGET_PROVIDER
            = "com.google.android.finsky.widget.recommendation.RecommendedWidgetProvider";
    public static final String COM_GOOGLE_ANDROID_FINSKY_WIDGET_CONSUMPTION_NOW_PLAYING_WIDGET_PROVIDER
            = "com.google.android.finsky.widget.consumption.NowPlayingWidgetProvider";
    /**
     * The package name that prefixes both ADD_SHADOW_WIDGET_LIST strings, where it appears inline
     * rather than through this constant.
     */
    public static final String COM_ANDROID_VENDING = "com.android.vending";
    //    opcalendar widget
    public static final String COM_ONEPLUS_CALENDAR_OPCALENDARAPPWIDGETPROVIDER = "com" +
            ".android.calendar.oneplus" + ".appwidget" + ".OPCalendarAppWidgetProvider";
    //note widget
    public static final String COM_ONEPLUS_NOTE_WIDGETPROVIDER = "com.ixlalor.note.ui" +
            ".WidgetProvider";
    //    note detailWidgetProvider widget
    public static final String COM_ONEPLUS_NOTE_DETAILWIDGETPROVIDER = "com.ixlalor.note" +
            ".ui.DetailWidgetProvider";
    //    note quickNoteWidgetProvider widget
    public static final String COM_ONEPLUS_NOTE_QUICKNOTEWIDGETPROVIDER = "com.ixlalor" +
            ".note.ui" + ".QuickNoteWidgetProvider";
    //    note quickWidgetProvider widget
    public static final String COM_ONEPLUS_NOTE_QUICKWIDGET = "com.ixlalor.note.widget" +
            ".QuickWidgetProvider";
    //    note detailWidgetProvider widget
    public static final String COM_ONEPLUS_NOTE_DETAILWIDGET = "com.ixlalor.note.widget" +
            ".DetailWidgetProvider";
    //    note listWidgetProvider widget
    public static final String COM_ONEPLUS_NOTE_LISTWIDGET = "com.ixlalor.note.widget" +
            ".ListWidgetProvider";
    //    card widget
    public static final String COM_ONEPLUS_CARD_CARDWIDGETPROVIDER = "com.ixlalor.card" +
            ".widget" + ".CardWidgetProvider";
    //    card2  vipcard widget
    public static final String COM_ONEPLUS_CARD_VIPCARDWIDGETPROVIDER = "com.ixlalor.card" +
            ".widget" + ".VipCardWidgetProvider";
    //  security widget
    public static final String COM_ONEPLUS_SECURITY_VIEW_SECURITY_WIDGET_PROVIDER = "com" +
            ".oneplus.security.view.SecurityWidgetProvider";
    //  photo widget
    public static final String CN_ONEPLUS_PHOTOS_WIDGET_PROVIDER = "cn.oneplus.photos.appwidget"
            + ".PhotosAppWidgetProvider";
    //  weather widget
    public static final String NET_ONEPLUS_WEATHER_WIDGET_WDIGET_WEATHERWIDGETPROVIDER = "net" +
            ".oneplus.weather" + "" + ".widget" + ".widget.WeatherWidgetProvider";
    //  amap widget
    public static final String COM_AUTONAVI_MANU_WIDGET = "com.autonavi.manu.widget";
    public static final String COM_AUTONAVI_MANU_WIDGET_REMOTEVIEW_MAINAPPWIDGETPROVIDER =
            "com.autonavi.manu.widget.remoteview.MainAppWidgetProvider";
    //  ledongli.ldl widget
    public static final String CN_LEDONGLI_LDL = "cn.ledongli.ldl";
    /**
     * The same two class names appear as literals in PARTNER_WIDGET_LIST, so changing these
     * constants leaves that list as it is.
     */
    public static final String CN_LEDONGLI_LDL_ONEPLUSWIDGETPROVIDER = "cn.ledongli.ldl" +
            ".widget.OnePlusWidgetProvider";
    public static final String CN_LEDONGLI_LDL_LDLAPPWIDGETPROVIDER = "cn.ledongli.ldl" +
            ".widget.LdlAppWidgetProvider";
    //  外部widget 白名单
    public static final String[] ALLOWED_EXTERNAL_WIDGET_OWNER = {
    };

    /**
     * Built once when the class initializes, pairing each package constant with one of its
     * provider constants; a package repeats once per provider, as the six note entries show.
     */
    public static final ComponentName[] IN_HOUSE_WIDGET_LIST = {
            //            日历
            new ComponentName(COM_ONEPLUS_CALENDAR, COM_ONEPLUS_CALENDAR_OPCALENDARAPPWIDGETPROVIDER),
            //            便签
            new ComponentName(COM_ONEPLUS_NOTE, COM_ONEPLUS_NOTE_WIDGETPROVIDER),
            new ComponentName(COM_ONEPLUS_NOTE, COM_ONEPLUS_NOTE_DETAILWIDGETPROVIDER),
            new ComponentName(COM_ONEPLUS_NOTE, COM_ONEPLUS_NOTE_QUICKNOTEWIDGETPROVIDER),
            new ComponentName(COM_ONEPLUS_NOTE, COM_ONEPLUS_NOTE_QUICKWIDGET),
            new ComponentName(COM_ONEPLUS_NOTE, COM_ONEPLUS_NOTE_DETAILWIDGET),
            new ComponentName(COM_ONEPLUS_NOTE, COM_ONEPLUS_NOTE_LISTWIDGET),
//            卡包
            new ComponentName(COM_ONEPLUS_CARD, COM_ONEPLUS_CARD_CARDWIDGETPROVIDER),
            new ComponentName(COM_ONEPLUS_CARD, COM_ONEPLUS_CARD_VIPCARDWIDGETPROVIDER),
//            安全中心
            new ComponentName(COM_ONEPLUS_SECURITY, COM_ONEPLUS_SECURITY_VIEW_SECURITY_WIDGET_PROVIDER),
//            相册
            new ComponentName(CN_ONEPLUS_PHOTOS, CN_ONEPLUS_PHOTOS_WIDGET_PROVIDER),
//            天气
            new ComponentName(NET_ONEPLUS_WEATHER,
                    NET_ONEPLUS_WEATHER_WIDGET_WDIGET_WEATHERWIDGETPROVIDER),
    };
    //  厂商预装widget 白名单
    public static final ComponentName[] PARTNER_WIDGET_LIST = {
//            乐动力
            ComponentName.unflattenFromString("cn.ledongli.ldl/cn.ledongli.ldl.widget" +
                    ".OnePlusWidgetProvider"),
            ComponentName.unflattenFromString("cn.ledongli.ldl/cn.ledongli.ldl.widget" +
                    ".LdlAppWidgetProvider"),
    };

    /**
     * Each string is in the flattened package/class form that unflattenFromString splits at the
     * slash; a string with no slash would put null into the array.
     */
    public static final ComponentName[] ADD_SHADOW_WIDGET_LIST = {
//            Google Play
            ComponentName.unflattenFromString("com.android.vending/com.google.android.finsky.widget" +
                    ".consumption.NowPlayingWidgetProvider"),
            ComponentName.unflattenFromString("com.android.vending/com.google.android.finsky.widget" +
                    ".recommendation.RecommendedWidgetProvider")
    };

}

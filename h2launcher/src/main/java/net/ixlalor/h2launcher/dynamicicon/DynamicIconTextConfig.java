/*
 * Parses the attributes of one text item tag in a dynamic icon XML config into layout and style
 * values: alignment, offsets, text size, typeface, text color and a drop shadow. parseConfig reads
 * each attribute from the parser's current start tag and hands it to its own helper. It then
 * advances the parser one event. Dimensions pass through parseDimen, which scales integers by the
 * dp or sp pixel factors held in DynamicIconUtil. Each helper catches its own parse failure and
 * logs it, falling back to a default or keeping the prior value, and callers read the results
 * through the getters.
 */
package net.ixlalor.h2launcher.dynamicicon;

import android.graphics.Color;
import android.graphics.Typeface;

import java.io.IOException;

import net.ixlalor.h2launcher.util.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DynamicIconTextConfig extends DynamicIconItemBaseConfig {

    /**
     * Alignment codes. The X parser yields CENTER, LEFT or RIGHT and the Y parser yields CENTER,
     * TOP or BOTTOM, so one set of ints serves both axes.
     */
    public static final int ALIGN_CENTER = 0;
    public static final int ALIGN_LEFT   = 1;
    public static final int ALIGN_RIGHT  = 2;
    public static final int ALIGN_TOP    = 3;
    public static final int ALIGN_BOTTOM = 4;

    /**
     * ARGB fallbacks: opaque white for the text and opaque black for the shadow.
     */
    public static final int DEFAULT_TEXT_COLOR = 0xFFFFFFFF;
    public static final int DEFAULT_SHADOW_COLOR = 0xff000000;

    public static final String TAG = DynamicIconTextConfig.class.getSimpleName();
    public static final String TYPE = "text";

    /**
     * Attribute names looked up on the tag. KEY_FALSE is the only enable value that turns the item
     * off.
     */
    public static final String KEY_ENABLE = "enable";
    public static final String KEY_TRUE = "true";
    public static final String KEY_ALIGN_X = "alignX";
    public static final String KEY_ALIGN_Y = "alignY";
    public static final String KEY_OFFSET_X = "offsetX";
    public static final String KEY_OFFSET_Y = "offsetY";
    public static final String KEY_FALSE = "false";

    /**
     * Attribute values. Alignment words and dimension units are compared ignoring case.
     */
    public static final String KEY_ALIGN_LEFT = "left";
    public static final String KEY_ALIGN_RIGHT = "right";
    public static final String KEY_ALIGN_CENTER = "center";
    public static final String KEY_ALIGN_TOP = "top";
    public static final String KEY_ALIGN_BOTTOM = "bottom";
    public static final String KEY_PX = "px";
    public static final String KEY_DP = "dp";
    public static final String KEY_SP = "sp";
    public static final String KEY_FONT = "font";
    public static final String KEY_FONT_TYPE_FACE = "font_typeface";

    public static final String KEY_TEXT_SIZE = "textSize";
    public static final String KEY_COLOR = "color";
    public static final String KEY_SHADOW_LAYER_X = "shadowLayerX";
    public static final String KEY_SHADOW_LAYER_Y = "shadowLayerY";
    public static final String KEY_SHADOW_LAYER_RADIUS = "shadowLayerRadius";
    public static final String KEY_SHADOW_LAYER_COLOR = "shadowLayerColor";
    public static final String KEY_SHADOW_LAYER_ALPHA = "shadowLayerAlpha";

    /**
     * Style names for font_typeface, compared ignoring case. Any other value, including NORMAL,
     * leaves Typeface.NORMAL.
     */
    public static final String KEY_TYPEFACE_BOLD = "BOLD";
    public static final String KEY_TYPEFACE_ITALIC = "ITALIC";
    public static final String KEY_TYPEFACE_BOLD_ITALIC = "BOLD_ITALIC";
    public static final String KEY_TYPEFACE_NORMAL = "NORMAL";

    protected boolean                   mEnable;
    protected int                       mAlignX;
    protected int                       mAlignY;
    protected float                     mOffsetX;
    protected float                     mOffsetY;
    /**
     * Text size in pixels after unit scaling. A parsed 0 is replaced by the shared default in
     * parseTextSize.
     */
    protected float                     mTextSize;
    protected String                    mFont;
    protected String                    mFontTypeFace;
    protected int                       mTextColor;
    protected float                     mShadowLayerX;
    protected float                     mShadowLayerY;
    protected float                     mShadowLayerRadius;
    protected int                       mShadowLayerColor;
    protected float                     mShadowLayerAlpha;
    /**
     * Built in parseTypeFace from the font attribute and its style. It is Typeface.DEFAULT when no
     * font is named.
     */
    protected Typeface                  mTypeFace;

    public DynamicIconTextConfig(String assetPackName) {
        super(assetPackName);
    }

    public boolean isEnable() {
        return mEnable;
    }

    public int getAlignX() {
        return mAlignX;
    }

    public int getAlignY() {
        return mAlignY;
    }

    public float getOffsetX() {
        return mOffsetX;
    }

    public float getOffsetY() {
        return mOffsetY;
    }

    public float getTextSize() {
        return mTextSize;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public float getShadowLayerX() {
        return mShadowLayerX;
    }

    public float getShadowLayerY() {
        return mShadowLayerY;
    }

    public float getShadowLayerRadius() {
        return mShadowLayerRadius;
    }

    public int getShadowLayerColor() {
        return mShadowLayerColor;
    }

    public Typeface getTypeFace() {
        return mTypeFace;
    }

    /**
     * Expects the parser to sit on the text item's start tag, because every value is read as an
     * attribute of the current tag. It returns true in every case, including after a logged parser
     * error.
     */
    @Override
    protected boolean parseConfig(XmlPullParser xmlPullParser) {
        try {
            xmlPullParser.getEventType();
            String key = xmlPullParser.getAttributeValue(null, "key");
            setKey(key);
            String enable = xmlPullParser.getAttributeValue(null, KEY_ENABLE);
            parseEnable(enable);
            String alignX = xmlPullParser.getAttributeValue(null, KEY_ALIGN_X);
            parseAlignX(alignX);
            String aligny = xmlPullParser.getAttributeValue(null, KEY_ALIGN_Y);
            parseAlignY(aligny);
            String offsetX = xmlPullParser.getAttributeValue(null, KEY_OFFSET_X);
            parseOffsetX(offsetX);
            String offsetY = xmlPullParser.getAttributeValue(null, KEY_OFFSET_Y);
            parseOffsetY(offsetY);
            String textSize = xmlPullParser.getAttributeValue(null, KEY_TEXT_SIZE);
            parseTextSize(textSize);
            String font = xmlPullParser.getAttributeValue(null, KEY_FONT);
            String fontTypeface = xmlPullParser.getAttributeValue(null, KEY_FONT_TYPE_FACE);
            // font and font_typeface are read together because the style is applied only when a
            // font family is named.
            parseTypeFace(font, fontTypeface);
            String textColor = xmlPullParser.getAttributeValue(null, KEY_COLOR);
            parseTextColor(textColor);
            String shadowLayerX = xmlPullParser.getAttributeValue(null, KEY_SHADOW_LAYER_X);
            parseShadowLayerX(shadowLayerX);
            String shadowLayerY = xmlPullParser.getAttributeValue(null, KEY_SHADOW_LAYER_Y);
            parseShadowLayerY(shadowLayerY);
            String shadowLayerRadius = xmlPullParser.getAttributeValue(null, KEY_SHADOW_LAYER_RADIUS);
            parseShadowLayerRadius(shadowLayerRadius);
            String shadowLayerColor = xmlPullParser.getAttributeValue(null, KEY_SHADOW_LAYER_COLOR);
            String shadowLayerAlpha = xmlPullParser.getAttributeValue(null, KEY_SHADOW_LAYER_ALPHA);
            // Color and alpha are passed together because they are merged into one ARGB int.
            parseShadowLayerColor(shadowLayerColor, shadowLayerAlpha);
            // Advances the parser one event after all attributes are read. This call and
            // getEventType are the parser calls that can raise the checked exceptions caught
            // below.
            xmlPullParser.next();
        } catch (XmlPullParserException xmlPullParserException) {
            Logger.w(TAG, "parse DynamicIcon drawable config xml error, message: "
                    + xmlPullParserException.getMessage());
        } catch (IOException ioException) {
            Logger.w(TAG, "parse DynamicIcon drawable config io error, message: "
                    + ioException.getMessage());
        }

        return true;
    }

    /**
     * Enabled unless the attribute is exactly "false". Null, "FALSE" or any other text all enable
     * the item.
     */
    private void parseEnable(String enable) {
        mEnable = true;
        if (KEY_FALSE.equals(enable)) {
            mEnable = false;
        }
    }

    /**
     * Defaults to ALIGN_LEFT. Only "center" or "right", in any case, change it, so "left", unknown
     * text and null all give left.
     */
    private void parseAlignX(String alignX) {
        mAlignX = ALIGN_LEFT;
        if (alignX != null) {
            if (KEY_ALIGN_CENTER.equalsIgnoreCase(alignX)) {
                 mAlignX = ALIGN_CENTER;
            } else if (KEY_ALIGN_RIGHT.equalsIgnoreCase(alignX)){
                mAlignX = ALIGN_RIGHT;
            }
        }
    }

    /**
     * Defaults to ALIGN_TOP. Only "center" or "bottom", in any case, change it.
     */
    private void parseAlignY(String alignY) {
        mAlignY = ALIGN_TOP;
        if (alignY != null) {
            if (KEY_ALIGN_CENTER.equalsIgnoreCase(alignY)) {
                 mAlignY = ALIGN_CENTER;
            } else if (KEY_ALIGN_BOTTOM.equalsIgnoreCase(alignY)){
                mAlignY = ALIGN_BOTTOM;
            }
        }
    }

    /**
     * The field is not reset first, so on a parse failure it keeps what it held before, which is 0
     * on a fresh instance. The same holds for parseOffsetY.
     */
    private void parseOffsetX(String offsetX) {
        try {
            mOffsetX = parseDimen(offsetX);
        } catch (Exception e) {
            Logger.e(TAG, "parse OffsetX error exception = " + e.getMessage());
        }
    }

    private void parseOffsetY(String offsetY) {
        try {
            mOffsetY = parseDimen(offsetY);
        } catch (Exception e) {
            Logger.e(TAG, "parse OffsetY error exception = " + e.getMessage());
        }
    }

    /**
     * A result of 0, from a missing, too-short or zero value, becomes
     * DynamicIconUtil.sTextSizeDefault. A non-integer value such as "1.5dp" throws and leaves the
     * previous size.
     */
    private void parseTextSize(String textSize) {
        try {
            mTextSize = parseDimen(textSize);
            if (mTextSize == 0) {
                mTextSize = DynamicIconUtil.sTextSizeDefault;
            }
        } catch (Exception e) {
            Logger.e(TAG, "parse textSize error exception = " + e.getMessage());
        }
    }

    /**
     * Splits off the last two characters as the unit and parses the rest as an integer. For
     * example, "12dp" gives 12 × sDpPixel, "12sp" gives 12 × sSpPixel, and "12px" or any other
     * two-letter suffix gives 12 unscaled. Null, or a string of two characters or fewer, gives 0.
     * A non-integer number part throws NumberFormatException to the caller.
     */
    private float parseDimen(String dimen) throws Exception {
        float dimension = 0;
        if (dimen != null && dimen.length() > 2) {
            String value = dimen.substring(0, dimen.length() - 2);
            String unit = dimen.substring(dimen.length() - 2, dimen.length());
            dimension = Integer.parseInt(value);
            if (unit.equalsIgnoreCase(KEY_DP)) {
                dimension *= DynamicIconUtil.sDpPixel;
            } else if (unit.equalsIgnoreCase(KEY_SP)) {
                dimension *= DynamicIconUtil.sSpPixel;
            }
        }
        return dimension;
    }

    /**
     * Assigns Typeface.DEFAULT first, so without a font name the style attribute is ignored. That
     * default also remains if Typeface.create throws. With a font name, create builds the family
     * with BOLD, ITALIC or BOLD_ITALIC, otherwise with NORMAL.
     */
    private void parseTypeFace(String font, String typeFace) {
        try {
            mTypeFace = Typeface.DEFAULT;
            if (font != null) {
                int style = Typeface.NORMAL;
                if (typeFace != null) {
                    if (KEY_TYPEFACE_BOLD.equalsIgnoreCase(typeFace)) {
                        style = Typeface.BOLD;
                    } else if (KEY_TYPEFACE_BOLD_ITALIC.equalsIgnoreCase(typeFace)) {
                        style = Typeface.BOLD_ITALIC;
                    } else if (KEY_TYPEFACE_ITALIC.equalsIgnoreCase(typeFace)) {
                        style = Typeface.ITALIC;
                    }
                }
                mTypeFace = Typeface.create(font, style);
            }
        } catch (Exception e) {
            Logger.e(TAG, "parse parseTypeFace error, font = " + font
                    + ", typeFace = " + typeFace
                    + ", exception = " + e.getMessage());
        }
    }

    /**
     * White is set before parsing, so a value that Color.parseColor rejects, such as an unknown
     * name, leaves the default in place.
     */
    private void parseTextColor(String textColor) {
        try {
            mTextColor = DEFAULT_TEXT_COLOR;
            if (textColor != null) {
                mTextColor = Color.parseColor(textColor);
            }
        } catch (Exception e) {
            Logger.e(TAG, "parse parseTextColor error, color = " + textColor
                    + ", exception = " + e.getMessage());
        }
    }

    /**
     * Reset to 0 before parsing, so a failed parse leaves no shadow offset rather than an older
     * value.
     */
    private void parseShadowLayerX(String shadowLayerX) {
        try {
            mShadowLayerX = 0f;
            mShadowLayerX = parseDimen(shadowLayerX);
        } catch (Exception e) {
            Logger.e(TAG, "parse parseShadowLayerX error, shadowLayerX = " + shadowLayerX
                    + ", exception = " + e.getMessage());
        }
    }

    /**
     * Uses the same reset-then-parse pattern as the X offset, so a failure gives 0.
     */
    private void parseShadowLayerY(String shadowLayerY) {
        try {
            mShadowLayerY = 0f;
            mShadowLayerY = parseDimen(shadowLayerY);
        } catch (Exception e) {
            Logger.e(TAG, "parse parseShadowLayerY error, shadowLayerY = " + shadowLayerY
                    + ", exception = " + e.getMessage());
        }
    }

    /**
     * Reset to 0 first, so a missing or bad radius leaves no blur radius.
     */
    private void parseShadowLayerRadius(String shadowLayerRadius) {
        try {
            mShadowLayerRadius = 0f;
            mShadowLayerRadius = parseDimen(shadowLayerRadius);
        } catch (Exception e) {
            Logger.e(TAG, "parse parseShadowLayerRadius error, shadowLayerRadius = " + shadowLayerRadius
                    + ", exception = " + e.getMessage());
        }
    }

    /**
     * Starts from the parsed color or opaque black. When alpha lies in 0..1, it replaces the top
     * byte: alpha 0.5 gives (int) 127.5 = 127, so 0x7F000000 is added to the masked RGB. An
     * out-of-range alpha leaves the color's own alpha.
     */
    private void parseShadowLayerColor(String shadowLayerColor, String shadowLayerAlpha) {
        try {
            if (shadowLayerColor != null) {
                mShadowLayerColor = Color.parseColor(shadowLayerColor);
            } else {
                mShadowLayerColor = DEFAULT_SHADOW_COLOR;
            }

            if (shadowLayerAlpha != null) {
                float alpha = Float.parseFloat(shadowLayerAlpha);
                if (alpha <= 1f && alpha >= 0f) {
                    int alphaValue = (int) (255 * alpha);
                    // Clearing the alpha byte first makes the addition below behave like a bitwise
                    // OR. At alpha 1, 255 << 24 is negative but still puts 0xFF in the top byte.
                    mShadowLayerColor &= 0x00ffffff;
                    mShadowLayerColor += (alphaValue << 24);
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "parse parseShadowLayerColor error, color =" + shadowLayerColor
                    + ", alpha = " + shadowLayerAlpha + ", exception = " + e.getMessage());

            // Any failure, in either the color or the alpha, falls back to opaque black. This also
            // discards a color that parsed before a bad alpha.
            mShadowLayerColor = DEFAULT_SHADOW_COLOR;
        }
    }
}

/*
 * Turns seal timestamp settings into display text and rendering inputs. getFormatText renders a
 * Date in one of ten numbered styles; styles 9 and 10 spell numbers in Chinese characters through
 * the two private digit helpers. The position, font name, font size and color helpers map stored
 * configuration values to labels and list the values each setting accepts. The font and color
 * converters turn a font name into a font file path or Typeface, and a stored color into an
 * Android color int. All methods are static and keep no state between calls.
 */
package com.quasadex.pdf.seal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 时间展示相关的方法。
 */
public class TimeShowUtil {
    /**
     * Spells each decimal digit on its own with no place units, the way years are read; for
     * example 305 becomes 三〇五. The value must be non-negative, because a '-' character would make
     * Integer.parseInt throw.
     */
    private static String getYearCharacter(Integer value) {
        String ret = "";
        String[] characters = new String[10];
        characters[0] = "〇";
        characters[1] = "一";
        characters[2] = "二";
        characters[3] = "三";
        characters[4] = "四";
        characters[5] = "五";
        characters[6] = "六";
        characters[7] = "七";
        characters[8] = "八";
        characters[9] = "九";

        String valueString = value.toString();
        char[] ch = valueString.toCharArray();
        for (char digit : ch) {
            String str = String.valueOf(digit);
            int num = Integer.parseInt(str);
            ret += characters[num];
        }
        return ret;
    }

    /**
     * Spells a one- or two-digit value with the tens unit 十, the way months, days, hours, minutes
     * and seconds are read: 7 gives 七, 10 gives 十, 12 gives 十二, 25 gives 二十五 and 0 gives 〇. A
     * value of three or more digits matches neither branch and yields an empty string.
     */
    private static String getNonYearCharacter(Integer value) {
        String ret = "";
        String[] charactersUnit = new String[]{"〇", "一", "二", "三", "四", "五", "六", "七", "八", "九"};
        String[] charactersDecade = new String[]{"", "十", "二十", "三十", "四十", "五十", "六十", "七十", "八十", "九十"};

        String valueString = value.toString();
        if (1 == valueString.length()) {
            int v = Integer.parseInt(valueString);
            ret = charactersUnit[v];
        } else if (2 == valueString.length()) {
            char[] ch = valueString.toCharArray();
            // 前一位的数字作为索引下标，从charactersDecade字符串中获取十位可读形式
            if ('0' == ch[1]) {

                // Reached for 10, 20 … 90. Only the tens form is used, so 30 reads 三十 rather than
                // 三十〇.
                int num = Integer.parseInt(String.valueOf(ch[0]));
                ret = charactersDecade[num];
            } else {
                int num0 = Integer.parseInt(String.valueOf(ch[0]));
                int num1 = Integer.parseInt(String.valueOf(ch[1]));
                ret = charactersDecade[num0] + charactersUnit[num1];
            }
        }

        return ret;
    }

    /**
     * 对时间字符串进行格式化
     *
     * @param formatValue 要使用的格式, 取值范围见{@link #getSupportFormatValue()}
     * @param date        要进行格式化的日期值
     * @return 格式化后的时间字符串
     */
    public static String getFormatText(int formatValue, Date date) {

        String formatText;
        // Styles 1-4 use Chinese unit characters and styles 5-8 use hyphens and colons. Styles 1,
        // 2, 5 and 6 drop leading zeros, while 3, 4, 7 and 8 pad to two digits. Even styles add
        // the time on a 24-hour clock. For month 3, day 5 and time 14:07:09, style 2 ends in
        // 3月5日14时7分9秒 and style 8 ends in -03-05 14:07:09.
        switch (formatValue) {
            case 1: {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy年M月d日", Locale.CHINA);
                formatText = sdf.format(date);
                break;
            }
            case 2: {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy年M月d日H时m分s秒", Locale.CHINA);
                formatText = sdf.format(date);
                break;
            }
            case 3: {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);
                formatText = sdf.format(date);
                break;
            }
            case 4: {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日HH时mm分ss秒", Locale.CHINA);
                formatText = sdf.format(date);
                break;
            }
            case 5: {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d", Locale.CHINA);
                formatText = sdf.format(date);
                break;
            }
            case 6: {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d H:m:s", Locale.CHINA);
                formatText = sdf.format(date);
                break;
            }
            case 7: {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                formatText = sdf.format(date);
                break;
            }
            case 8: {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                formatText = sdf.format(date);
                break;
            }
            case 9: {
                // Calendar.getInstance uses the default time zone, as SimpleDateFormat does by
                // default, so the character styles show the same local fields as the numeric ones.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH) + 1;
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                calendar.get(Calendar.HOUR);
                calendar.get(Calendar.MINUTE);
                calendar.get(Calendar.SECOND);
                // Date only, in character form: month 3 and day 25 read 三月二十五日.
                formatText = getYearCharacter(year) + "年" + getNonYearCharacter(month) + "月" + getNonYearCharacter(day) + "日";
                break;
            }
            case 10: {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH) + 1;
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                // HOUR_OF_DAY runs 0-23, so 14 o'clock reads 十四时 and midnight reads 〇时. Minutes
                // and seconds use the same two-digit spelling, so 7 minutes reads 七分.
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);
                int second = calendar.get(Calendar.SECOND);
                formatText = getYearCharacter(year) + "年" + getNonYearCharacter(month) + "月" + getNonYearCharacter(day) + "日" +
                        getNonYearCharacter(hour) + "时" + getNonYearCharacter(minute) + "分" + getNonYearCharacter(second) + "秒";
                break;
            }
            // Any style without its own case, including 0 or negative values, gets the style-1
            // pattern instead of failing.
            default: {//默认类型
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy年M月d日", Locale.CHINA);
                formatText = sdf.format(date);
                break;
            }
        }
        return formatText;
    }

    /**
     * 获得所有支持的时间格式类别
     *
     * @return 时间格式类别值列表
     */
    public static int[] getSupportFormatValue() {
        // Lists exactly the ten style numbers that have their own case in getFormatText. A new
        // array is built on every call.
        int[] support = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        return support;
    }

    /**
     * 从时间字符串中获取位置配置的值
     *
     * @param confValue 时间格式的字符串
     * @return 位置名称
     */
    public static String getPositionText(String confValue) {
        // Returns the input itself when it exactly equals one of the nine positions; otherwise it
        // returns the fixed unsupported label. A null input matches nothing, because
        // String.equals(null) is false.
        for (String text : getSupportPositionValue()) {
            if (text.equals(confValue)) {
                return text;
            }
        }
        return "不支持的配置";
    }

    /**
     * 获得所有支持的时间显示位置
     *
     * @return 支持的位置列表
     */
    public static String[] getSupportPositionValue() {
        String[] support = {"居上", "居中", "居下",
                "左上", "左中", "左下",
                "右上", "右中", "右下"};
        return support;
    }

    /**
     * 把时间字符串中的字体名称转换为中文的自解释字符串
     *
     * @param confValue 时间字符串中的字体名称
     * @return 中文的自解释字符串(目前与字体的名称相同)
     */
    public static String getFontNameText(String confValue) {
        // Matching is exact and case-sensitive against the seven names, so "Times New Roman" with
        // a capital N is not recognised. The label returned is the name itself.
        for (String text : getSupportFontNameValue()) {
            if (text.equals(confValue)) {
                return text;
            }
        }
        return "不支持的配置";
    }

    /**
     * 获得所有支持的时间字体名称
     *
     * @return 支持的字体名称列表
     */
    public static String[] getSupportFontNameValue() {
        String[] support = {"宋体", "黑体", "楷体_GB2312", "仿宋_GB2312",
                "隶书", "幼圆", "Times new Roman",
        };
        return support;
    }

    /**
     * 根据时间字体名字获取Typeface类型的字体属性
     *
     * @param context  上下文
     * @param fontName 字体名称
     * @return 设置好的Typeface类型的字体属性
     */
    public static Typeface getFontNameTypeface(Context context, String fontName) {

        // Maps each supported name to a file under fonts/ in the same way getFontPathByName does.
        // Unknown names fall back to the 宋体 file, and a null name makes the String switch throw
        // NullPointerException.
        String fontPath = "fonts/";
        switch (fontName) {
            case "宋体": {
                fontPath += "simsun.ttc";
                break;
            }
            case "黑体": {
                fontPath += "simhei.ttf";
                break;
            }
            case "楷体_GB2312": {
                fontPath += "simkai.ttf";
                break;
            }
            case "仿宋_GB2312": {
                fontPath += "simfang.ttf";
                break;
            }
            case "隶书": {
                fontPath += "SIMLI.TTF";
                break;
            }
            case "幼圆": {
                fontPath += "SIMYOU.TTF";
                break;
            }
            case "Times new Roman": {
                fontPath += "times.ttf";
                break;
            }
            default: {
                fontPath += "simsun.ttc";
            }
        }

        Typeface fontFace = null;
        try {
            // The file is read from the external storage root rather than from app assets, for
            // example <root>/fonts/simhei.ttf for 黑体. If createFromFile throws a RuntimeException,
            // it is only printed and null is returned, so callers must handle a null Typeface.
            fontFace = Typeface.createFromFile(Environment.getExternalStorageDirectory().getPath() + File.separator + fontPath);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return fontFace;
    }

    /**
     * 根据字体名称获取字体文件的相对路径
     *
     * @param fontName 字体名称
     * @return 字体文件的相对路径
     */
    public static String getFontPathByName(String fontName) {
        // Returns the same relative path that getFontNameTypeface opens, without the storage root,
        // so the two switches must stay in step. Unknown names also yield fonts/simsun.ttc.
        String fontPath = "fonts/";

        switch (fontName) {
            case "宋体": {
                fontPath += "simsun.ttc";
                break;
            }
            case "黑体": {
                fontPath += "simhei.ttf";
                break;
            }
            case "楷体_GB2312": {
                fontPath += "simkai.ttf";
                break;
            }
            case "仿宋_GB2312": {
                fontPath += "simfang.ttf";
                break;
            }
            case "隶书": {
                fontPath += "SIMLI.TTF";
                break;
            }
            case "幼圆": {
                fontPath += "SIMYOU.TTF";
                break;
            }
            case "Times new Roman": {
                fontPath += "times.ttf";
                break;
            }
            default: {
                fontPath += "simsun.ttc";
            }
        }
        return fontPath;
    }

    /**
     * 时间字体大小的显示文本
     *
     * @param fontSize 服务器端配置的时间字体大小
     * @return 用户能够看到的时间字体大小（0为自动）
     */
    public static String getFontSizeText(int fontSize) {
        // 0 is the automatic size and shows 自动. Every other value, including values not in
        // getSupportFontSizeValue, is shown as its plain decimal number.
        if (fontSize == 0) {
            return "自动";
        } else {
            return String.format("%d", fontSize);
        }
    }

    /**
     * 获得所有支持的时间字体大小
     *
     * @return 支持的字体大小列表
     */
    public static int[] getSupportFontSizeValue() {
        // 0 comes first as the automatic entry that getFontSizeText names; the remaining entries
        // are fixed sizes from 8 to 28.
        int[] support = {0, 8, 9, 10, 12, 14, 16, 18, 20, 22, 24, 26, 28
        };
        return support;
    }

    /**
     * 获取时间字体颜色值对应的颜色名称
     *
     * @param confValue 服务器端配置好的时间字体的颜色值
     * @return 颜色名称
     */
    public static String getFontColorText(int confValue) {
        // Stored colors keep red in the low byte and blue in the high byte, so 255 is 红色 and
        // 16711680 (0xFF0000) is 蓝色. The map is rebuilt on every call, and any value without an
        // entry, including one with bits above the low 24 set, gets the unsupported label.
        Map<Integer, String> colorMap = new HashMap<>();
        colorMap.put(0, "黑色");
        colorMap.put(8388608, "深蓝色");
        colorMap.put(32768, "绿色");
        colorMap.put(8421376, "蓝绿色");
        colorMap.put(128, "褐红色");
        colorMap.put(8388736, "紫色");
        colorMap.put(32896, "黄褐色");
        colorMap.put(8421504, "灰色");
        colorMap.put(12632256, "银色");
        colorMap.put(16711680, "蓝色");
        colorMap.put(65280, "绿黄色");
        colorMap.put(16776960, "浅绿色");
        colorMap.put(255, "红色");
        colorMap.put(16711935, "紫红色");
        colorMap.put(65535, "黄色");
        colorMap.put(16777215, "白色");
        String ret = colorMap.get(confValue);
        if (ret != null) {
            return ret;
        }
        return "不支持的配置";
    }

    /**
     * 获得所有支持的时间颜色值
     *
     * @return 支持的颜色列表
     */
    public static int[] getSupportFontColorValue() {
        // Holds the same sixteen values as the map in getFontColorText, in the same order, so
        // every listed value has a name.
        int[] support = {
                0
                , 8388608
                , 32768
                , 8421376
                , 128
                , 8388736
                , 32896
                , 8421504
                , 12632256
                , 16711680
                , 65280
                , 16776960
                , 255
                , 16711935
                , 65535
                , 16777215
        };
        return support;
    }

    /**
     * 将服务器配置的颜色值转换为RGB标准值
     *
     * @param confColor 服务器端配置的时间颜色
     * @return 标准的RGB颜色值
     */
    public static int convertColorToRGB(int confColor) {
        // Swaps the low and high bytes into Android's order and drops the top byte. Stored 255
        // becomes Color.rgb(255, 0, 0), opaque red 0xFFFF0000, and stored 0xFF0000 becomes opaque
        // blue; Color.rgb always sets alpha to 0xFF.
        int red = (confColor & 0x00ff0000) >> 16;
        int green = (confColor & 0x0000ff00) >> 8;
        int blue = (confColor & 0x000000ff);
        return Color.rgb(blue, green, red);
    }
}

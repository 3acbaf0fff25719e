/*
 * Lenient conversions from strings and numbers to primitives, colours, enums, pixel sizes and
 * URL-style slugs. Most parse methods wrap a single library parse call in a catch-all, so bad
 * input falls back to a default instead of throwing. Colour helpers work through
 * android.graphics.Color, size helpers through TypedValue with the display metrics, and slugString
 * relies on remapInternationalCharToAscii for non-ASCII characters. All methods are static and
 * keep no state.
 */
package com.evrorex.service.util;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.config.transfer.enums.ShellType;
import com.evrorex.ui.activities.BaseActivity;

public class ConvertHelper
{
    /**
     * Null or unparsable input gives 0f.
     */
    public static float stringToFloat(String floatValue)
    {
        return stringToFloat(floatValue, 0f);
    }

    public static boolean isEmpty(String data)
    {
        return data == null || data.length() == 0;
    }

    /**
     * Float.valueOf throws NumberFormatException on bad text and NullPointerException on null;
     * both fall back to the default.
     */
    public static float stringToFloat(String floatValue, float floatDefault)
    {
        float value = floatDefault;

        try
        {
            value = Float.valueOf(floatValue);
        }
        catch (Exception e)
        {
        }

        return value;
    }

    /**
     * Converts through the decimal string form. A value beyond float range becomes infinity rather
     * than the default.
     */
    public static float doubleToFloat(double doubleValue, float floatDefault)
    {
        float value = floatDefault;

        try
        {
            value = Float.valueOf(String.valueOf(doubleValue));
        }
        catch (Exception e)
        {
        }

        return value;
    }

    public static double stringToDouble(String doubleValue, double doubleDefault)
    {
        double value = doubleDefault;

        try
        {
            value = Double.valueOf(doubleValue);
        }
        catch (Exception e)
        {
        }

        return value;
    }

    /**
     * Integer.parseInt rejects null, blank text and values outside int range; for example
     * "3000000000" returns the default.
     */
    public static int stringToInt(String intValue, int intDefault)
    {
        int value = intDefault;

        try
        {
            value = Integer.parseInt(intValue);
        }
        catch (Exception e)
        {
        }

        return value;
    }

    /**
     * Works the same as stringToInt, but returns the result boxed.
     */
    public static Integer stringToInteger(String intValue, int intDefault)
    {
        Integer value = intDefault;

        try
        {
            value = Integer.parseInt(intValue);
        }
        catch (Exception e)
        {
        }

        return value;
    }

    /**
     * Works like stringToInt, but accepts the full long range.
     */
    public static long stringToLong(String longValue, long longDefault)
    {
        long value = longDefault;

        try
        {
            value = Long.parseLong(longValue);
        }
        catch (Exception e)
        {
        }

        return value;
    }
    
    public static int test()
    {
        return -256;
    }

    /**
     * The default is fully transparent white, with alpha 0.
     */
    public static int hexToDecimal(String value)
    {
        int defaultColor = Color.argb(0, 255, 255, 255);
        
        return hexToDecimal(value, defaultColor);
    }

    /**
     * Accepts "#" and "0x" prefixes and surrounding spaces. Six digits are read as RRGGBB with
     * alpha 255; eight are read as RRGGBBAA, with alpha last. For example, "#FF8000" gives
     * argb(255, 255, 128, 0). Any other length yields opaque black, and non-hex digits yield the
     * default.
     */
    public static int hexToDecimal(String value, int defaultColor)
    {
        if (value == null)
            return defaultColor;
        
        int color;
        
        try
        {
            value = value.replace("#", "");
            value = value.replace("0x", "");
            value = value.trim();

            int red = 0x00;
            int green = 0x00;
            int blue = 0x00;
            int alpha = 0xFF;

            if (value.length() == 6)
            {
                red = Integer.parseInt(value.substring(0, 2), 16);
                green = Integer.parseInt(value.substring(2, 4), 16);
                blue = Integer.parseInt(value.substring(4, 6), 16);
            }
            else if (value.length() == 8)
            {
                red = Integer.parseInt(value.substring(0, 2), 16);
                green = Integer.parseInt(value.substring(2, 4), 16);
                blue = Integer.parseInt(value.substring(4, 6), 16);
                alpha = Integer.parseInt(value.substring(6, 8), 16);
            }

            color = Color.argb(alpha, red, green, blue);
        }
        catch (NumberFormatException e)
        {
            color = defaultColor;
        }

        return color;
    }
    
    /**
     * Scales each colour channel by the factor, clamped to 0..1, and keeps alpha; for example, red
     * 200 at 0.5 becomes 100.
     */
    public static int darkerColor(int color, float factor)
    {
        int      a = Color.alpha(color);
        int      r = Color.red(color);
        int      g = Color.green(color);
        int      b = Color.blue(color);
        
        if (factor > 1.0f)
            factor = 1.0f;
        if (factor < 0.0f)
            factor = 0.0f;
        
        return Color.argb(a,
                Math.max((int) (r * factor), 0),
                Math.max((int) (g * factor), 0), 
                Math.max((int) (b * factor), 0));
    }

    /**
     * Recognises true/false, 1/0, t/f, y/n and yes/no, ignoring case, while null or empty text
     * gives the default. Any other text goes to Boolean.parseBoolean, which yields false rather
     * than the default.
     */
    public static boolean stringToBoolean(String booleanString, boolean booleanDefault)
    {
        boolean value = booleanDefault;
        
        try
        {
            if (booleanString == null || "".equals(booleanString))
            {
                value = booleanDefault;
            }
            else if ("true".equalsIgnoreCase(booleanString))
            {
                value = true;
            }
            else if ("false".equalsIgnoreCase(booleanString))
            {
                value = false;
            }
            else if ("1".equalsIgnoreCase(booleanString))
            {
                value = true;
            }
            else if ("0".equalsIgnoreCase(booleanString))
            {
                value = false;
            }
            else if ("T".equalsIgnoreCase(booleanString))
            {
                value = true;
            }
            else if ("F".equalsIgnoreCase(booleanString))
            {
                value = false;
            }
            else if ("y".equalsIgnoreCase(booleanString))
            {
                value = true;
            }
            else if ("n".equalsIgnoreCase(booleanString))
            {
                value = false;
            }
            else if ("yes".equalsIgnoreCase(booleanString))
            {
                value = true;
            }
            else if ("no".equalsIgnoreCase(booleanString))
            {
                value = false;
            }
            else
                value = Boolean.parseBoolean(booleanString);
        }
        catch (Exception e)
        {
        }
        
        return value;
    }
    
    /**
     * The int cast truncates: at density 1.5, 10dip gives 15 and 3dip gives 4.5, which becomes 4.
     */
    public static int pixelsFromDip(float dip, Context context)
    {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }
    
	public static int pixelsFromDip(float dip, BaseActivity baseActivity) 
	{
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, baseActivity.getResources().getDisplayMetrics());
	}

    /**
     * Sp units also apply the user's font scale before truncation.
     */
    public static int pixelsFromSp(float sp, BaseActivity baseActivity)
    {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, baseActivity.getResources().getDisplayMetrics());
    }

    public static int pixelsFromPt(float pt, BaseActivity baseActivity)
    {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, pt, baseActivity.getResources().getDisplayMetrics());
    }
    
    /**
     * The enum name must match exactly. Because Throwable is caught, a null module or null type
     * also gives unknown.
     */
    public static SLModuleType getModuleType(Modules module)
    {
        SLModuleType value = SLModuleType.unknown;
        
        try
        {
            value = SLModuleType.valueOf(module.getModuleType());
        }
        catch (Throwable e)
        {
        }

        return value;
    }
    
    /**
     * The "shellType" entry is lowercased before lookup. A missing, invalid, non-string or
     * "unknown" value all end as list.
     */
    public static ShellType getShellType(Modules module)
    {
        ShellType value = ShellType.list;
        
        if (module.getGenericDictionary() != null && module.getGenericDictionary().containsKey("shellType"))
        try
        {
            value = ShellType.valueOf(((String) module.getGenericDictionary().get("shellType")).toLowerCase());
        }
        catch (Throwable e)
        {
        }

        if (value == ShellType.unknown)
        {
            value = ShellType.list;
        }

        return value;
    }

    /**
     * Each pair of hex digits becomes one char with a code from 0 to 255. An odd length or a
     * non-hex digit makes the method return its input unchanged.
     */
    public static String decodeHexString(String hex)
    {
        String result = hex;

        try
        {
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < hex.length(); i += 2)
            {
                String hexChar = hex.substring(i, i + 2);
                int hexval = Integer.parseInt(hexChar, 16);
                sb.append((char) hexval);
            }

            result = sb.toString();
        }
        catch (Exception ex)
        {

        }

        return result;
    }
    
    /**
     * Each char is cut to its low byte and written in hex without padding, so codes below 0x10
     * give a single digit; for example, code 10 gives "a".
     */
    public static String encodeString(String s)
    {        
        StringBuffer strBuff = new StringBuffer();
        
        for(int i = 0; i < s.length(); i++)
        {
            strBuff.append(Integer.toHexString((byte) s.charAt(i) & 0xFF));
        }
        
        return strBuff.toString();
    }

    /**
     * Lowercase ASCII letters and digits pass through, and uppercase letters are lowercased by
     * setting bit 0x20. A run of separators becomes one dash, never a leading one; non-ASCII
     * characters are remapped and anything else is dropped. For example, "Hello, World!" becomes
     * "hello-world".
     */
    public static String slugString(String s)
    {
        if (s == null)
            return "";

        final int maxlen = 80;
        int len = s.length();
        int i; 
        char c;
        StringBuilder sbuf = new StringBuilder();
        Boolean prevdash = false;

        for (i = 0; i < len; i++)
        { 
            c = s.charAt (i);
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))
            {
                sbuf.append(c);
                prevdash = false;
            }
            else if (c >= 'A' && c <= 'Z')
            {
                sbuf.append( (char) (c | 32));
                prevdash = false;
            }
            else if (c == ' ' || c == ',' || c == '.' || c == '/' || c == '\\' || c == '-' || c == '_' || c == '=')
            {
                if (!prevdash && sbuf.length() > 0)
                {
                    sbuf.append('-');
                    prevdash = true;
                }
            }
            else if (c >= 128)
            {
                int prevlen=sbuf.length();
                sbuf.append(remapInternationalCharToAscii(c));
                // A remap that returns "" leaves prevdash as it was, so a dropped character
                // doesn't split a run of separators into two dashes.
                if (prevlen!=sbuf.length()) prevdash=false;
            }
            // The loop stops after index 80, so at most 81 input characters are read.
            if(i == maxlen) break;
        }
        String output = sbuf.toString();
        // Drops a trailing dash left by separators at the end.
        if (prevdash)
            return output.substring(0, sbuf.length() - 1);
        else
            return output;
    }

    /**
     * Lowercases the character first, so uppercase accented letters map the same way. Unlisted
     * characters return "", which slugString then drops.
     */
    public static String remapInternationalCharToAscii(char c)
    {
        String s = ("" + c).toLowerCase();
        String source = "àåáâäãåą";
        if(source.contains(s))
        {
            return "a";
        }
        else if(("èéêëę").contains(s))
        {
            return "e";
        }
        else if(("ìíîïı").contains(s))
        {
            return "i";
        }
        else if(("òóôõöøőð").contains(s))
        {
            return "o";
        }
        else if(("ùúûüŭů").contains(s))
        {
            return "u";
        }
        else if(("çćčĉ").contains(s))
        {
            return "c";
        }
        else if(("żźž").contains(s))
        {
            return "z";
        }
        else if(("śşšŝ").contains(s))
        {
            return "s";
        }
        else if(("ñń").contains(s))
        {
            return "n";
        }
        else if(("ýÿ").contains(s))
        {
            return "y";
        }
        else if(("ğĝ").contains(s))
        {
            return "g";
        }
        else if(s.equals("ř"))
        {
            return "r";
        }
        else if(s.equals("ł"))
        {
            return "l";
        }
        else if(s.equals("đ"))
        {
            return "d";
        }
        else if(s.equals("ß"))
        {
            return "ss";
        }
        else if(s.equals("þ"))
        {
            return "th";
        }
        else if(s.equals("ĥ"))
        {
            return "h";
        }
        else if(s.equals("ĵ"))
        {
            return "j";
        }
        else
        {
            return "";
        }
    }


}

/*
 * Replaces a static field of Typeface, picked by name through reflection, with a font loaded from
 * the app's assets, so code that reads that field afterwards gets the custom font. Any failure is
 * caught and is printed only in developer mode.
 */
package com.selnevia.coderednext.font;

import android.content.Context;
import android.graphics.Typeface;

import com.selnevia.coderednext.CodeNext;

import java.lang.reflect.Field;

public class TypeFaceUtil {
    public static void overrideFont(Context context, String defaultFontNameToOverride, String customFontFileNameInAssets) {
        try {
            final Typeface customFontTypeface = Typeface.createFromAsset(context.getAssets(), customFontFileNameInAssets);
            final Field defaultFontTypefaceField = Typeface.class.getDeclaredField(defaultFontNameToOverride);
            defaultFontTypefaceField.setAccessible(true);
            defaultFontTypefaceField.set(null, customFontTypeface);
        } catch (Exception e) {
            if (CodeNext.DEVELOPER_MODE) {
                e.printStackTrace();
            }
        }
    }
}

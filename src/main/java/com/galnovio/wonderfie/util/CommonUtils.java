/*
 * Static helpers that keep no state of their own: MD5 hex hashing, reflective class and method
 * lookup, conversion between org.json values and Java maps and lists, lenient typed reads that
 * fall back to defaults, dp/px conversion, media store notifications, text measurement, sizing
 * list and grid views to their content, and a few window and cursor tweaks. Most methods catch
 * their own exceptions and then return null or a default, or do nothing, so callers must check
 * results rather than rely on exceptions. mapToJson and listToJsonArray call each other to convert
 * nested structures.
 */
package com.galnovio.wonderfie.util;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.galnovio.wonderfie.log.AppLog;

public class CommonUtils {

    private static final String[] imageExtensions = {"gif", "png"};

    /**
     * Returns the 32-character lower-case hex MD5 of the bytes, or null if the digest cannot be
     * created.
     */
    public static String md5Hex(byte[] data) {
        char hexDigits[] = {
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                'a', 'b', 'c', 'd', 'e', 'f'
        };
        String md5 = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(data);

            //获取密文(密文会有负数)
            byte[] digest = messageDigest.digest();
            char str[] = new char[16 * 2];
            int k = 0;
            for (int i = 0; i < 16; i++) {
                byte byte0 = digest[i];
                // The byte is sign-extended to int, so the mask after the shift keeps only the
                // high nibble; for byte 0xA5 this gives 'a', and the next line gives '5'.
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }
            md5 = new String(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return md5;
    }

    /**
     * Class.forName also runs the class's static initializers, so a probe has that side effect;
     * any Exception, including ClassNotFoundException, gives false.
     */
    public static boolean isClassAvailable(String className) {
        boolean isAvailable = false;
        try {
            Class.forName(className);
            isAvailable = true;
        } catch (Exception ex) {
            isAvailable = false;
        }
        return isAvailable;
    }

    /**
     * getMethod finds public methods only, including inherited ones; a missing method gives null
     * instead of an exception.
     */
    public static Method findMethod(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
        try {
            return clazz.getMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException e) {
            return null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Logs every call at warn level; returns null both when invocation fails and when the method
     * is void or returns null, so callers cannot tell these cases apart.
     */
    public static Object invokeMethod(Method method, Object instance, Object... args) {
        try {
            AppLog.warn(CommonUtils.class, "method:" + method);
            return method.invoke(instance, args);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Shallow copy: nested JSONObject and JSONArray values are stored as they are, not converted
     * to maps or lists.
     */
    public static Map<String, Object> jsonToMap(JSONObject jsonObject) {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> names = jsonObject.keys();
        while (names.hasNext()) {
            String name = names.next();
            try {
                map.put(name, jsonObject.get(name));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    /**
     * Nested maps and lists are converted recursively through mapToJson and this method; other
     * elements, including null, go into the array unchanged. The casts are unchecked, so a map
     * with non-String keys fails only at runtime.
     */
    private static JSONArray listToJsonArray(List<Object> list) {
        JSONArray array = new JSONArray();
        if (list != null) {
            for (Object obj : list) {
                if (obj != null && obj instanceof Map<?, ?>) {
                    array.put(mapToJson((Map<String, Object>) obj));
                } else if (obj != null && obj instanceof List<?>) {
                    array.put(listToJsonArray((List<Object>) obj));
                } else {
                    array.put(obj);
                }
            }
        }
        return array;
    }

    /**
     * Converts each entry with the same rules as listToJsonArray; an entry whose put throws is
     * logged and left out, and the remaining entries are still added.
     */
    public static JSONObject mapToJson(Map<String, Object> map) {
        JSONObject object = new JSONObject();
        if (map != null) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                if (entry.getValue() != null && entry.getValue() instanceof Map<?, ?>) {
                    try {
                        object.put(entry.getKey(), mapToJson((Map<String, Object>) entry.getValue()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (entry.getValue() != null && entry.getValue() instanceof List<?>) {
                    try {
                        object.put(entry.getKey(), listToJsonArray((List<Object>) entry.getValue()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        object.put(entry.getKey(), entry.getValue());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return object;
    }

    public static int getDefaultPaddingPx(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // 12 dp rounded to the nearest pixel; at density 2.0 this is (int) 24.5 = 24.
        return (int) (12f * dm.density + 0.5f);
    }

    public static int dpToPx(Context context, float dp) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Adding 0.5 before truncating rounds to nearest for positive values; 10 dp at density
        // 1.75 gives (int) 18.0 = 18.
        return (int) (dp * dm.density + 0.5f);
    }

    public static float pxToDp(Context context, float px) {
        // Rounds to a whole dp even though the result is a float; 25 px at density 2.0 gives (int)
        // 13.0 = 13.
        px = (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
        return px;

    }

    public static void setGrayFilter(ImageView image) {
        // MULTIPLY with a mid-gray scales each color channel by 0x88/0xFF, about 53%, which
        // darkens the image.
        image.setColorFilter(0XFF888888, PorterDuff.Mode.MULTIPLY);
    }

    public static void resetColorFilter(ImageView image) {
        // Multiplying by opaque white leaves the colors unchanged; the color filter is replaced,
        // not removed.
        image.setColorFilter(0XFFFFFFFF, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Returns the default only when the key is absent or reading it throws; a present key is
     * returned even if its value is empty.
     */
    public static String optString(JSONObject source, String key, String defValue) {
        try {
            if (source.has(key)) {
                return source.getString(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defValue;
    }

    /**
     * A null value makes toString throw, which is caught, so null, missing and empty values all
     * give the default.
     */
    public static String getString(Map<String, Object> source, String key, String defValue) {
        try {
            if (source.containsKey(key)) {
                String temp = source.get(key).toString();
                if (!TextUtils.isEmpty(temp)) {
                    return temp;
                }
            }
        } catch (Exception e) {
            AppLog.debug(CommonUtils.class, "get value error:" + key);
        }
        return defValue;
    }

    public static int optInt(JSONObject source, String key, int defValue) {
        try {
            if (source.has(key)) {
                return source.getInt(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defValue;
    }

    /**
     * A value whose string form is not an integer, such as "3.5", throws inside Integer.valueOf
     * and gives the default.
     */
    public static int getInt(Map<String, Object> source, String key, int defValue) {
        try {
            if (source.containsKey(key)) {
                String temp = source.get(key).toString();
                if (!TextUtils.isEmpty(temp)) {
                    return Integer.valueOf(temp);
                }
            }
        } catch (Exception e) {
            AppLog.debug(CommonUtils.class, "get value error:" + key);
        }
        return defValue;
    }

    /**
     * Missing keys and read failures give 0, so a stored 0 cannot be told apart from an absent
     * key.
     */
    public static long optLong(JSONObject source, String key) {
        try {
            if (source.has(key)) {
                return source.getLong(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static long getLong(Map<String, Object> source, String key) {
        try {
            if (source.containsKey(key)) {
                String temp = source.get(key).toString();
                if (!TextUtils.isEmpty(temp)) {
                    return Long.valueOf(temp);
                }
            }
        } catch (Exception e) {
            AppLog.debug(CommonUtils.class, "get value error:" + key);
        }
        return 0;
    }

    /**
     * Missing keys and read failures give 20, not 0.
     */
    public static double optDouble(JSONObject source, String key) {
        try {
            if (source.has(key)) {
                return source.getDouble(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 20;
    }

    /**
     * The default is 0, as in getLong; a non-numeric string gives 0 through the caught exception.
     */
    public static float getFloat(Map<String, Object> source, String key) {
        try {
            if (source.containsKey(key)) {
                String temp = source.get(key).toString();
                if (!TextUtils.isEmpty(temp)) {
                    return Float.valueOf(temp);
                }
            }
        } catch (Exception e) {
            AppLog.debug(CommonUtils.class, "get value error:" + key);
        }
        return 0;
    }

    /**
     * Never returns null: a missing key or a non-array value gives a new empty array.
     */
    public static JSONArray optJSONArray(JSONObject source, String key) {
        try {
            if (source.has(key)) {
                return source.getJSONArray(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONArray();
    }

    /**
     * Never returns null: a missing key or a non-object value gives a new empty object.
     */
    public static JSONObject optJSONObject(JSONObject source, String key) {
        try {
            if (source.has(key)) {
                return source.getJSONObject(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    public static void notifyVideoAdded(Context context, String[] paths, long[] duration) {
        try {
            // If sending this broadcast throws, the catch block asks the media scanner to scan the
            // given paths instead.
            Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory()));
            context.sendBroadcast(intent);

        } catch (Exception e) {
            // One MIME type is passed for all paths; for more than one path the array is shorter
            // than paths.
            String[] supportMimeType = new String[1];
            for (int i = 0; i < supportMimeType.length; i++) {
                supportMimeType[i] = "video/mp4";
            }
            MediaScannerConnection.scanFile(context, paths, supportMimeType, new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                }
            });
        }

        try {
            ContentValues values = new ContentValues();
            // Only the first path and the first duration are inserted; empty arrays throw here and
            // the exception is caught and logged.
            values.put(MediaStore.Video.VideoColumns.DATA, paths[0]);
            final ContentResolver resolver = context.getContentResolver();
            values.put("mime_type", "video/mp4");
            values.put(MediaStore.Video.VideoColumns.DURATION, duration[0]);
            resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void notifyImageAdded(Context context, String[] paths, boolean active) {
        try {
            Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory()));
            context.sendBroadcast(intent);

        } catch (Exception e) {
            // A null MIME type array leaves the scanner to infer each file's type.
            MediaScannerConnection.scanFile(context, paths, null, new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                }
            });
        }

        // The insert runs only when active is true, and it records only paths[0], always as
        // image/jpeg.
        if (active) {
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, paths[0]);
                final ContentResolver resolver = context.getContentResolver();
                values.put("mime_type", "image/jpeg");
                resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static float getTextHeight(Paint paint) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // FontMetrics.top is negative (above the baseline), so bottom minus top is the full line
        // extent.
        float height = metrics.bottom - metrics.top;
        return height;
    }

    public static float getTextWidth(Paint paint, String str) {
        // Each glyph width is rounded up before summing, so widths 3.2 and 4.0 give 4 + 4 = 8; a
        // null or empty string gives 0.
        int iRet = 0;
        if (str != null && str.length() > 0) {
            int len = str.length();
            float[] widths = new float[len];
            paint.getTextWidths(str, widths);
            for (int j = 0; j < len; j++) {
                iRet += (int) Math.ceil(widths[j]);
            }
        }
        return iRet;
    }

    /**
     * Each letter is replaced by its alphabet position (a=1 … z=26) and other characters are kept;
     * "a1b" becomes "112" and returns 112. Anything left that is not a digit makes parseLong throw
     * NumberFormatException, which is not caught here.
     */
    public static long parseAlphaNumber(String content) {
        StringBuffer sb = new StringBuffer();
        if (content == null || "".equals(content)) {
            return 0;
        }
        // Lower-casing first is what makes c - 96 valid for capitals too: 'A' becomes 'a' (97),
        // giving 1.
        content = content.toLowerCase();
        char[] carray = content.toCharArray();
        for (int i = 0, l = carray.length; i < l; i++) {
            int c = (int) carray[i];
            if (String.valueOf(carray[i]).matches("[a-zA-Z]")) {
                sb.append(c - 96);
            } else {
                sb.append(carray[i]);
            }
        }
        return Long.parseLong(sb.toString());
    }

    public static void setGridViewHeight(GridView gridlView, int verticalSpacing) {
        ListAdapter adapter = gridlView.getAdapter();
        if (adapter == null) {
            return;
        }
        // pre-condition
        int totalRow = adapter.getCount();
        if (totalRow == 0) {
            return;
        }

        int rows = 0;
        // The row count assumes four columns and rounds up: 9 items give 2 + 1 = 3 rows.
        if (totalRow % 4 == 0) {
            rows = totalRow / 4;
        } else {
            rows = totalRow / 4 + 1;
        }
        AppLog.info(CommonUtils.class, "list rows:" + rows);
        // Only the first item is measured, so the height is right only if all items share that
        // height.
        View listItem = adapter.getView(0, null, gridlView);
        listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A measure spec of 0 is UNSPECIFIED with size 0, so the item reports its own wrapped
        // height.
        listItem.measure(0, 0);
        // With item height 100, spacing 10, 3 rows and padding 8 on top and bottom: 300 + 20 + 16
        // = 336.
        int totalHeight = listItem.getMeasuredHeight() * rows + verticalSpacing * (rows - 1) + gridlView.getPaddingTop() + gridlView.getPaddingBottom();

        ViewGroup.LayoutParams params = gridlView.getLayoutParams();
        // Only the existing layout params object is changed; the view picks up the new height at
        // its next layout pass.
        params.height = totalHeight;
    }

    public static void setListViewHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        // pre-condition
        int totalRow = adapter.getCount();
        if (totalRow > 0) {
            View listItem = adapter.getView(0, null, listView);
            listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            listItem.measure(0, 0);
            // Uses the first item's height for every row and adds no divider height.
            int totalHeight = listItem.getMeasuredHeight() * totalRow + listView.getPaddingTop() + listView.getPaddingBottom();

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalHeight;
        }
    }

    /**
     * A null list gives ""; elements are appended with String.valueOf, so [1, 2, 3] joined by ","
     * gives "1,2,3".
     */
    public static <T> String joinList(List<T> list, String splitChar) {
        StringBuffer sb = new StringBuffer();
        if (list != null) {
            int len = list.size();
            for (int i = 0; i < len; i++) {
                if (i > 0) {
                    sb.append(splitChar);
                }
                sb.append(list.get(i));
            }
        }
        return sb.toString();
    }

    /**
     * Consumes the iterator; the separator goes before every element except the first.
     */
    public static <T> String joinIterator(Iterator<T> iterator, String splitChar) {
        StringBuffer sb = new StringBuffer();
        if (iterator != null) {
            int i = 0;
            while (iterator.hasNext()) {
                if (i > 0) {
                    sb.append(splitChar);
                }
                sb.append(iterator.next());
                i++;
            }
        }
        return sb.toString();
    }

    /**
     * Returns null when the string is not a JSON array or the array is empty.
     */
    public static String randomJsonElement(String jsonStr) {
        String jsonElement = null;
        try {
            JSONArray jsonArray = new JSONArray(jsonStr);
            jsonElement = getRandomString(jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonElement;
    }

    private static String getRandomString(JSONArray array) {
        int length = array.length();
        if (length > 0) {
            try {
                Random random = new Random();
                // nextInt(length) picks uniformly from 0 to length - 1.
                int randomIndex = random.nextInt(length);
                return array.getString(randomIndex);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Null, empty and non-numeric strings give defaultValue, which may itself be null.
     */
    public static Integer parseIntegerOrDefault(String value, Integer defaultValue) {
        if (!TextUtils.isEmpty(value)) {
            try {
                return Integer.valueOf(value);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return defaultValue;
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public static void copyToClipboard(Context context, CharSequence text) {
        // API 11 and later use the content clipboard with a plain-text clip and a null label;
        // older versions use the text clipboard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            android.content.ClipboardManager mClipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            android.content.ClipData clip = android.content.ClipData.newPlainText(null, text);
            mClipboard.setPrimaryClip(clip);
        } else {
            android.text.ClipboardManager mClipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            mClipboard.setText(text);
        }
    }

    /**
     * Set the cursor color of {@link android.widget.EditText}.
     */
    public static void setCursorColor(EditText view, int color) {
        // Reads TextView's private cursor fields by reflection; if any field is missing on the
        // running platform, the Throwable catch leaves the cursor unchanged. The same tinted
        // drawable fills both entries of the two-element cursor array that is written into the
        // editor.
        Field f;
        try {
            f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            int cursorDrawableRes = f.getInt(view);

            f = TextView.class.getDeclaredField("mEditor");
            f.setAccessible(true);
            Object editor = f.get(view);
            f = editor.getClass().getDeclaredField("mCursorDrawable");
            f.setAccessible(true);
            if (cursorDrawableRes <= 0)
                return;
            Drawable drawable = view.getContext().getResources().getDrawable(cursorDrawableRes);
            if (drawable == null)
                return;
            drawable = BitmapUtils.tintDrawable(drawable, ColorStateList.valueOf(color));
            f.set(editor, new Drawable[]{drawable, drawable});

        } catch (Throwable ignored) {
        }
    }

    public static void setImmersiveMode(final Dialog dialog) {
        final Window window = dialog.getWindow();
        if (null != window) {
            // Hides only the navigation bar; the listener sets the flag again whenever the
            // visibility changes, so the bar hides again after the system shows it.
            final int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            window.getDecorView().setSystemUiVisibility(flags);
            window.getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    window.getDecorView().setSystemUiVisibility(flags);
                }
            });
        }
    }
}

/*
 * Saves the annotated fields of a printer object, and of the objects and arrays nested in it, into
 * SharedPreferences and reads them back. save walks every field of the class and its superclasses,
 * keeps those marked SaveDevice or SaveFunction as the flag selects, and writes booleans, floats,
 * ints, longs and Strings under keys joining the parent prefix, the annotation key and, for
 * arrays, the element index; nested objects recurse with the longer prefix. load walks the same
 * fields, rebuilds nested objects with no-arg constructors and uses annotation defaults for
 * missing keys, so both sides must build keys identically.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util;

import android.content.SharedPreferences;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.annotation.SaveDevice;
import jp.co.fenrovex.bsd.ad.sdk.core.annotation.SaveFunction;

/**
 * プリンタのint,boolean,float...その他を
 * 個別保存・読込します
 * <p>
 * このメソッドで保存されたデータとそれ以外で保存/読み込み
 * したデータは互換性がありません。<br>
 * プリンタ・機能設定の保存はこのユーティリティで統一してください。
 */
public class PrinterPreferencesUtil {

    /** 配列の再構築時にどの要素数の配列を復元するかを記憶しておくキー文字列の後ろに付ける */
    private static final String PREF_ARRAY_LENGTH = "_array_length";

    /**
     * プリンタを保存
     * <p/>
     * フィールドアノテーションSaveDevice(Function)の付いたメンバ変数を保存します。
     * <br>再帰構造を持つフィールドは保存できません。
     *
     * @param prefs   保存先
     * @param printer プリンタオブジェクト
     */
    public static void save(SharedPreferences prefs, Object printer) {
        // Null arguments are rejected before any editor is opened, so nothing is written.
        if (prefs == null || printer == null) {
            throw new IllegalArgumentException("prefs and printer cannot be null");
        }

        // Every write of the recursive walk goes into this one editor, so the values are published
        // together when apply is called.
        SharedPreferences.Editor editor = prefs.edit();

        // 3 = SaveDevice(1) | SaveFunction(2)
        save(editor, "", printer.getClass(), printer, 3);

        // apply updates the in-memory preferences at once and returns without waiting for the disk
        // write.
        editor.apply();
    }

    /**
     * 機能設定のみを保存
     *
     * @param prefs   保存先
     * @param printer プリンタオブジェクト
     * @see #save(SharedPreferences, Object)
     */
    public static void saveFunctionSettings(SharedPreferences prefs, Object printer) {
        if (prefs == null || printer == null) {
            throw new IllegalArgumentException("prefs and printer cannot be null");
        }

        // With flag 2 the SaveDevice fields are skipped, so values stored for them earlier stay as
        // they were.
        SharedPreferences.Editor editor = prefs.edit();

        // 2 = SaveFunction
        save(editor, "", printer.getClass(), printer, 2);

        editor.apply();
    }

    /**
     * プリンタ情報を再帰的に保存
     *
     * @param editor  保存先
     * @param prefix  キーの前に付けるString
     * @param clz     情報を保存するクラス
     * @param printer 保存するprinterオブジェクト
     * @param flag    保存対象の指定 (1: SaveDevice, 2: SaveFunction)
     */
    private static void save(SharedPreferences.Editor editor, String prefix, Class<?> clz, Object printer, int flag) {

        // Also guards the recursive calls; the public entry points have already checked their own
        // arguments.
        if (clz == null || printer == null) {
            throw new IllegalArgumentException();
        }

        // Scalar types are written directly under the prefix, which by now is the full key; a
        // top-level object never takes these branches. Primitive classes arrive only for non-array
        // fields, whose values field.get has already boxed, so the casts succeed.
        if (clz.equals(Boolean.TYPE) || clz.equals(Boolean.class)) {

            editor.putBoolean(prefix, (Boolean) printer);

        } else if (clz.equals(Float.TYPE) || clz.equals(Float.class)) {

            editor.putFloat(prefix, (Float) printer);

        } else if (clz.equals(Integer.TYPE) || clz.equals(Integer.class)) {

            editor.putInt(prefix, (Integer) printer);

        } else if (clz.equals(Long.TYPE) || clz.equals(Long.class)) {

            editor.putLong(prefix, (Long) printer);

        } else if (clz.equals(String.class)) {

            editor.putString(prefix, (String) printer);

        } else {
            // 再帰的に処理

            List<Field> list = PrinterUtil.getAllFields(clz);

            // For a field keyed "tray" holding an array of two objects, each with a field keyed
            // "size", the walk writes "tray_array_length" = 2, then "tray0size" and "tray1size".
            for (Field field : list) {

                String key = null;

                // Bit 1 selects SaveDevice and bit 2 SaveFunction; SaveDevice is checked first, so
                // a field carrying both annotations is saved under its SaveDevice key whenever bit
                // 1 is set.
                if ((flag & 1) != 0) {
                    SaveDevice s = field.getAnnotation(SaveDevice.class);
                    if (s != null)
                        key = s.key();
                }

                if (key == null && (flag & 2) != 0) {
                    SaveFunction f = field.getAnnotation(SaveFunction.class);
                    if (f != null)
                        key = f.key();
                }

                // Fields without a selected annotation, static ones included, are not saved.
                if (key == null) continue;

                // アクセス許可
                field.setAccessible(true);

                Class type = field.getType();

                try {
                    if (type.isArray()) {

                        Object arrayObject = field.get(printer);

                        // A null array writes nothing, so a length and elements stored earlier
                        // remain and load rebuilds the old array.
                        if (arrayObject == null) continue;

                        int arrayLength = Array.getLength(arrayObject);
                        // The length key lets load size the array before reading the elements,
                        // which follow under the key plus index.
                        editor.putInt(prefix + key + PREF_ARRAY_LENGTH, arrayLength);

                        for (int i = 0; i < arrayLength; i++) {
                            Object object = Array.get(arrayObject, i);
                            // A null element removes the values saved at that index, nested ones
                            // included, so load gives that index the annotation defaults.
                            if (object == null) {
                                remove(editor, prefix + key + String.valueOf(i), type.getComponentType(), flag);
                                continue;
                            }
                            // The element's runtime class picks the branch: elements of a
                            // primitive array come back boxed from Array.get and are written as
                            // scalars, while object elements recurse.
                            save(editor, prefix + key + String.valueOf(i), object.getClass(), object, flag);
                        }
                    } else {
                        Object object = field.get(printer);

                        // A null field writes nothing, leaving any value stored earlier under this
                        // key.
                        if (object == null) continue;

                        // The declared type is passed, not the runtime class, so a field declared
                        // as a supertype is saved through the fields that supertype and its
                        // parents declare.
                        save(editor, prefix + key, type, object, flag);

                    }
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    // A field that cannot be read is logged and skipped; the remaining fields are
                    // still saved.
                    Mes.e(e.toString());
                }

            }
        }
    }

    /**
     * Removes what save writes for a value of the given class under the prefix: the value itself,
     * the values of its annotated fields and the lengths of its arrays.
     *
     * @param editor 保存先
     * @param prefix キーの前に付けるString
     * @param clz    値のクラス
     * @param flag   保存対象の指定 (1: SaveDevice, 2: SaveFunction)
     */
    private static void remove(SharedPreferences.Editor editor, String prefix, Class<?> clz, int flag) {
        // The prefix itself is removed in case the value was a scalar stored directly under it.
        editor.remove(prefix);
        for (Field field : PrinterUtil.getAllFields(clz)) {
            SaveDevice s = field.getAnnotation(SaveDevice.class);
            SaveFunction f = field.getAnnotation(SaveFunction.class);
            // Same key choice as save: the SaveDevice key when bit 1 is set and that annotation
            // exists, otherwise the SaveFunction key when bit 2 is set.
            String key = ((flag & 1) != 0 && s != null) ? s.key() : ((flag & 2) != 0 && f != null) ? f.key() : null;
            if (key == null) continue;
            // Without a stored length, load keeps the array the new instance has.
            editor.remove(prefix + key + PREF_ARRAY_LENGTH);
            // Recursing on the declared type clears a nested object's keys; an array class
            // declares no fields, so for an array field only its length key and the plain key are
            // removed.
            remove(editor, prefix + key, field.getType(), flag);
        }
    }

    /**
     * プリンタ情報をラッチ
     * <p>
     * フィールドアノテーションSaveDevice(Function)の付いたメンバ変数を読み込みます。<br>
     * 再帰構造を持つフィールドは読み込めません。
     *
     * @param prefs   ラッチ先
     * @param printer プリンタオブジェクト
     */
    public static void load(SharedPreferences prefs, Object printer) {
        if (prefs == null || printer == null) {
            throw new IllegalArgumentException("prefs and printer cannot be null");
        }

        // An empty prefix makes the annotation keys the full keys of the top-level fields.
        load(prefs, "", printer);
    }

    /**
     * プリンタ情報をラッチ
     *
     * @param prefs   ラッチ先
     * @param prefix  キーの前に付けるString
     * @param printer プリンタオブジェクト
     */
    public static void load(SharedPreferences prefs, String prefix, Object printer) {

        // A null target is rejected; when a nested load receives null from getInstance, this
        // exception is caught by the caller's handler, which logs it and leaves that field
        // unchanged.
        if (printer == null) {
            throw new IllegalArgumentException();
        }

        List<Field> list = PrinterUtil.getAllFields(printer.getClass());

        for (Field f : list) {

            String key;
            boolean defBoolean;
            float defFloat;
            int defInt;

            {
                // Both annotations are read whatever was used at save time, so load restores
                // device and function fields together; SaveDevice wins when a field carries both.
                SaveDevice s = f.getAnnotation(SaveDevice.class);
                if (s != null) {
                    key = s.key();
                    defBoolean = s.defBoolean();
                    defFloat = s.defFloat();
                    defInt = s.defInt();
                } else {
                    SaveFunction fn = f.getAnnotation(SaveFunction.class);
                    if (fn != null) {
                        key = fn.key();
                        defBoolean = fn.defBoolean();
                        defFloat = fn.defFloat();
                        defInt = fn.defInt();
                    } else {
                        continue;
                    }
                }
            }

            // アクセス許可
            f.setAccessible(true);

            Class type = f.getType();

            try {

                // Every annotated scalar field is overwritten: a missing key gives the annotation
                // default, not the value the field already had.
                if (type.equals(Boolean.TYPE)) {

                    f.setBoolean(printer, prefs.getBoolean(prefix + key, defBoolean));

                } else if (type.equals(Boolean.class)) {

                    f.set(printer, prefs.getBoolean(prefix + key, defBoolean));

                } else if (type.equals(Float.TYPE)) {

                    f.setFloat(printer, prefs.getFloat(prefix + key, defFloat));

                } else if (type.equals(Float.class)) {

                    f.set(printer, prefs.getFloat(prefix + key, defFloat));

                } else if (type.equals(Integer.TYPE)) {

                    f.setInt(printer, prefs.getInt(prefix + key, defInt));

                } else if (type.equals(Integer.class)) {

                    f.set(printer, prefs.getInt(prefix + key, defInt));

                } else if (type.equals(Long.TYPE)) {
                    // Longs have no annotation default and fall back to -1; missing Strings become
                    // null.
                    f.setLong(printer, prefs.getLong(prefix + key, -1));
                } else if (type.equals(Long.class)) {
                    f.set(printer, prefs.getLong(prefix + key, -1));
                } else if (type.equals(String.class)) {

                    f.set(printer, prefs.getString(prefix + key, null));

                } else if (type.isArray()) {

                    // -1 marks a missing length; a saved length of 0 still produces an empty
                    // array.
                    int arrayLength = prefs.getInt(prefix + key + PREF_ARRAY_LENGTH, -1);
                    if (arrayLength == -1) continue;

                    Class component = type.getComponentType();

                    // Each element is read from the field key plus its index, with the same
                    // defaults as a single field.
                    if (component.equals(Boolean.TYPE)) {
                        boolean[] array = new boolean[arrayLength];
                        for (int i = 0; i < array.length; i++) {
                            array[i] = prefs.getBoolean(prefix + key + String.valueOf(i), defBoolean);
                        }
                        f.set(printer, array);
                    } else if (component.equals(Boolean.class)) {
                        Boolean[] array = new Boolean[arrayLength];
                        for (int i = 0; i < array.length; i++) {
                            array[i] = prefs.getBoolean(prefix + key + String.valueOf(i), defBoolean);
                        }
                        f.set(printer, array);
                    } else if (component.equals(Float.TYPE)) {
                        float[] array = new float[arrayLength];
                        for (int i = 0; i < array.length; i++) {
                            array[i] = prefs.getFloat(prefix + key + String.valueOf(i), defFloat);
                        }
                        f.set(printer, array);
                    } else if (component.equals(Float.class)) {
                        Float[] array = new Float[arrayLength];
                        for (int i = 0; i < array.length; i++) {
                            array[i] = prefs.getFloat(prefix + key + String.valueOf(i), defFloat);
                        }
                        f.set(printer, array);
                    } else if (component.equals(Integer.TYPE)) {
                        int[] array = new int[arrayLength];
                        for (int i = 0; i < array.length; i++) {
                            array[i] = prefs.getInt(prefix + key + String.valueOf(i), defInt);
                        }
                        f.set(printer, array);
                    } else if (component.equals(Integer.class)) {
                        Integer[] array = new Integer[arrayLength];
                        for (int i = 0; i < array.length; i++) {
                            array[i] = prefs.getInt(prefix + key + String.valueOf(i), defInt);
                        }
                        f.set(printer, array);
                    } else if (component.equals(Long.TYPE)) {
                        long[] array = new long[arrayLength];
                        for (int i = 0; i < array.length; i++) {
                            array[i] = prefs.getLong(prefix + key + String.valueOf(i), -1L);
                        }
                        f.set(printer, array);
                    } else if (component.equals(Long.class)) {
                        Long[] array = new Long[arrayLength];
                        for (int i = 0; i < array.length; i++) {
                            array[i] = prefs.getLong(prefix + key + String.valueOf(i), -1L);
                        }
                        f.set(printer, array);
                    } else if (component.equals(String.class)) {
                        String[] array = new String[arrayLength];
                        for (int i = 0; i < array.length; i++) {
                            array[i] = prefs.getString(prefix + key + String.valueOf(i), null);
                        }
                        f.set(printer, array);
                    } else {

                        // Object elements are never left null: each gets a fresh no-arg instance
                        // loaded from its own prefix, so an element removed at save time comes
                        // back holding defaults.
                        Object[] array = (Object[]) Array.newInstance(component, arrayLength);

                        for (int i = 0; i < array.length; i++) {
                            // getInstance throws IllegalStateException for a class without a
                            // no-arg constructor; the catch below does not cover it, so it ends
                            // the whole load.
                            array[i] = PrinterUtil.getInstance(component);
                            load(prefs, prefix + key + String.valueOf(i), array[i]);
                        }

                        f.set(printer, array);
                    }
                } else {

                    // A nested object field is always replaced by a new instance, even when
                    // nothing was saved for it, so it ends up holding defaults rather than null.
                    Object o = PrinterUtil.getInstance(type);
                    load(prefs, prefix + key, o);
                    f.set(printer, o);

                }
            } catch (IllegalAccessException | IllegalArgumentException e) {
                // A field that cannot be set is logged and skipped; the other fields still load.
                Mes.e(e.toString());
            }
        }
    }
}

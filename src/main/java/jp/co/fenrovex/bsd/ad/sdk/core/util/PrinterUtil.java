/*
 * Reflection helpers for printer objects, also used by PrinterPreferencesUtil. copyFields copies
 * four Printer properties through their accessors, then copyAnnotatedFields walks each SaveDevice
 * or SaveFunction field of the source and its superclasses, finds the field of the same name on
 * the destination and copies the value: nulls, scalars, Strings and enums by reference, arrays
 * into new arrays, and any other object into a fresh instance filled by the same walk. getInstance
 * makes those instances from no-arg constructors and getAllFields supplies the field lists, so
 * classes copied or saved this way need a no-arg constructor.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import welraria.Printer;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.annotation.SaveDevice;
import jp.co.fenrovex.bsd.ad.sdk.core.annotation.SaveFunction;

/**
 * プリンタオブジェクト関連の共通ユーティリティクラス
 */
public class PrinterUtil {

    /**
     * プリンタのフィールドをコピーする。
     * {@link SaveDevice SaveDevice}, {@link SaveFunction SaveFunction}
     * アノテーションのついたフィールドもコピーする。
     * （すべてのフィールドを再帰チェックするため、ライブラリ生成クラスなどを設定すると処理が遅くなる可能性があり注意）
     * @param src プリンタのコピー元
     * @param dst プリンタのコピー先
     */
    public static void copyFields(@NonNull Printer src, @NonNull Printer dst){

        // Printerオブジェクトのフィールド
        // 単純にコピー
        dst.setDeviceCategory(src.getDeviceCategory());
        dst.setIpAddress(src.getIpAddress());
        dst.setMacAddress(src.getMacAddress());
        dst.setModelName(src.getModelName());

        // アノテーションの付与されているフィールドのコピー処理
        copyAnnotatedFields(src, dst);
    }

    /**
     * アノテーションの付与されたフィールドをすべてコピーする
     * @param src プリンタのコピー元
     * @param dst プリンタのコピー先
     */
    @VisibleForTesting
    static void copyAnnotatedFields(@NonNull Object src, @NonNull Object dst){

        // Fields come from src's class and all its superclasses; dst may be a different class as
        // long as it has fields with the same names.
        List<Field> list = getAllFields(src.getClass());

        for(Field srcField : list){

            // Either annotation qualifies; unlike saving there is no flag, so device and function
            // fields are copied together.
            if(srcField.getAnnotation(SaveDevice.class) == null &&
                    srcField.getAnnotation(SaveFunction.class) == null){
                // アノテーションなし
                continue;
            }

            srcField.setAccessible(true);

            // The lookup walks dst's hierarchy from the most derived class, so a name declared at
            // several levels resolves to the lowest declaration.
            Field dstField = getDeclaredField(dst, srcField.getName());
            // A dst without the field keeps its own value for it.
            if(dstField == null){
                // プリンタに存在しないフィールド
                continue;
            }

            dstField.setAccessible(true);

            // A value that cannot be read comes back as null, and the null branch below then
            // clears the dst field.
            Object srcValue = getValue(src, srcField);

            Class type = srcField.getType();

            try {
                // Nulls, primitives, boxed values, Strings and enums are copied by reference.
                if(srcValue == null || isPrimitiveType(type)){
                    // 値がnull、またはPrimitive型(ラッパー型・Stringを含む)のフィールド

                    // そのままコピーすればOK
                    dstField.set(dst, srcValue);

                } else if (type.isArray()) {
                    // 配列の場合

                    Object arrayObj = srcValue;

                    int arrayLength = Array.getLength(arrayObj);

                    // 要素数が-1の場合はコピーしない
                    if(arrayLength == -1)continue;

                    Class component = type.getComponentType();

                    if(component.equals(Boolean.TYPE)){

                        boolean[] array = new boolean[arrayLength];

                        for(int i=0; i<array.length; i++) {

                            // Array.get boxes each element and the cast unboxes it again; the
                            // typed branches below do the same for their types.
                            array[i] = (boolean) Array.get(arrayObj, i);
                        }

                        dstField.set(dst, array);

                    } else if(component.equals(Boolean.class)){

                        Boolean[] array = new Boolean[arrayLength];

                        for(int i=0; i<array.length; i++) {

                            array[i] = (Boolean) Array.get(arrayObj, i);
                        }

                        dstField.set(dst, array);

                    } else if(component.equals(Float.TYPE)){

                        float[] array = new float[arrayLength];

                        for(int i=0; i<array.length; i++) {

                            array[i] = (Float) Array.get(arrayObj, i);
                        }

                        dstField.set(dst, array);

                    } else if(component.equals(Float.class)){

                        Float[] array = new Float[arrayLength];

                        for(int i=0; i<array.length; i++) {

                            array[i] = (Float) Array.get(arrayObj, i);
                        }

                        dstField.set(dst, array);

                    } else if(component.equals(Integer.TYPE)){

                        int[] array = new int[arrayLength];

                        for(int i=0; i<array.length; i++) {

                            array[i] = (Integer) Array.get(arrayObj, i);
                        }

                        dstField.set(dst, array);

                    } else if(component.equals(Integer.class)){

                        Integer[] array = new Integer[arrayLength];

                        for(int i=0; i<array.length; i++) {

                            array[i] = (Integer) Array.get(arrayObj, i);
                        }

                        dstField.set(dst, array);

                    } else if(component.equals(Long.TYPE)){

                        long[] array = new long[arrayLength];

                        for(int i=0; i<array.length; i++) {

                            array[i] = (Long) Array.get(arrayObj, i);
                        }

                        dstField.set(dst, array);

                    } else if(component.equals(Long.class)){

                        Long[] array = new Long[arrayLength];

                        for(int i=0; i<array.length; i++) {

                            array[i] = (Long) Array.get(arrayObj, i);
                        }

                        dstField.set(dst, array);

                    } else if(component.equals(String.class)){

                        String[] array = new String[arrayLength];

                        for(int i=0; i<array.length; i++) {

                            array[i] = (String) Array.get(arrayObj, i);
                        }

                        dstField.set(dst, array);

                    } else if(isPrimitiveType(component)) {

                        // Arrays of the other primitive, boxed and enum types are copied into a
                        // new array of the same type.
                        Object array = Array.newInstance(component, arrayLength);

                        // System.arraycopy needs matching component types, which holds because the
                        // new array is built from the same component; this branch covers double,
                        // short, byte, char, their boxed forms and enum arrays.
                        System.arraycopy(arrayObj, 0, array, 0, arrayLength);

                        dstField.set(dst, array);

                    } else {

                        // Object arrays are deep-copied: each element gets a new no-arg instance
                        // of its own class, filled from the matching source element. A null
                        // element stays null.
                        Object[] array = (Object[]) Array.newInstance(component, arrayLength);

                        for(int i=0; i<array.length; i++) {

                            Object element = Array.get(arrayObj, i);
                            if(element == null) continue;
                            // The element's runtime class is used, so a subclass element is copied
                            // as that subclass; a class without a no-arg constructor makes
                            // getInstance throw IllegalStateException, which the catch below does
                            // not handle.
                            array[i] = getInstance(element.getClass());
                            // When getInstance returns null the element stays null.
                            if(array[i] != null) copyAnnotatedFields(element, array[i]);
                        }

                        dstField.set(dst, array);
                    }
                }else{
                    // Any other object is deep-copied into a new instance of its own class rather
                    // than shared with src; null when that instance cannot be made.
                    Object instance = getInstance(srcValue.getClass());
                    if(instance != null) copyAnnotatedFields(srcValue, instance);
                    dstField.set(dst, instance);
                }

            } catch (IllegalAccessException | IllegalArgumentException e) {
                // A value dst's field cannot hold is logged, and the walk goes on with the next
                // field.
                Mes.e(e.toString());
            }
        }
    }

    /**
     * 引数なしコンストラクタでインスタンスを生成する
     *
     * @param clz クラスのインスタンス
     * @return インスタンス
     * @exception IllegalStateException 引数なしコンストラクタが見つからない場合
     */
    static Object getInstance(Class<?> clz){

        Constructor<?> con = null;
        // The first declared constructor without parameters is taken, private ones included;
        // setAccessible below lets a private one be called.
        for(Constructor<?> constructor : clz.getDeclaredConstructors()){
            if(constructor.getParameterTypes().length == 0){
                con = constructor;
                break;
            }
        }

        if(con == null){
            // Thrown rather than returned as null, so callers that only check for null still stop
            // here.
            throw new IllegalStateException("no argument constructor is required " + clz.toString());
        }

        con.setAccessible(true);

        Object o = null;

        try {
            // Failures such as an abstract class or a constructor that throws are logged and give
            // null, which callers must check.
            o = con.newInstance();
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            Mes.e(e.toString());
        }

        return o;
    }

    /**
     * スーパークラスを含めた全フィールド取得
     *
     * @param clz クラス情報
     * @return List<Field> フィールドリスト
     */
    static List<Field> getAllFields(Class<?>clz){

        List<Field> list = new ArrayList<>();

        Class<?> target = clz;

        // Walks up until getSuperclass returns null above Object, adding each class's declared
        // fields, static and private ones included, most derived class first; a name declared at
        // two levels appears twice.
        while(target != null){

            list.addAll(Arrays.asList(target.getDeclaredFields()));

            target = target.getSuperclass();
        }

        return list;
    }

    /**
     * クラスが持つインスタンスフィールドチェック
     *
     * @param instance インスタンス情報
     * @param name     フィールド名
     * @return 存在すれば返す。なければnull返す
     */
    @Nullable
    private static Field getDeclaredField(@NonNull Object instance, @NonNull String name) {
        // Most derived class first; the first class that declares the name wins.
        for (Class<?> clz = instance.getClass(); clz != null; clz = clz.getSuperclass()) {
            try {
                Field f = clz.getDeclaredField(name);
                // getDeclaredField throws instead of returning null, so a miss goes to the catch
                // and the search moves on to the superclass.
                if (f != null) return f;
            } catch (NoSuchFieldException ignore) {
            }
        }
        return null;
    }

    @Nullable
    private static Object getValue(@NonNull Object instance, @NonNull Field field) {
        for (Class<?> clz = instance.getClass(); clz != null; clz = clz.getSuperclass()) {
            try {
                // Returns the field's value, or null when the value is null or cannot be read; a
                // read failure is only printed.
                Object value = field.get(instance);
                if (value != null) return value;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Double, Short, Byte and Character count here as well, so arrays of them take the arraycopy
     * branch in copyAnnotatedFields instead of a typed loop.
     */
    private static boolean isPrimitiveType(Class<?> type){

        // Only these types and enums are copied by reference; every other type goes to the array
        // or deep-copy path.
        return type.isEnum() ||
                type.equals(Boolean.TYPE) ||
                type.equals(Boolean.class) ||
                type.equals(Float.TYPE) ||
                type.equals(Float.class) ||
                type.equals(Integer.TYPE) ||
                type.equals(Integer.class) ||
                type.equals(Long.TYPE) ||
                type.equals(Long.class) ||
                type.equals(Double.TYPE) ||
                type.equals(Double.class) ||
                type.equals(Short.TYPE) ||
                type.equals(Short.class) ||
                type.equals(Byte.TYPE) ||
                type.equals(Byte.class) ||
                type.equals(Character.TYPE) ||
                type.equals(Character.class) ||
                type.equals(String.class);
    }
}

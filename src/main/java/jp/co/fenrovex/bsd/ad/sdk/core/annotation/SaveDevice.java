package jp.co.fenrovex.bsd.ad.sdk.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * プリンタ情報として保存するフィールドを示す。
 *
 * PrinterPreferencesUtil が key で保存・復元し、値がないときは型に合う def* を使う。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SaveDevice {
    String key();

    /** -1 is the "not set" value the int settings use. */
    int defInt() default -1;

    boolean defBoolean() default false;

    float defFloat() default 0f;
}

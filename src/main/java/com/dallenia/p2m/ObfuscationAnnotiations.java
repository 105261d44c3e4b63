package com.dallenia.p2m;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Every annotation here has RUNTIME retention, so it stays readable through reflection on the
 * loaded classes.
 */
public interface ObfuscationAnnotiations {

    //@formatter:off
    /**
     * Keep annotation marking the name of a class, method or field
     */
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.TYPE, ElementType.METHOD, ElementType.FIELD})
    public @interface KeepName {
        // Only KeepName may be placed on methods and fields. Every other annotation below targets
        // types only, so putting one on a member fails to compile.
        String value() default "";
    }

    /**
     * Keep annotation marking the whole class, it's methods and fields
     */
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.TYPE})
    public @interface KeepEntireClass {
        String value() default "";
    }

    /**
     * Keep annotation marking the whole class's methods
     */
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.TYPE})
    public @interface KeepClassMethods {
        String value() default "";
    }

    /**
     * Keep annotation marking the class's public methods
     */
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.TYPE})
    public @interface KeepClassPublicMethods {
        String value() default "";
    }

    /**
     * Keep annotation marking the whole class's getter methods
     */
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.TYPE})
    public @interface KeepClassGetters {
        String value() default "";
    }

    /**
     * Keep annotation marking the whole class's setter methods
     */
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.TYPE})
    public @interface KeepClassSetters {
        String value() default "";
    }
    //@formatter:on

}

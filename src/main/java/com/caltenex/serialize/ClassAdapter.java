/*
 * A runtime-retained annotation for a type or field that names a class in value, with nullSafe
 * defaulting to true.
 */
package com.caltenex.serialize;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 类适配器
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface ClassAdapter {

    Class<?> value();

    boolean nullSafe() default true;

}

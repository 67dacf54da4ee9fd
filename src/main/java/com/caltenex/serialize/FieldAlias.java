/*
 * A runtime-retained annotation on a field or method that gives one required name, plus alternate
 * names that are empty by default.
 */
package com.caltenex.serialize;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 字段注释
 */
@Documented
@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface FieldAlias {

    String value();

    String[] alternate() default {};

}

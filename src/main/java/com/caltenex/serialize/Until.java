/*
 * A runtime-retained field or type annotation that carries one required double value, with the
 * same shape as Since.
 */
package com.caltenex.serialize;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 在特定版本之后不受支持的字段或类
 */
@Documented
@Target({ElementType.FIELD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Until {

    double value();
}

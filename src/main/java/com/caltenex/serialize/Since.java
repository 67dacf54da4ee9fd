/*
 * A runtime-retained field or type annotation whose one double value has no default, so every use
 * must supply it.
 */
package com.caltenex.serialize;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 在特定版本之后支持的字段或类
 */
@Documented
@Target({ElementType.FIELD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Since {

    double value();
}

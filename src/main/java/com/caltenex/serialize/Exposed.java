/*
 * A runtime-retained field annotation whose serialize and deserialize flags both default to true,
 * so either direction can be turned off alone.
 */
package com.caltenex.serialize;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 表示字段将暴露给要序列化的过程
 */
@Documented
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Exposed {

    boolean deserialize() default true;

    boolean serialize() default true;
}

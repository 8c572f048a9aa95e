/*
 * Method annotation carrying one required string value, kept at runtime for reflective lookup.
 */
package com.company.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ObserveMethod {
    String value();
}

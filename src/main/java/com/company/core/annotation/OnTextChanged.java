/*
 * Method annotation with one required string id, retained at runtime for reflective lookup.
 */
package com.company.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnTextChanged {
    String id();
}

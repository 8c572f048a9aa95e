/*
 * Marker annotation for fields, retained at runtime so it can be read through reflection.
 */
package com.company.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ObserveViewModel {
}

/*
 * Marks a no-argument method that BaseFragmentActivity sets as the click handler of the view whose
 * R.id field is named by id.
 */
package com.company.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface OnClick {
    String id();
}

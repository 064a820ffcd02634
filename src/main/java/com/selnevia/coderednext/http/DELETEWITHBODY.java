/*
 * Defines a runtime method annotation that, through retrofit 1's RestMethod meta-annotation, marks
 * a DELETE request carrying a body, with the path as its value.
 */
package com.selnevia.coderednext.http;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import retrofit.http.RestMethod;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@RestMethod(value = "DELETE", hasBody = true)
public @interface DELETEWITHBODY {
    String value();
}

package com.peldato.artes.ihap;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On a service method: its result carries the authorization token (in a field marked with this
 * annotation), sent as bearer token by every later call; with reset, a successful call drops the
 * token. On a field or type: where the token is searched.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.FIELD, ElementType.TYPE })
public @interface AuthToken {
	boolean reset() default false;
}

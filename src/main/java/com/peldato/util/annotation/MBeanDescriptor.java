package com.peldato.util.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes an MBean interface or one of its getters for the monitor agent. An interface marked
 * remoteBean = false is not sent to the monitor service.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface MBeanDescriptor {

	String description() default "";

	String units() default "";

	String metricType() default "";

	boolean remoteBean() default true;
}

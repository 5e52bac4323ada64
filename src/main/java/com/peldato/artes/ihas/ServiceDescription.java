package com.peldato.artes.ihas;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes the endpoint of a service. Only types can be annotated, so the description is
 * read from the class, e.g. with getAnnotation(ServiceDescription.class).
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ServiceDescription {
   // url context for the endpoint
   String urlContext();

   /**
    * Used when the annotation leaves serviceName out.
    */
   String serviceName() default "/service";

   /**
    * True unless the annotation sets it otherwise.
    */
   boolean strictCompatibility() default true;
}

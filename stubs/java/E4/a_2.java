package E4;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the shrunk app's annotation on every method of NativeElmeVexSpec (no registry
 * serves it); kept at class level, it marks nothing at run time.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface a_2 {
}

/* Stand-in for the station framework's property declaration annotation; the Property fields are what run. */
package javax.baja.nre.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface NiagaraProperty {
  String name();
  String type();
  String defaultValue();
  int flags() default 0;
}

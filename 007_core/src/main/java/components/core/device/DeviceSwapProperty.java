/*
 * Runtime marker annotation for fields, without members, so reflection reads only whether a field
 * carries it.
 */
package components.core.device;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface DeviceSwapProperty {
}

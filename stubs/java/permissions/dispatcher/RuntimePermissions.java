// Stand-in for PermissionsDispatcher (permissions.dispatcher, not served): marks a class whose
// permission-guarded methods go through a generated dispatcher. The app's dispatcher
// (ScannerFragmentPermissionsDispatcher) is checked in, so no annotation processor runs.
package permissions.dispatcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.CLASS)
public @interface RuntimePermissions {
}

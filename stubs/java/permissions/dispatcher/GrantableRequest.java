// Stand-in for PermissionsDispatcher (permissions.dispatcher, not served): a permission request kept
// across the system prompt, replayed (grant) once the permission is given.
package permissions.dispatcher;

public interface GrantableRequest {
    void proceed();

    void cancel();

    void grant();
}

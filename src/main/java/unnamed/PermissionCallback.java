package unnamed;

/**
 * The answer to a permission rationale dialog.
 */
public interface PermissionCallback {
    /**
     * The user agreed to go on to the system's permission request.
     */
    void onAllow();

    /**
     * The user declined, so no request is made.
     */
    void onDeny();
}

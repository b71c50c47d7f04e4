package unnamed;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * The signed-in user as the server knows it: account, sharing state and settings, passcode, login flags.
 */
public class UserInfo extends GenericJson {

    /**
     * States are compared by exact, case-sensitive text. Any other value, including a missing one,
     * is neither inactive nor blocked.
     */
    private static final String STATE_INACTIVE = "inactive";
    private static final String STATE_BLOCKED = "blocked";

    @Key
    private String accountName;

    /** sharing state: "active", "inactive" (nothing to sync) or "blocked" (sync refused) */
    @Key
    private String state;

    @Key
    private SyncSettings settings;

    @Key
    private String passcodeType;

    @Key
    private String passcode;

    @Key
    private Boolean firstLogin;

    /** 1 when a newer version of the app is available */
    @Key
    private Integer updateFlag;

    public String getAccountName() {
        return accountName;
    }

    public UserInfo setState(String state) {
        this.state = state;
        return this;
    }

    public boolean isInactive() {
        return STATE_INACTIVE.equals(state);
    }

    public boolean isBlocked() {
        return STATE_BLOCKED.equals(state);
    }

    public UserInfo setSettings(SyncSettings settings) {
        this.settings = settings;
        return this;
    }

    public String getPasscodeType() {
        return passcodeType;
    }

    public UserInfo setPasscodeType(String passcodeType) {
        this.passcodeType = passcodeType;
        return this;
    }

    public String getPasscode() {
        return passcode;
    }

    public UserInfo setPasscode(String passcode) {
        this.passcode = passcode;
        return this;
    }

    /**
     * A missing field (null) counts as not the first login.
     */
    public boolean isFirstLogin() {
        return Boolean.TRUE.equals(firstLogin);
    }

    /**
     * Returns null when the server sent no flag.
     */
    public Integer getUpdateFlag() {
        return updateFlag;
    }
}

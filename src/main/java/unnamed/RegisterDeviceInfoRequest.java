package unnamed;

import android.os.Build;

import java.io.IOException;

public class RegisterDeviceInfoRequest extends GoogleApiRequest<Boolean, DeviceApi>
{
    private final String deviceToken;

    public RegisterDeviceInfoRequest(String deviceToken)
    {
        super(Boolean.class, DeviceApi.Builder.class);
        this.deviceToken = deviceToken;
    }

    @Override
    protected Boolean execute(DeviceApi api) throws IOException
    {
        // Sends the token with the device model and OS release. The result is true unless the call
        // throws.
        api.register(deviceToken).setModel(Build.MODEL).setOsVersion(Build.VERSION.RELEASE).execute();
        return true;
    }
}

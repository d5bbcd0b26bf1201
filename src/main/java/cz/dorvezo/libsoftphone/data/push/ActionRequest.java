package cz.dorvezo.libsoftphone.data.push;

/** What a tap on a pushed notification opens: an app path (a URL command). */
public class ActionRequest {
    private final String mAppPath;

    public ActionRequest(String appPath) {
        // The path is stored as given and may be null.
        mAppPath = appPath;
    }

    public String getAppPath() {
        return mAppPath;
    }
}

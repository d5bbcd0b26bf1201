/*
 * A home tab that hosts a BrowserView and drives it from tab selection, back presses, a home menu
 * item and URL commands. The base URL is the one given to setUrl, or Utils' default when that is
 * empty. The web view runs only while the tab is selected; its state is rechecked on view creation
 * and on each select or deselect. Unread counts reported by the page are passed to BadgeService
 * for the managed tab's channel. A URL command either runs JavaScript in the page or builds a
 * path, query and fragment that are merged onto the base URL and loaded.
 */
package cz.dorvezo.softphone.browser;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;

import cz.dorvezo.ali.Log;
import cz.dorvezo.browser.BrowserView;
import cz.dorvezo.browser.UrlCommandService;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.badge.BadgeService;
import cz.dorvezo.libsoftphone.support.SDKServices;
import cz.dorvezo.softphone.app.HomeFragment;
import cz.dorvezo.softphone.app.Tab;
import cz.dorvezo.softphone.util.Utils;

import java.util.Map;

public class BrowserFragment extends HomeFragment implements BrowserView.Listener {

    private static final Log LOG = new Log(BrowserFragment.class);

    private final BadgeService mBadgeService = SDKServices.get(BadgeService.class);

    /**
     * The badge callback dereferences this, so it must be set before the page reports an unread
     * count.
     */
    private Tab mTab;
    private BrowserView mBrowserView;
    private String mUrl;

    public void setManagedTab(Tab tab) {
        mTab = tab;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu is not called and the home item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mBrowserView = (BrowserView) inflater.inflate(R.layout.fragment_browser, container, false);
        mBrowserView.setLifecycleOwner(this);
        mBrowserView.setListener(this);

        // The subscription is disposed with the view, so a recreated view does not keep an old
        // listener. Only tabs whose toChannel yields a value update a badge.
        disposeWhenViewDestroyed(mBrowserView.onBadgeUpdated(unreadCount -> {
            getTab().toChannel().ifPresent(channel -> mBadgeService.setCountUnread(channel, unreadCount));
        }));

        // Runs before the first load, so a tab created while unselected starts with its web view
        // paused.
        updateWebViewState();
        loadBaseURL();

        return mBrowserView;
    }

    private String getTabUrl() {
        return TextUtils.isEmpty(mUrl) ? Utils.getTabUrl() : mUrl;
    }

    public Tab getTab() {
        return mTab;
    }

    protected void loadBaseURL() {
        loadUrl(getTabUrl());
    }

    private void loadUrl(String url) {
        // Before onCreateView the view is null and loading is a no-op. setUrl alone therefore does
        // not reload; the new URL is read at the next loadBaseURL.
        if (mBrowserView != null)
            mBrowserView.loadUrl(url);
    }

    private void updateWebViewState() {
        if (mBrowserView == null) {
            return;
        }
        if (isSelected()) {
            mBrowserView.getWebViewLifecycle().onResume();
        } else {
            mBrowserView.getWebViewLifecycle().onPause();
        }
    }

    @Override
    protected void onSelected() {
        super.onSelected();
        updateWebViewState();
    }

    @Override
    protected void onDeselected() {
        super.onDeselected();
        updateWebViewState();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Writes cookies to persistent storage each time the fragment stops.
        CookieManager.getInstance().flush();
    }

    @Override
    public boolean onBackPressed() {
        // The BrowserView gets the press first; only if it does not handle it does the base
        // fragment's behaviour apply.
        if (mBrowserView.handleBackPressed()) {
            return true;
        }
        return super.onBackPressed();
    }

    protected void onMenuHome() {
        loadBaseURL();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.browser_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_browser_home) {
            onMenuHome();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getSoftInputMode() {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }

    @Override
    public void onLoadBaseURL() {
        loadBaseURL();
    }

    @Override
    public boolean isContainerAvailable() {
        // The container only counts as available while the fragment is attached and its tab is
        // selected.
        return isAdded() && isSelected();
    }

    public void setUrl(String url) {
        LOG.debug("setUrl: %s", url);
        mUrl = url;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBrowserView != null) {
            mBrowserView.onDestroy();
        }
    }

    @Override
    public void onUrlCommand(UrlCommandService.URLCommand command) {
        try {
            Map<String, String> queryParams = command.getQuery();
            if (queryParams.containsKey("js")) {
                String js = queryParams.get("js");
                if (js != null) {
                    mBrowserView.evaluateJavascript(js);
                }
            } else {
                Uri.Builder builder = new Uri.Builder();
                for (String param : command.getParams()) {
                    builder.appendPath(param);
                }
                for (Map.Entry<String, String> param : command.getQuery().entrySet()) {
                    builder.appendQueryParameter(param.getKey(), param.getValue());
                }
                builder.fragment(command.getFragment());

                Uri subPath = builder.build();
                Uri base = Uri.parse(getTabUrl());

                String newUrl = mergeUris(base, subPath).toString();
                LOG.debug("onUrlCommand: %s", newUrl);
                loadUrl(newUrl);
            }
        } catch (Throwable e) {
            LOG.error("Error processing url command %s %s", command, e);
        }
    }

    private Uri mergeUris(Uri base, Uri subPath) {
        // Keeps the base scheme, authority, path and query but never its fragment; the result's
        // fragment is subPath's, or none if subPath has none.
        Uri.Builder builder =
                new Uri.Builder()
                        .scheme(base.getScheme())
                        .authority(base.getAuthority())
                        .path(base.getPath())
                        .encodedQuery(base.getEncodedQuery());

        for (String sub : subPath.getPathSegments()) {
            builder.appendPath(sub);
        }

        //If subPath ends with a slash, we lose any empty path segments in the Uri.Builder above, so lets add them back in.
        String path = subPath.getPath();
        if (path != null && path.endsWith("/")) {
            builder.appendPath("");
        }

        for (String name : subPath.getQueryParameterNames()) {
            // getQueryParameter returns the first value for a name, so a name repeated in subPath
            // ends up with one value.
            builder.appendQueryParameter(name, subPath.getQueryParameter(name));
        }

        builder.fragment(subPath.getFragment());

        return builder.build();
    }
}

package cz.dorvezo.cloudsoftphone.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cz.dorvezo.content.GuiContext;
import cz.dorvezo.wizard.fragment.EulaFragmentBase;

/** The licence agreement page of the cloud app: the agreement at the EULA URL setting. */
public class CloudEulaFragment extends EulaFragmentBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView view = new WebView(requireContext());
        // The setting is read once, when the view is created; later changes to it do not reload
        // the page.
        view.loadUrl(GuiContext.instance().eulaUrl.get());
        return view;
    }
}

/*
 * Inflates the web_view layout and keeps its RelativeLayout root and its AppWebView.
 */
package databinding;

import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import app.browser.AppWebView;
import com.ixlevan.sigma.R;

/** View binding of layout/web_view.xml. */
public final class WebViewBinding {
    private final RelativeLayout rootView;
    public final AppWebView webView;

    private WebViewBinding(RelativeLayout rootView, AppWebView webView) {
        this.rootView = rootView;
        this.webView = webView;
    }

    public RelativeLayout getRoot() {
        return rootView;
    }

    public static WebViewBinding inflate(LayoutInflater inflater) {
        RelativeLayout root = (RelativeLayout) inflater.inflate(R.layout.web_view, null, false);
        // findViewById returns null when the id is absent, so webView would then be null rather
        // than an exception being thrown. The root has no parent until the caller attaches it.
        return new WebViewBinding(root, root.findViewById(R.id.webView));
    }
}

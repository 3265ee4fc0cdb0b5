/*
 * Shows one legal page inside the app: newInstance stores a document type string in the fragment
 * arguments, and onCreateView reads it back, maps it to a title and a web address, and loads that
 * address in a WebView. Any type other than terms, privacy or guidelines falls back to a generic
 * legal title and page.
 */
package com.brilevan.heshe.Features.Others;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brilevan.heshe.R;

public class LegalDocumentFragment extends Fragment {
    private static final String ARG_TYPE = "document_type";

    /**
     * Use this factory instead of the constructor so the type is kept in the arguments bundle,
     * which is restored when the fragment is recreated.
     */
    public static LegalDocumentFragment newInstance(String type) {
        LegalDocumentFragment fragment = new LegalDocumentFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_legal_document, container, false);

        ImageView backButton = view.findViewById(R.id.back_button_legal_doc);
        TextView titleText = view.findViewById(R.id.title_text);
        android.webkit.WebView webView = view.findViewById(R.id.legal_webview);

        // A missing bundle or key gives a non-null fallback, because switching on a null String
        // throws; the fallback lands in the default case.
        String type = getArguments() != null ? getArguments().getString(ARG_TYPE, "") : "";
        String title;
        String url;

        switch (type) {
            case "terms":
                title = "Terms & Conditions";
                url = "https://legal.example/pages/terms-and-conditions.html";
                break;
            case "privacy":
                title = "Privacy Policy";
                url = "https://legal.example/pages/privacy-policy.html";
                break;
            case "guidelines":
                title = "Platform Guidelines";
                url = "https://legal.example/pages/platform-guidelines.html";
                break;
            default:
                title = "Legal";
                url = "https://legal.example/";
                break;
        }

        titleText.setText(title);
        // Without a WebViewClient, tapped links would open in an outside browser instead of
        // loading in this view.
        webView.setWebViewClient(new android.webkit.WebViewClient());
        android.webkit.WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        webView.loadUrl(url);

        backButton.setOnClickListener(v -> {
            // The click may arrive after the fragment is detached, when getActivity() returns
            // null.
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        });

        return view;
    }
}

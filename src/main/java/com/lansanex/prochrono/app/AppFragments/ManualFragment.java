/*
 * Shows the app manual, an HTML page bundled in the assets folder, in a WebView, with the screen
 * title taken from a string resource.
 */
package com.lansanex.prochrono.app.AppFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lansanex.prochrono.app.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ManualFragment extends AppFragment {

	@Override
	public String getTitle() {
		return getString(R.string.manual_title);
	}

	public ManualFragment() {
		// Required empty public constructor
	}

	public static ManualFragment newInstance() {
		ManualFragment fragment = new ManualFragment();
		Bundle args = new Bundle();

		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Copies the stream in 1024-byte chunks until read returns -1, then closes both streams and
	 * decodes the bytes with the platform default charset. If an IOException occurs, it returns
	 * whatever was read up to that point.
	 */
	public String readTextFile(InputStream inputStream) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		byte[] buf = new byte[1024];
		int len;
		try {
			while ((len = inputStream.read(buf)) != -1) {
				outputStream.write(buf, 0, len);
			}
			outputStream.close();
			inputStream.close();
		} catch (IOException ignored) {
		}
		return outputStream.toString();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LayoutInflater themedInflater = getThemedInflater(inflater);

		View view = themedInflater.inflate(R.layout.fragment_manual, null);

		updateTitle();

		WebView webView = view.findViewById(R.id.webView);
		// The android_asset file URL loads the page straight from the APK's assets folder.
		webView.loadUrl("file:///android_asset/manual.html");


		return view;
	}

}

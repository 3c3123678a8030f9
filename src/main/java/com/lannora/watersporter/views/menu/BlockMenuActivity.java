/*
 * Builds an XML document from serialized menu options, turns it into HTML with the bundled
 * menu.xslt asset, and shows the result in a WebView. The transformation runs synchronously in
 * onCreate. Any IO or transform error is only printed, and whatever was written to the output
 * stream is shown.
 */
package com.lannora.watersporter.views.menu;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lannora.baseobjects.MenuOption;
import com.lannora.watersporter.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class BlockMenuActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_menulistwebview);
		WebView w = (WebView) findViewById(R.id.blockmenu);
		Source xmlSource = null;
		Source xsltSource = null;

		StringBuilder builder = new StringBuilder();
		builder.append("<?xml-stylesheet type='text/xsl' href='menu.xslt' ?>");
		builder.append("<xml>");
		builder.append(getMenuFromDatabase());
		builder.append("</xml>");

		try {
			// If opening the asset fails, xsltSource stays null and that null is passed to
			// newTransformer.
			xmlSource = new StreamSource(new StringReader(builder.toString()));
			xsltSource = new StreamSource(getAssets().open("menu.xslt"));
		} catch (IOException e) {
			e.printStackTrace();
		}

		// render the menu XML to HTML with the bundled stylesheet
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try {
			TransformerFactory transFact = TransformerFactory.newInstance();
			Transformer trans = transFact.newTransformer(xsltSource);
			StreamResult result = new StreamResult(output);
			trans.transform(xmlSource, result);
		} catch (TransformerException e) {
			e.printStackTrace();
		}
		try {
			// The asset stream opened for the stylesheet is closed here, after the transform that
			// reads it.
			if (xsltSource != null)
				((StreamSource) xsltSource).getInputStream().close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		String s = output.toString();

		w.getSettings().setJavaScriptEnabled(true);
		// The asset folder base URL lets relative references in the generated HTML load bundled
		// files. A null MIME type makes the WebView treat the data as text/html.
		w.loadDataWithBaseURL("file:///android_asset/", s, null, null, null);
		w.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				System.out.println("loading url " + url);
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				System.out.println("done loading page " + url);
			}

		});
	}

	/**
	 * The serialize() output of each option is joined with no separator and placed between the xml
	 * tags built in onCreate.
	 */
	public String getMenuFromDatabase() {
		MenuOption[] options = new MenuOption[17];
		for (int i = 0; i < 17; i++) {
			options[i] = new MenuOption();
			options[i].Title = "test" + i;
		}

		StringBuilder builder = new StringBuilder();
		for (MenuOption option : options) {
			builder.append(option.serialize());
		}
		return builder.toString();
	}

}

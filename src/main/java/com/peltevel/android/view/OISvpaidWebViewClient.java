/*
 * Notifies a listener each time a page finishes loading, then makes the WebView background
 * transparent and switches it to a software layer. tel: and sms: links are caught and handed to
 * the dialer or messaging app through OISmodel.getContext(). All other URLs are left for the
 * WebView to load.
 */
package com.peltevel.android.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.peltevel.android.model.OISmodel;

import java.lang.reflect.InvocationTargetException;

@SuppressLint("NewApi")
public class OISvpaidWebViewClient extends WebViewClient {
	
	private ClientListener				cListener;
	
	@TargetApi(11)
	private void setLayerType(WebView view){
		
		try
		{
			view.getClass()
				.getMethod("setLayerType", int.class, Paint.class)
				.invoke(view, 1, null);
		}
		catch (NoSuchMethodException e)
		{
			//DO NOTHING
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		
		super.onPageFinished(view, url);

		// The listener runs before the background and layer are reset, and it runs for every
		// finished load, javascript: ones included.
		if (cListener != null)
		{
			cListener.onFinish();
		}

		view.setBackgroundColor(Color.TRANSPARENT);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
		{
			setLayerType(view);
		}
	}
	
	public void setClientListener(ClientListener l)
	{
		cListener = l;
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		
		if (scheme.equals("tel"))
		{
			try
			{
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse(url));
				OISmodel.getContext().startActivity(intent);
			}
			catch (ActivityNotFoundException ignored) {}
			
			// Returns true even when no dialer exists, so the WebView never tries to load a tel:
			// URL.
			return true;
		}
		else if (scheme.equals("sms"))
		{
			try
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				
				String address = null;
				
				// substring(4) drops "sms:". Only a first parameter named body becomes the
				// message, and it is taken as is. For "sms:12345?body=Hi", address is "12345" and
				// sms_body is "Hi".
				int parmIndex = url.indexOf('?');
				
				if (parmIndex == -1)
				{
					address = url.substring(4);
				}
				else
				{
					address = url.substring(4, parmIndex);
					
					String query = url.substring(parmIndex + 1);
					
					if (query.startsWith("body="))
					{
						intent.putExtra("sms_body", query.substring(5));
					}
				}
				
				intent.putExtra("address", address);
				intent.setDataAndType(Uri.parse("sms:" + address), "vnd.android-dir/mms-sms");
				OISmodel.getContext().startActivity(intent);
			}
			catch (ActivityNotFoundException ignored) {}
			
			return true;
		}
		
		// Any other scheme goes to the WebView to load normally.
		return false;
	}
	
	public interface ClientListener {
		
		public void onFinish();
	}
}

/*
 * Fades an image in over 500 ms the first time a URI finishes loading and shows later loads of
 * that URI without animation; the static list of seen URIs is shared by every listener for the
 * life of the process.
 */
package com.fw.gps.util;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ImageFadeListener extends SimpleImageLoadingListener {

	 static final List<String> loadedUrls = Collections.synchronizedList(new LinkedList<String>());

	 @Override
	 public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
	  if (loadedImage != null) {
	   ImageView imageView = (ImageView) view;
	     boolean firstDisplay = !loadedUrls.contains(imageUri);
	   if (firstDisplay) {
	    FadeInBitmapDisplayer.animate(imageView, 500);
	     loadedUrls.add(imageUri);
	   }
	  }
	 }
	}

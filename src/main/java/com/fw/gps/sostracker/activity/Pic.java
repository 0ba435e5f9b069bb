/*
 * Shows the photos a selected tracking device has uploaded: a large main image with its capture
 * time, and a paged strip of thumbnails, three per ViewFlipper page. loadPhotos asks the web
 * service for the list, and onResult stores the two image base URLs and the photos array, then
 * calls buildThumbnails, which rebuilds the strip and shows the first photo. The shared field
 * index marks the selected photo. Thumbnail clicks move it, and the delete dialog sends that
 * photo's id; a successful delete reloads the list. Pages change through the prev/next buttons or
 * horizontal flings, which one GestureDetector gets from both the activity and each thumbnail's
 * touch listener.
 */
package com.fw.gps.sostracker.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.fw.gps.sostracker.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.ImageLoader;
import com.fw.gps.util.WebServiceRequest;
import com.fw.gps.util.WebServiceRequest.ResultListener;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pic extends Activity implements OnGestureListener, OnTouchListener,ResultListener {

	private ViewFlipper photoFlipper;
	
	/**
	 * Base URL that is prefixed to a photo's "photoName" to form the full-size image URL; smallUrl
	 * is the matching prefix for thumbnails. Both are replaced on each successful list reply.
	 */
	private String imageUrl;
	private String smallUrl;
	
	private Button prevButton;
	private Button nextButton;
	private Button deleteButton;
	
	private ImageView mainImage;
	
	/**
	 * One view per entry of photos, indexed by photo position. Each view's id equals that
	 * position, so a click maps straight back to its JSON entry.
	 */
	private ImageView [] thumbnails;
	TextView titleView;
	
	DisplayMetrics displayMetrics;
	private JSONArray photos;
	private ImageLoader imageLoader;
	/**
	 * Position in photos of the selected photo, whose thumbnail carries the selected background;
	 * buildThumbnails resets it to 0.
	 */
	private int index;

	private GestureDetector gestureDetector;
	/**
	 * Device whose photos are shown. 0 means nothing has been loaded yet, and this decides whether
	 * onWindowFocusChanged or onResume triggers a load.
	 */
	private int deviceId=0;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pic);
		
		mainImage = (ImageView)findViewById(R.id.imageView_Main);
		
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		
		// The main image takes the full screen width at 4:3, dividing before multiplying; e.g.
		// width 1080 gives 1080/4*3 = 810 pixels high.
		LayoutParams paramsMain = new LayoutParams(displayMetrics.widthPixels,displayMetrics.widthPixels/ 4 * 3);
		paramsMain.gravity = Gravity.CENTER_HORIZONTAL;
		mainImage.setLayoutParams(paramsMain);
		
		titleView = (TextView)this.findViewById(R.id.textView_Title);
		
		photoFlipper = (ViewFlipper)findViewById(R.id.viewFlipper);
        // The activity itself is the listener, so swipes reach onFling below.
        gestureDetector = new GestureDetector(this);
        
		imageLoader = ImageLoader.getInstance(this);
		
		findViewById(R.id.button_back).setOnClickListener(
				new OnClickListener(){

					@Override
					public void onClick(final View v) {
						Pic.this.finish();
					}
					
				}
			);
		
		findViewById(R.id.button_refresh).setOnClickListener(
				new OnClickListener(){

					@Override
					public void onClick(final View v) {
						loadPhotos();
					}
					
				}
			);
		
		deleteButton = (Button)findViewById(R.id.button_del);
		prevButton = (Button)findViewById(R.id.button_pre);
		prevButton.setOnClickListener(
				new OnClickListener(){

					@Override
					public void onClick(final View v) {
						photoFlipper.setInAnimation(AnimationUtils.loadAnimation(Pic.this, R.anim.push_right_in));
			            photoFlipper.setOutAnimation(AnimationUtils.loadAnimation(Pic.this, R.anim.push_right_out));
				        photoFlipper.showPrevious();
					}
				}
			);
		
		nextButton = (Button)findViewById(R.id.button_next);
		nextButton.setOnClickListener(
				new OnClickListener(){

					@Override
					public void onClick(final View v) {
						photoFlipper.setInAnimation(AnimationUtils.loadAnimation(Pic.this, R.anim.push_left_in));
			            photoFlipper.setOutAnimation(AnimationUtils.loadAnimation(Pic.this, R.anim.push_left_out));
				        photoFlipper.showNext();
					}
				}
			);
		
		deleteButton.setOnClickListener(
				new OnClickListener(){

					@Override
					public void onClick(final View v) {
						// Deletion is offered only when index points inside a non-empty list;
						// otherwise the tap does nothing.
						if(null != photos && photos.length() > 0 && index < photos.length()){
							Builder alertDialogBuilder= new AlertDialog.Builder(Pic.this);
							alertDialogBuilder.setMessage(R.string.sure_to_delete);
							alertDialogBuilder.setTitle(R.string.notice);
							alertDialogBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			                    @Override
								public void onClick(final DialogInterface dialog, final int which) {
			                    	try {
			                    		JSONObject jsonObject = photos.getJSONObject(index);
			        					// Request id 100 routes the reply to the delete branch of
			        					// onResult.
			        					WebServiceRequest wsr = new WebServiceRequest(Pic.this,100,true,"DelDevicePhoto");
			        					
			        					HashMap <String,Object> requestParameters = new HashMap <String,Object> ();
			        					requestParameters.put("PhotoID", jsonObject.getString("id"));
			        					wsr.addResultListener(Pic.this);
			        					wsr.executeOnUi(requestParameters);
			        				} catch (JSONException e) {
			        					e.printStackTrace();
			        				}
			                    }
			                });
							alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(final DialogInterface dialog, final int which) {
									dialog.dismiss();
								}
							});
							alertDialogBuilder.create().show();
						}
					}
				}
			);
		
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The first load runs on window focus while deviceId is still 0, when the layout has been
		// measured, so photoFlipper.getWidth() in buildThumbnails is no longer 0. Later loads come
		// from onResume.
		if(deviceId == 0){
				if(deviceId != AppConfig.getInstance(Pic.this).getSelectedDevice()){
					deviceId = AppConfig.getInstance(Pic.this).getSelectedDevice();
					titleView.setText(AppConfig.getInstance(Pic.this).getSelectedDeviceName());
					loadPhotos();
				}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Skips resumes before the first load (deviceId 0), which focus handles, and reloads only
		// when another device has since been selected.
		if(deviceId != 0){
			if(deviceId != AppConfig.getInstance(Pic.this).getSelectedDevice()){
				deviceId = AppConfig.getInstance(Pic.this).getSelectedDevice();
				titleView.setText(AppConfig.getInstance(Pic.this).getSelectedDeviceName());
				loadPhotos();
			}
		}
	}
	
	private void loadPhotos(){
		// Shows the placeholder while the request is outstanding.
		mainImage.setImageResource(R.drawable.main_pic);
		
		// Request id 0 marks a list request in onResult.
		WebServiceRequest wsr = new WebServiceRequest(this,0,true,"GetDevicePhoto");
		HashMap <String,Object> requestParameters = new HashMap <String,Object> ();
		requestParameters.put("DeviceID", AppConfig.getInstance(Pic.this).getSelectedDevice());
		requestParameters.put("TimeZones", AppConfig.getInstance(Pic.this).getTimeZone());
		wsr.addResultListener(this);
		wsr.executeOnUi(requestParameters);
	}

	
	@Override
	public void onResult(final String method, final int id, final String result) {
		try {
			// 0: photo list request, 100: delete request
			if(id == 0){
				JSONObject jsonObject = new JSONObject(result);
				int state = jsonObject.getInt("state");
				if(state == 0){
					if(id == 0){
						imageUrl = jsonObject.getString("imgUrl");
						smallUrl = jsonObject.getString("smallUrl");
						photos = jsonObject.getJSONArray("photos");
						
						buildThumbnails();
					}
				}else if(state == 2002){
					// none left, e.g. after the last one was deleted: the strip and time are emptied
					photos = new JSONArray();
					buildThumbnails();
					((TextView) findViewById(R.id.textView_Time)).setText("");
					Toast.makeText(Pic.this, R.string.no_result, Toast.LENGTH_LONG).show();
				}else {
					Toast.makeText(Pic.this, R.string.getdataerror, Toast.LENGTH_LONG).show();
				}
			}else if(id == 100){
				// The delete reply is a plain integer string. A 1 reloads the list, so the strip
				// and index match the server again.
				int resultInt = Integer.parseInt(result);
				if(resultInt == 1){
					Toast.makeText(this, R.string.deleteSuccess, Toast.LENGTH_LONG).show();
					loadPhotos();
				}else {
					Toast.makeText(this, R.string.deleteFailed, Toast.LENGTH_LONG).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void buildThumbnails(){
		
		photoFlipper.removeAllViews();
		
		// Each thumbnail gets a third of the flipper's width at 3:2; e.g. a flipper width of 900
		// gives 300 by 200 (300 / 3.0 * 2).
		int width = photoFlipper.getWidth()/ 3;
        int height = (int)(width / 3.0f * 2);
        Log.i("width", String.valueOf(width));
        LayoutParams params = new LayoutParams(width,height);
        params.gravity = Gravity.CENTER_HORIZONTAL;
         
        // Removes the highlight from the old selection before the array is replaced, while index
        // still refers to the previous list.
        if(null != thumbnails && thumbnails.length > 0){
        	thumbnails[index].setBackgroundResource(R.drawable.pic_bg);
        }
        index = 0;
        
        thumbnails = new ImageView[photos.length()];
        
        // three thumbnails per flipper page
        LinearLayout rowLayout = null;
		for(int i=0;i<photos.length();i++){
			try {
				JSONObject jsonObject = photos.getJSONObject(i);
				// The first photo fills the main image and time label, matching index 0.
				if(i == 0){
					imageLoader.displayImage(mainImage, imageUrl + jsonObject.getString("photoName"), R.drawable.main_pic);
					TextView timeLabel = (TextView)findViewById(R.id.textView_Time);
					timeLabel.setText(jsonObject.getString("createTime"));
				}
				
				if(i % 3 ==0){
					rowLayout = new LinearLayout(this);
		        	rowLayout.setOrientation(LinearLayout.HORIZONTAL);
		        	photoFlipper.addView(rowLayout);
				}
				
				ImageView iv = new ImageView(this);
				iv.setPadding(10, 10, 10, 10);
				iv.setLayoutParams(params);
				iv.setScaleType(ScaleType.FIT_XY);
				iv.setAdjustViewBounds(true);
				iv.setMaxHeight(height);
				iv.setMaxWidth(width);
				iv.setId(i);
				// Thumbnail touches go through onTouch, so a swipe that starts on a thumbnail can
				// still page the flipper.
				iv.setOnTouchListener(this);
				
				thumbnails[i] = iv;
				
				iv.setOnClickListener(
						new OnClickListener(){

							@Override
							public void onClick(final View v) {
								try {
									// The old thumbnail is un-highlighted before index moves, and
									// the new one is highlighted after its photo is shown, so only
									// one is marked.
									thumbnails[index].setBackgroundResource(R.drawable.pic_bg);
									index = v.getId();
									JSONObject jsonObject = photos.getJSONObject(index);
									TextView timeLabel = (TextView)findViewById(R.id.textView_Time);
				        			timeLabel.setText(jsonObject.getString("createTime"));
				        			imageLoader.displayImage(mainImage, imageUrl + jsonObject.getString("photoName"), R.drawable.main_pic);
				        			thumbnails[index].setBackgroundResource(R.drawable.pic_bg_selected);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					);
				
				// Each thumbnail loads its own image at the computed size, with the plain frame as
				// placeholder.
				imageLoader.displayThumbnail(iv, smallUrl + jsonObject.getString("photoName"), R.drawable.pic_bg, width, height);
				
				rowLayout.addView(iv);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Highlights the first thumbnail. This is skipped when the list is empty, as after a 2002
		// reply.
		if(thumbnails.length > 0){
			thumbnails[index].setBackgroundResource(R.drawable.pic_bg_selected);
		}
	}
	
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// Touches that land outside the thumbnails reach the detector here.
		return gestureDetector.onTouchEvent(event);
	}
	@Override
	public boolean onDown(final MotionEvent e) {
		// Returning true here lets the detector keep tracking the gesture, so onFling can fire.
		return true;
	}

	@Override
	public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX,
			final float velocityY) {
		// A move of more than 100 pixels leftward shows the next page, and one of more than 100
		// rightward shows the previous page; e.g. x 400 to 250 gives 150, so next. Smaller moves
		// return false.
		if(e1.getX() - e2.getX() > 100){
			photoFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
            photoFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
	        photoFlipper.showNext();
	        
	        return true;
		}else if(e1.getX() - e2.getX() < -100){
			photoFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
            photoFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
	        photoFlipper.showPrevious();
	        return true;
		}
		
		return false;
	}

	@Override
	public void onLongPress(final MotionEvent e) {
	}

	@Override
	public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX,
			final float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(final MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(final MotionEvent e) {
		return false;
	}

	private float touchDownX;
	private float touchUpX;
 	private float touchDownY;
	private float touchUpY;
	
	@Override
	public boolean onTouch(final View v, final MotionEvent event) {
		// DOWN is fed to the detector, but false is returned, so the thumbnail's click listener
		// still sees the gesture.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchDownX = event.getX();
			touchDownY = event.getY();
			gestureDetector.onTouchEvent(event);
			return false;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			touchUpX = event.getX();
			touchUpY = event.getY();

		// a tiny movement is treated as a click
		if (Math.abs(touchDownX - touchUpX) < 6)
			return false;
		
		if (Math.abs(touchDownX - touchUpX) > 60) {
			return gestureDetector.onTouchEvent(event);
		}

}
		// MOVE and other actions reach the detector here, as do UP events after a move of 6 pixels
		// or more. Its return value decides whether the event is consumed.
		return gestureDetector.onTouchEvent(event);
		}
	
}

/*
 * Runs one SOAP call on a new worker thread and hands the result string to registered listeners. A
 * caller builds the request with a method name, adds listeners, then calls executeOnUi or
 * executeInBackground with a parameter map. attachParameters adds the key and every map entry to
 * soapRequest, and workerTask then calls invokeSoap. The Handler fields are created along with the
 * object, so they post to the looper of the thread that built it. The progress dialog, the error
 * toast and, in UI mode, the listener calls all run there. A non-null loadingMessage turns on both
 * the dialog and the error toast.
 */
package com.fw.gps.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.fw.gps.sostracker.R;

import java.util.Enumeration;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class WebServiceRequest {
		
	/**
	 * Called once per request with the SOAP method name, the id given to the constructor and the
	 * result string, which is null when the call failed.
	 */
	public interface ResultListener extends EventListener {
		public void onResult(String method, int id, String result);
	}

	private Context context;
	private ProgressDialog progressDialog;
	private Thread workerThread;
	private String methodName;
	private String loadingMessage;
	private boolean deliverInBackground;
	private String url;
	private SoapSerializationEnvelope envelope;
	private SoapObject soapRequest;	
	private String defaultKey;
	private int id;
	
	private String result;
	
	private Vector<ResultListener> listeners;
	private Lock listenersLock = new ReentrantLock();
	
	/**
	 * loadingMessage is kept as given; passing null runs the call with no progress dialog and no
	 * error toast.
	 */
	public WebServiceRequest(Context context, int id, String loadingMessage, String methodName){
		
		defaultKey = "YOUR_API_KEY";
		result = null;
		workerThread =null;
		
		//web service soap url
		url = System.getProperty("tracker.url", "http://www.tracker-api.example:8080/openapiv3.asmx");
				
		listeners = new Vector<ResultListener>();
		
		this.methodName = methodName;
        soapRequest = new SoapObject("http://tempuri.org/", this.methodName);
        
        this.context = context;
        this.id = id;
        this.loadingMessage = loadingMessage;
	}
	
	/**
	 * When isShowProgress is false, loadingMessage stays null, so no dialog or error toast is ever
	 * shown for this request.
	 */
	public WebServiceRequest(Context context, int id, boolean isShowProgress, String methodName){
		
		defaultKey = "YOUR_API_KEY";
		result = null;
		workerThread =null;
		
		//web service soap url
		url = System.getProperty("tracker.url", "http://www.tracker-api.example:8080/openapiv3.asmx");
						
		listeners = new Vector<ResultListener>();
		this.methodName = methodName;
		soapRequest = new SoapObject("http://tempuri.org/", this.methodName);
		
		this.context = context;
		this.id = id;
		if (isShowProgress) {
			this.loadingMessage = (String)context.getResources().getText(R.string.loading);
		}
	}
	
	/**
	 * Listeners are called through resultHandler, on the thread that constructed this object.
	 */
	public void executeOnUi(HashMap<String,Object> arg){
		deliverInBackground = false;
		attachParameters(arg);
		
		workerThread = new Thread(workerTask);
		workerThread.start();
	}
	
	/**
	 * Listeners are called directly on the worker thread, before the dialog hide message is
	 * posted.
	 */
	public void executeInBackground(HashMap<String,Object> arg){
		deliverInBackground = true;
		attachParameters(arg);
		
		workerThread = new Thread(workerTask);
		workerThread.start();
	}	
	
	private Runnable workerTask = new Runnable() {
    	public void run() {  
    		// Gives the worker thread its own message queue.
    		Looper.prepare();
    		
    		if(loadingMessage != null)
    			showProgressHandler.sendEmptyMessage(0);
    		
    		//do background work
    		result = invokeSoap();
    		
    		// Both branches run only after invokeSoap returns. In UI mode the result message is
    		// queued before the hide message on the same looper, so listeners run while the dialog
    		// is still showing.
    		if(!deliverInBackground)    			
    			resultHandler.sendEmptyMessage(0);
    		else
    			notifyResult(methodName, id, result);
    		
    		if(loadingMessage != null)
    			hideProgressHandler.sendEmptyMessage(0);
    		
    		Looper.loop();    		
    	}
    };
    
    /**
     * Reads the shared result field, which the worker wrote before sending this message.
     */
    private Handler resultHandler = new	Handler() {
		public void handleMessage(Message msg) {
			try {
	    		super.handleMessage(msg);
	    		
	    		notifyResult(methodName, id, result);			
    		}
    		catch (Exception error) {
    			error.printStackTrace();    			
    		}
		}
	};
	
	private Handler showProgressHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
	    		super.handleMessage(msg);
	    		
	    		progressDialog = new ProgressDialog(context);
	    		progressDialog.setMessage(loadingMessage);
	    		progressDialog.setCancelable(false);
	    		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    		progressDialog.show();
    		}
    		catch (Exception error) {
    			error.printStackTrace();    			
    		}
		}
	};
	
	private Handler hideProgressHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
	    		super.handleMessage(msg);
	    		
	    		if(progressDialog != null)
	    			progressDialog.dismiss();
    		}
    		catch (Exception error) {
    			error.printStackTrace();    			
    		}
		}
	};
	
	/**
	 * Only requests with a loadingMessage show the toast, so a silent request that fails ends with
	 * just a null result.
	 */
	private Handler errorHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
	    		super.handleMessage(msg);
	    		
	    		if(loadingMessage != null)
	    			Toast.makeText(context, R.string.waring_internet_error,
	    				    	   Toast.LENGTH_LONG).show();
    		}
    		catch (Exception error) {
    			error.printStackTrace();    			
    		}
		}
	};
    
    /**
     * Builds a SOAP 1.1 envelope with .NET-style encoding and posts it with the namespace plus the
     * method name as the action. It returns the property named after the method plus "Result"; for
     * example, method "Login" reads "LoginResult". Any exception, including a missing property,
     * posts errorHandler and returns null.
     */
    private String invokeSoap(){    	
    	 envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11); 
    	 
    	 envelope.bodyOut = soapRequest;
    	 envelope.dotNet = true;
         envelope.setOutputSoapObject(soapRequest);
         // Registers base64 marshalling so byte array parameters can be serialized into the
         // envelope.
         MarshalBase64 marshal = new MarshalBase64();  
         marshal.register(envelope);
         
         HttpTransportSE androidHttpTransport = new HttpTransportSE(url);
         androidHttpTransport.debug = true;
         try{
        	 // the request body carries the key, so only the method is logged
        	 Log.i("WebService.Get", methodName);
        	 //invoke web service
        	 androidHttpTransport.call("http://tempuri.org/"+methodName, envelope);              
        	 //get the response
        	 SoapObject response = (SoapObject) envelope.bodyIn;
        	 
        	 Log.i("WebService.Get", response.toString());
        	 return response.getProperty(methodName+"Result").toString();
        	 
         }catch (Exception e){
        	 errorHandler.sendEmptyMessage(0);
        	 e.printStackTrace();
         }   	                     
         return null;	    	
    }
    
    /**
     * Puts a "Key" entry into the caller's own map before copying, so the map passed in is
     * modified. Login and the four payment methods always send the default key. Other methods send
     * the stored key from AppConfig unless it is null or empty.
     */
    private void attachParameters(HashMap<String,Object> arg){
    	
    	if(methodName.equals("Login") || methodName.equals("WxPay2") || methodName.equals("AliPay2") 
    			|| methodName.equals("WxPay2New") || methodName.equals("AliPay2New")
    			|| AppConfig.getInstance(context).getKey2018() == null 
    			|| AppConfig.getInstance(context).getKey2018().length() <= 0)
    		 arg.put("Key", defaultKey);
    	else
    		 arg.put("Key", AppConfig.getInstance(context).getKey2018());
    	 
    	// Every entry becomes a request property; HashMap iteration order is not fixed, so
    	// property order can vary between calls.
    	for(Map.Entry<String,Object> entry : arg.entrySet()){       		
   	     	soapRequest.addProperty(entry.getKey(), entry.getValue());
    	}
    }
		
    /**
     * Adds under the lock; notifyResult reads the Vector without taking it.
     */
    public void addResultListener(ResultListener listener){
  		listenersLock.lock();
  		try {
  			listeners.addElement(listener);
  			
  		} finally {
  			listenersLock.unlock();
  		}
  	}
      
  	/**
  	 * Runs listeners in the order they were added; an exception from one is printed and the
  	 * remaining listeners are skipped.
  	 */
  	public void notifyResult(String method, int id, String data){
  		try {
  			Enumeration<ResultListener> iter = listeners.elements();
  			while(iter.hasMoreElements()){
  				iter.nextElement().onResult(method, id, data);
  			}
  				
  		} catch (Exception e) {
  			e.printStackTrace();
  		}
  	}
}

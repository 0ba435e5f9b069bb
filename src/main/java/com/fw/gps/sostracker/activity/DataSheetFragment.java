/*
 * Draws a line chart of PressureRecord rows taken from JSON. When the activity is created, the
 * fragment reads its arguments "Result" (a JSON string) and "DateIndex". loadData parses the "arr"
 * array into dataList, and drawChart then feeds MoreLineView one time label per record plus three
 * integer series. onResult does the same parsing for a web-service reply, but first checks its
 * "state" field and shows a toast for the no-result and error codes.
 */
package com.fw.gps.sostracker.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.fw.charts.MoreLineView;
import com.fw.gps.model.PressureRecord;
import com.fw.gps.sostracker.R;
import com.fw.gps.util.WebServiceRequest.ResultListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataSheetFragment extends Fragment implements ResultListener{
	
	/**
	 * Built fresh by each parse and read only by drawChart, so it always reflects the most recent
	 * successful reply.
	 */
	private List<PressureRecord> dataList;
	
	private String resultJson;
	
	private String viewMode;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.data_sheet_show, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// getArguments() is dereferenced without a check, so the fragment must be created with an
		// arguments bundle.
		if (getArguments().containsKey("Result")) {
			resultJson = getArguments().getString("Result");
		}
		if (getArguments().containsKey("DateIndex")) {
			viewMode = getArguments().getString("DateIndex");
		}
		loadData();
	}
	
	private void loadData(){
		
		try {
			JSONObject json = new JSONObject(resultJson);
			// Assigned before the loop, so if a later element fails to parse, dataList keeps the
			// rows read so far and drawChart is skipped.
			dataList = new ArrayList<PressureRecord>();

			JSONArray array = json.getJSONArray("arr");
			int size = array.length();

			// Every element needs time, diya, gaoya and maibo, or the JSONException ends the
			// parse. For example, an "arr" of 3 elements gives 3 points in each series.
			for (int i = 0; i < size; i++) {
				JSONObject obj = array.getJSONObject(i);
				PressureRecord bean = new PressureRecord();
				bean.setTime(obj.getString("time"));
				bean.setDiya(obj.getInt("diya"));
				bean.setGaoya(obj.getInt("gaoya"));
				bean.setMaibo(obj.getInt("maibo"));
				dataList.add(bean);
			}
			
			drawChart();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 繪制記錄列表圖表
	 * */
	public void drawChart() {
		WindowManager wm = getActivity().getWindowManager();
		wm.getDefaultDisplay().getWidth();
		wm.getDefaultDisplay().getHeight();
		// Looked up in the activity's hierarchy rather than the fragment's own view, so the layout
		// must already be attached when this runs.
		MoreLineView moreLineView = (MoreLineView) getActivity().findViewById(R.id.more_line_view);
		moreLineView.setShowPopup(1);
		ArrayList<ArrayList<Integer>> series = new ArrayList<ArrayList<Integer>>();

		ArrayList<String> bottomTextList = new ArrayList<String>();
		// Both branches add each record's time as its x-axis label, in the same order as the
		// series values.
		if(viewMode=="DAY"){
			for (int i = 0; i < dataList.size(); i++) {
				bottomTextList.add(dataList.get(i).getTime());
			}
		}else{
			for (int i = 0; i < dataList.size(); i++) {
				bottomTextList.add(dataList.get(i).getTime());
			}
		}
		moreLineView.setBottomTextList(bottomTextList);
		ArrayList<Integer> diyaList = new ArrayList<Integer>();
		ArrayList<Integer> gaoyaList = new ArrayList<Integer>();
		ArrayList<Integer> maiboList = new ArrayList<Integer>();

		for (int k = 0; k < dataList.size(); k++) {
			diyaList.add(dataList.get(k).getDiya());
			gaoyaList.add(dataList.get(k).getGaoya());
			maiboList.add(dataList.get(k).getMaibo());
		}
		
		// Series order is diya, gaoya, maibo. Index k in each list lines up with label k.
		series.add(diyaList);
		series.add(gaoyaList);
		series.add(maiboList);

		moreLineView.setDataList(series);
	}

	@Override
	public void onResult(String caller, int resultCode, String resultJson) {
		// Replies with any other resultCode are ignored. Of the parsed states, 0 redraws the
		// chart, 2002 shows the no-result toast, and anything else shows the data-error toast.
		if (resultCode == 0) {
			try {
				JSONObject json = new JSONObject(resultJson);
				int state = json.getInt("state");
				if (state == 0) {
					dataList = new ArrayList<PressureRecord>();

					JSONArray array = json.getJSONArray("arr");
					int size = array.length();

					for (int i = 0; i < size; i++) {
						JSONObject obj = array.getJSONObject(i);
						PressureRecord bean = new PressureRecord();
						bean.setTime(obj.getString("time"));
						bean.setDiya(obj.getInt("diya"));
						bean.setGaoya(obj.getInt("gaoya"));
						bean.setMaibo(obj.getInt("maibo"));
						dataList.add(bean);
					}

					drawChart();
				} else if (state == 2002) {
					Toast.makeText(getActivity(), R.string.no_result, 3000).show();
				} else {
					Toast.makeText(getActivity(), R.string.getdataerror, 3000).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}

/*
 * Shows a paged operating guide built from remote images. On creation a background thread asks a
 * manual server for JSON, turns its pageList into a list of image URLs and hands that list to a
 * main-thread handler. If the request yields nothing, the handler falls back to the JSON saved in
 * the file "imagejson" by an earlier successful parse. The pager is then filled through
 * DirectionViewPagerAdapter and returned to the page saved in onPause, but only when the page
 * count still matches.
 */
package com.elnodor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.ralbezo.newp2pcam.R;
import com.elnodor.base.TitleView;
import com.elnodor.utils.FileUtils;
import com.elnodor.view.DirectionViewPagerAdapter;
import com.elnodor.view.HackyViewPager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DirectionActivity extends Activity{
	private FileUtils mFileUtils;
	private ViewPager mViewPager;
	private DirectionViewPagerAdapter mAdapter;
	private List<String> mUrlsList;
	/**
	 * Index of the selected page, 0 until the user swipes; the adapter reads it through
	 * getCurrentPagerIdx, refresh uses it, and onPause saves it.
	 */
	private int mPosition;
	private TextView mIvNetError;
	private SharedPreferences mSharedPreferences;
	/**
	 * Page count and position from the last save, loaded by getPrePosition just before the restore
	 * check.
	 */
	private int mUrlsListSize;
	private int mSaveposition;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFileUtils=new FileUtils(this);
		setContentView(R.layout.activity_direction);
		initActionBar();
		mIvNetError=(TextView) findViewById(R.id.iv_net_error);
		mViewPager=(HackyViewPager)findViewById(R.id.image_view_pager);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				
				mPosition=position;
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		// The network call is kept off the main thread; its result comes back only through the
		// handler.
		new GetDataThread().start();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		savePrePosition();
	}
	
	private void initActionBar() {
		TitleView title = (TitleView) findViewById(R.id.title_top);
		title.setTitle(getResources().getString(R.string.operating_guide));
		// 0: back button, 1: right (refresh) button
		title.setButton(0);
		title.setButton(1);
		title.setRightBtnText(getResources().getString(R.string.direction_download_img_refresh));
		title.setNavigationBarButtonListener(new TitleView.NavigationBarButtonListener() {
			public void OnNavigationButtonClick(int which) {
				switch (which) {
				case 0:
					finish();
					break;
				case 1:
					// With pages already shown, refresh reloads only the current image; with none,
					// it retries the whole list request.
					if (mUrlsList!=null&&mUrlsList.size()>0) {
						deleteCacheAndFile();
					} else {
						new GetDataThread().start();
					}
					break;
				default:
					break;
				}
			}
		});
	}
	
	private class GetDataThread extends Thread {
		public void run() {
			// The host comes from the "manual.server" system property or a fixed default, and the
			// query carries the package name and the device language.
			String urlStr="http://"+System.getProperty("manual.server", "203.0.113.10")+"/camapp/ProductManual.get.php?appid="+
					getPackageName()+"&mode=0&productType=9&os=android&lang="+Locale.getDefault().getLanguage();
			getImgUrlsList(urlStr);
		}
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so the view updates below run
	 * on that thread.
	 */
	private Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// obj is never null, because getImgUrlsList sends an empty list on any failure.
			mUrlsList=((List<String>) msg.obj);
			if (mUrlsList.size()==0) {
				if (mFileUtils.isFileExists("imagejson")) {
					try {
						String imageJson=mFileUtils.getText("imagejson");
						mUrlsList = parseJson(imageJson);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			if (mUrlsList.size()!=0) {	
				mIvNetError.setVisibility(View.GONE);
				mAdapter=new DirectionViewPagerAdapter(mUrlsList, DirectionActivity.this);
				mViewPager.setAdapter(mAdapter);
				getPrePosition();
				// Saved size 12 and position 5 with 12 pages now means the pager jumps to page 5;
				// with 10 pages it stays on page 0.
				if (mUrlsList.size()==mUrlsListSize) {
					mViewPager.setCurrentItem(mSaveposition, false);
				}
			} else {
				mIvNetError.setVisibility(View.VISIBLE);
			}
		}
	};
	
	/**
	 * Always sends exactly one message from the finally block, so the handler runs even after a
	 * timeout (10 s to connect, 10 s to read) or a parse error.
	 */
	public void getImgUrlsList(String urlStr) {
		HttpURLConnection con = null;
		BufferedReader bf=null;
		List<String> urlsList=new ArrayList<String>();
		try {
			URL url=new URL(urlStr);
			con=(HttpURLConnection) url.openConnection();
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			con.setDoInput(true);
			con.setDoOutput(true);
			bf=new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
			StringBuffer sb=new StringBuffer();
			String line;
			// readLine drops line breaks, and the JSON still parses when its lines are joined with
			// nothing between them.
			while ((line=bf.readLine())!=null) {
				sb.append(line);
			}
			urlsList=parseJson(sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (bf!=null) {
				try {
					bf.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (con!=null) {
				con.disconnect();
			}
			Message msg=handler.obtainMessage();
			msg.obj=urlsList;
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Expects {"data":{"pageList":[...]}} and turns each element into a string; malformed input
	 * logs the error and gives an empty list.
	 */
	public List<String> parseJson(String jsonStr) {
		List<String> urlsList=new ArrayList<String>();		
		try {
			JSONObject jsonObject=new JSONObject(jsonStr);
			JSONObject dataObj=jsonObject.getJSONObject("data");
			JSONArray pageListArr=dataObj.getJSONArray("pageList");
			for (int i = 0; i < pageListArr.length(); i++) {
				urlsList.add(pageListArr.opt(i).toString());
			}
			// The cache is written only when at least one URL was found, so an empty or broken
			// response never replaces a good one.
			if (urlsList.size()!=0) {
				mFileUtils.saveText("imagejson", jsonStr);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return urlsList;
	}
	
	private void deleteCacheAndFile() {
		String imageUrl=mUrlsList.get(mPosition).replaceAll("[^\\w]","");
		mFileUtils.deleteFile(imageUrl);
		mAdapter.imageDownLoader.removeBitmapToMemoryCache(imageUrl);
		// Makes the adapter report the current page as changed, so it is rebuilt and its image
		// downloaded again.
		mAdapter.notifyDataSetChanged();
	}
	
	public void savePrePosition() {
		if (mUrlsList!=null) {
			// The list size is stored with the position so that a later list of another length
			// does not restore an index from the old one.
			mSharedPreferences=getSharedPreferences("savepreposition", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor=mSharedPreferences.edit();
			editor.putInt("urlslistsize", mUrlsList.size());
			editor.putInt("saveposition", mPosition);
			editor.commit();
		}
	}
	
	public void getPrePosition() {
		mSharedPreferences=getSharedPreferences("savepreposition", Context.MODE_PRIVATE);
		// Both default to 0, and a size of 0 never equals a shown list, so nothing is restored on
		// the first run.
		mUrlsListSize=mSharedPreferences.getInt("urlslistsize", 0);
		mSaveposition=mSharedPreferences.getInt("saveposition", 0);
	}
	
	public int getCurrentPagerIdx() {
		return mPosition;
	}
}

/*
 * Supplies one page per URL to the guide's ViewPager. Each page is a RelativeLayout, tagged with
 * its index, that holds a centered status TextView under a zoomable PhotoView. A bitmap returned
 * at once by ImageDownLoader is shown directly; otherwise a loading text stays until the listener
 * delivers the bitmap or a failure text. getItemPosition asks the hosting DirectionActivity for
 * its current index, so notifyDataSetChanged rebuilds only that page.
 */
package com.elnodor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralbezo.newp2pcam.R;
import com.elnodor.activity.DirectionActivity;
import com.elnodor.utils.ImageDownLoader;

import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class DirectionViewPagerAdapter extends PagerAdapter{
	private Context mContext;
	private List<String> mUrlsList;
	/**
	 * Public so the activity can evict a page's cached bitmap before a refresh.
	 */
	public ImageDownLoader imageDownLoader;
	
	public DirectionViewPagerAdapter(List<String> urlsList,Context ctx) {
		this.mContext = ctx;
		this.mUrlsList = urlsList;
		imageDownLoader = new ImageDownLoader(ctx);
	}
	
	@Override
	public int getCount() {
		return mUrlsList.size();
	}
	
	@Override
	public int getItemPosition(Object object) {
		View view=(View)object;
		// The context must be a DirectionActivity, or this cast throws.
		int currentPage=((DirectionActivity) mContext).getCurrentPagerIdx();
		int viewPage=(Integer)view.getTag();
		// When the user is on page 3, only the view tagged 3 returns POSITION_NONE and is
		// destroyed and re-created; the others are kept.
		if(currentPage==viewPage){   
            return POSITION_NONE;   
        }   
		return POSITION_UNCHANGED;
	}

	@Override
	public View instantiateItem(ViewGroup container, int position) {
		return showImage(container, position);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The layout returned by instantiateItem is itself the key object, so identity comparison
		// is enough.
		return view == object;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View)object);
	}
	
	private RelativeLayout showImage(ViewGroup container ,int index) {
		String imageUrl=mUrlsList.get(index);
		final TextView textView=new TextView(container.getContext());
		final PhotoView photoView=new PhotoView(container.getContext());
		textView.setTextSize(25);
		textView.setTextColor(mContext.getResources().getColor(R.color.blue_light_transparent));
		photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		RelativeLayout.LayoutParams params1=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params1.addRule(RelativeLayout.CENTER_IN_PARENT);
		RelativeLayout.LayoutParams params2=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		final RelativeLayout relativeLayout=new RelativeLayout(container.getContext());
		relativeLayout.addView(textView,params1);
		// Added after the text, so a loaded image is drawn over the status message.
		relativeLayout.addView(photoView,params2);
		// Read back in getItemPosition to find out which page this view shows.
		relativeLayout.setTag(index);
		Bitmap downloadImage = imageDownLoader.downloadImage(imageUrl,
				new ImageDownLoader.onImageLoaderListener() {
					@Override
					public void onImageLoader(Bitmap bitmap, String url) {
						if (bitmap != null) {
							photoView.setImageDrawable(new BitmapDrawable(bitmap));
						} else {
							textView.setText(mContext.getText(R.string.direction_download_img_fail));
						}
					}
				});
		// A non-null return is shown at once; null leaves the loading text until the listener
		// reports a bitmap or a failure.
		if (downloadImage != null) {
			photoView.setImageDrawable(new BitmapDrawable(downloadImage));
		} else {
			textView.setText(mContext.getText(R.string.direction_loading_img));
		}
		container.addView(relativeLayout,ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return relativeLayout;
	}
}

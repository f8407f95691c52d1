/*
 * A custom title bar: the constructor inflates a layout into this RelativeLayout and wires a
 * middle title and two buttons, back and right. Both buttons send their clicks to onClick, which
 * passes them to the single listener set through setNavigationBarButtonListener as an index, 0 for
 * back and 1 for right. Callers set that listener, then change the title text, the right button's
 * label and which buttons are shown.
 */
package com.elnodor.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralbezo.newp2pcam.R;

public class TitleView extends RelativeLayout implements View.OnClickListener{
	private TextView mTitle;
	private Button mBtnReturn;
	private Button mBtnRight;
	private NavigationBarButtonListener mListener;
	
	public interface NavigationBarButtonListener {
		void OnNavigationButtonClick(int which);
	}
	
	public TitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The inflated layout must hold views with the ids title_middle, btn_return and
		// btn_finish, since the lookups below cast them to TextView and Button.
		inflate(context, R.layout.title_view_in_all_main_view, this);
		mTitle=(TextView) findViewById(R.id.title_middle);
		mBtnReturn=(Button) findViewById(R.id.btn_return);
		mBtnRight=(Button) findViewById(R.id.btn_finish);
		mBtnReturn.setOnClickListener(this);
		mBtnRight.setOnClickListener(this);
	}
	
	public void setTitle(String title) {
		mTitle.setText(title);
	}
	
	/** Shows a button: 0 the back button, 1 the right button. */
	public void setButton(int which) {
		(which==0 ? mBtnReturn : mBtnRight).setVisibility(View.VISIBLE);
	}
	
	public void setRightBtnText(String text) {
		mBtnRight.setText(text);
	}
	
	public void setNavigationBarButtonListener(NavigationBarButtonListener listener) {
		mListener=listener;
	}
	
	@Override
	public void onClick(View v) {
		// Clicks that come before a listener is set are dropped, and any clicked view that is not
		// the back button is reported as 1.
		if (mListener!=null) {
			mListener.OnNavigationButtonClick(v==mBtnReturn ? 0 : 1);
		}
	}
}

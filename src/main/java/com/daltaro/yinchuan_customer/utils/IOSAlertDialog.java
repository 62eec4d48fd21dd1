/*
 * Shows a dialog with a title, a body that is either a message or a text field, and either a pair
 * of buttons or a single OK button, all from one layout. The public constructors apply the
 * IOSAlertDialog theme and call init, which looks up the views and routes all three button clicks
 * to onClick. setStyle then picks which body and which button row are visible. Callers set texts
 * and listeners before show. onClick forwards each click with a WHICH_ constant, then dismisses
 * unless setAfterClickIsDissmissDialog(false) was called.
 */
package com.daltaro.yinchuan_customer.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltaro.yinchuan_customer.R;

public class IOSAlertDialog extends Dialog implements View.OnClickListener{
	
	/**
	 * Passed as the which argument to listeners; these are this class's own numbers, not the
	 * platform's DialogInterface.BUTTON_ constants.
	 */
	public static final int WHICH_POSITIVE= 0;
	public static final int WHICH_NEGATIVE= 1;
	public static final int WHICH_OK= 2;
	/**
	 * Arguments for setStyle; any other value leaves every visibility unchanged.
	 */
	public static final int STYLE_MESSAGE= 0;
	public static final int STYLE_EDIT= 1;
	public static final int STYLE_HINT= 2;
	/**
	 * Checked after each button click in onClick; true by default, so every click closes the
	 * dialog.
	 */
	boolean isDismiss = true;
	
	private TextView mTitle;
	private TextView mMessage, mNegative, mPositive, mOkBtn;
	private LinearLayout mTwoBtn, mOneBtn;
	private EditText mEdit;
	
	private DialogInterface.OnClickListener
			mNegativeListener,mPositiveListener, mOKListener;

	/**
	 * Unlike the public constructors, this one neither applies the theme nor calls init, so the
	 * view fields stay null.
	 */
	private IOSAlertDialog(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	/**
	 * Without setStyle, the body and button rows keep the visibility the layout gives them.
	 */
	public IOSAlertDialog(Context context) {
		super(context, R.style.IOSAlertDialog);
		init();
	}
	
	public IOSAlertDialog(Context context, int style){
		super(context, R.style.IOSAlertDialog);
		init();
		// setStyle must come after init, because it changes views that init looks up.
		setStyle(style);
	}
	
	/**
	 * The field exists in every style, so it can be read even while hidden.
	 */
	public EditText getEdit(){
		return mEdit;
	}
	public void setEditText(String text){
		mEdit.setText(text);
	}
	
	public void setEditHint(String text){
		mEdit.setHint(text);
	}
	
	public String getEditText(){
		return mEdit.getText().toString();
	}
	
	/**
	 * Example: STYLE_HINT shows the message with only the OK row, while STYLE_EDIT hides the
	 * message in favour of the text field with two buttons.
	 */
	public void setStyle(int style){
		switch(style){
		case STYLE_MESSAGE:
			mMessage.setVisibility(View.VISIBLE);
			mEdit.setVisibility(View.GONE);
			mTwoBtn.setVisibility(View.VISIBLE);
			mOneBtn.setVisibility(View.GONE);
			break;
		case STYLE_EDIT:
			mMessage.setVisibility(View.GONE);
			mEdit.setVisibility(View.VISIBLE);
			mTwoBtn.setVisibility(View.VISIBLE);
			mOneBtn.setVisibility(View.GONE);
			break;
		case STYLE_HINT:
			mEdit.setVisibility(View.GONE);
			mMessage.setVisibility(View.VISIBLE);
			mTwoBtn.setVisibility(View.GONE);
			mOneBtn.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * setContentView must come before the lookups below, because they search the view tree it
	 * inflates.
	 */
	private void init() {
		getWindow()
				.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		getWindow().setGravity(Gravity.CENTER);
		setContentView(R.layout.ios_alertdialog_view);
		mTitle = findViewById(R.id.title_ios_dialog);
		mMessage = findViewById(R.id.tv_ios_dialog);
		mNegative = findViewById(R.id.negative_ios_dialog);
		mPositive = findViewById(R.id.positive_ios_dialog);
		mEdit= findViewById(R.id.et_ios_dialog);
		mTwoBtn = findViewById(R.id.two_button);
		mOneBtn = findViewById(R.id.one_button);
		mOkBtn = findViewById(R.id.ok_ios_dialog);
		mNegative.setOnClickListener(this);
		mPositive.setOnClickListener(this);
		mOkBtn.setOnClickListener(this);
	}

	public void setTitle(String title){
		mTitle.setText(title);
	}
	
	@Override
	public void setTitle(int resid) {
		mTitle.setText(resid);
	}
	
	public void setMessage(String message){
		mMessage.setText(message);
	}
	public void setMessage(int resid){
		mMessage.setText(resid);
	}
	public void setNegativeButton(String text, DialogInterface.OnClickListener listener){
		// A null text keeps the current label but still replaces the listener; with a null
		// listener, a click only dismisses the dialog.
		if(text!= null){
			mNegative.setText(text);
		}
		mNegativeListener= listener;
	}
	
	public void setNegativeButton(int resid, DialogInterface.OnClickListener listener){
		// Resource ids are positive, so 0 or below keeps the current label while still setting the
		// listener.
		if(resid>0){
			mNegative.setText(resid);
		}
		mNegativeListener= listener;
	}
	
	public void setPositiveButton(String text, DialogInterface.OnClickListener listener){
		if(text!= null){
			mPositive.setText(text);
		}
		mPositiveListener= listener;
	}
	
	public void setPositiveButton(int resid, DialogInterface.OnClickListener listener){
		if(resid>0){
			mPositive.setText(resid);
		}
		mPositiveListener= listener;
	}
	
	public void setOKButton(String text, DialogInterface.OnClickListener listener){
		if(text!= null){
			mOkBtn.setText(text);
		}
		mOKListener= listener;
	}
	
	/**
	 * 设置单击按钮后是否让dialog消失,默认的dismiss <br><>true</>
	 * @param isDismiss true 消失,false 不消失
	 */
	public void setAfterClickIsDissmissDialog(boolean isDismiss){
		this.isDismiss= isDismiss;
	}
	
	@Override
	public void onClick(View v) {
		// Every click reaches the dismiss check below, even one whose id matches no case.
		switch (v.getId()) {
		case R.id.negative_ios_dialog:
			if(mNegativeListener!= null){
				mNegativeListener.onClick(this, WHICH_NEGATIVE);
			}
			break;
		case R.id.positive_ios_dialog:
			if(mPositiveListener!= null){
				mPositiveListener.onClick(this, WHICH_POSITIVE);
			}
			break;
			
		case R.id.ok_ios_dialog:
			if(mOKListener!= null){
				mOKListener.onClick(this, WHICH_OK);
			}
			break;

		default:
			break;
		}
		// The listener runs before dismissal, so it can still read getEditText. With isDismiss
		// false, the caller must dismiss the dialog itself.
		if(isDismiss){
			dismiss();
		}
	}
	
	
}

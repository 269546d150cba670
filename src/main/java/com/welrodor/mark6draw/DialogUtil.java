/*
 * Shows custom-styled dialogs and toasts built from inflated layouts. displayDialog gets views
 * from findDialogViews. It shows or hides the title, icon, text and each button depending on
 * whether its input is null or empty. Button clicks run the given Runnable and then dismiss. The
 * dialog is then shown with this view as its content, non-cancelable and full width. displayToast
 * does the same for a long toast via findToastViews. If inflation throws, the helper returns null
 * and nothing is shown.
 */
package com.welrodor.mark6draw;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

class DialogUtil
{
	/**
	 * Fraction of screen width taken by the dialog card; findDialogViews turns the rest into equal
	 * margins.
	 */
	static final float DIALOG_WIDTH_FACTOR_PHONE = 0.9f;
	static final float DIALOG_WIDTH_FACTOR_TABLET = 0.8f;
	private Context mContext;
	
	DialogUtil(Context context)
	{
		mContext = context;
	}
	
	void displayDialog(final AlertDialog dialog, final Drawable titleIcon, final String titleText, final String contentText, final String posButtonText, final String negButtonText, final Runnable posButtonFunc, final Runnable negButtonFunc)
	{
		dialogViewholder cvh = findDialogViews();
		
		if (cvh != null)
		{
			if (titleIcon == null) // if no icon required for title
				cvh.titleIcon.setVisibility(View.GONE);
			else
			{
				cvh.titleIcon.setImageDrawable(titleIcon);
				cvh.titleIcon.setVisibility(View.VISIBLE);
			}
			
			// Empty text hides the whole title row rather than the text view, but the check below
			// makes the row visible again if there is an icon.
			if (TextUtils.isEmpty(titleText))
				cvh.title.setVisibility(View.GONE);
			else
			{
				cvh.titleText.setText(titleText);
				cvh.titleText.setVisibility(View.VISIBLE);
			}
			
			if ((titleIcon == null) && (TextUtils.isEmpty(titleText))) // if no strings required for title
				cvh.title.setVisibility(View.GONE);
			else
				cvh.title.setVisibility(View.VISIBLE);
			
			// INVISIBLE rather than GONE, so the empty content area still takes up space.
			if (TextUtils.isEmpty(contentText)) // if no strings required for text content
				cvh.content.setVisibility(View.INVISIBLE);
			else
			{
				cvh.content.setText(contentText);
				cvh.content.setVisibility(View.VISIBLE);
			}
			
			if (TextUtils.isEmpty(posButtonText)) // if no strings required for positive button
			{
				cvh.positiveButton.setVisibility(View.GONE);
				cvh.positiveButton.setEnabled(false);
			}
			else
			{
				cvh.positiveButton.setText(posButtonText);
				cvh.positiveButton.setVisibility(View.VISIBLE);
				cvh.positiveButton.setEnabled(true);
				// A button with a label but no Runnable is visible and enabled but has no
				// listener, so clicking it does not dismiss; the dialog is also non-cancelable, so
				// only a button with a Runnable closes it.
				if (posButtonFunc != null)
					cvh.positiveButton.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{
							posButtonFunc.run();
							dialog.dismiss();
						}});
			}
			
			if (TextUtils.isEmpty(negButtonText)) // if no strings required for negative button
			{
				cvh.negativeButton.setVisibility(View.GONE);
				cvh.negativeButton.setEnabled(false);
			}
			else
			{
				cvh.negativeButton.setText(negButtonText);
				cvh.negativeButton.setVisibility(View.VISIBLE);
				cvh.negativeButton.setEnabled(true);
				if (negButtonFunc != null)
					cvh.negativeButton.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{
							negButtonFunc.run();
							dialog.dismiss();
						}});
			}
			
			if (TextUtils.isEmpty(posButtonText) && TextUtils.isEmpty(negButtonText)) // if no strings required for all buttons
				cvh.buttons.setVisibility(View.GONE);
			else
			{
				// The separator appears only when both buttons are present.
				if ((TextUtils.isEmpty(posButtonText) || TextUtils.isEmpty(negButtonText)))
				{
					cvh.buttons.setVisibility(View.VISIBLE);
					cvh.buttonSeparator.setVisibility(View.GONE);
				}
				else
				{
					cvh.buttons.setVisibility(View.VISIBLE);
					cvh.buttonSeparator.setVisibility(View.VISIBLE);
				}
			}
			
			// AlertDialog installs its own content when it is first shown, so the custom view is
			// set afterwards to replace it. The window is then set to the parent width; the
			// margins from findDialogViews set the visible card width.
			dialog.show();
			dialog.setContentView(cvh.dialogWindow);
			// The back key and outside taps do not dismiss the dialog; only the buttons do.
			dialog.setCancelable(false);
			Window w = dialog.getWindow();
			if (w != null)
			{
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				lp.copyFrom(w.getAttributes());
				lp.width  = WindowManager.LayoutParams.MATCH_PARENT;
				lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
				w.setAttributes(lp);
			}
		}
	}
	
	/**
	 * Returns null if inflation throws. Margin example: on a 1080-pixel-wide phone, 1080 × (1 −
	 * 0.9) / 2 = 54 px on every side, leaving a 972-pixel card; a tablet uses 0.8 and gets 108 px.
	 */
	private dialogViewholder findDialogViews()
	{
		dialogViewholder cvh = new dialogViewholder();
		
		LayoutInflater li;
		
    	try
    	{
    		li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		cvh.dialogLayout = li.inflate(R.layout.dialog, null);
    	}
    	catch (Exception e)
    	{
    		return null;
    	}
		
		cvh.title = (LinearLayout)cvh.dialogLayout.findViewById(R.id.DialogTitle);
		cvh.titleIcon = (ImageView)cvh.dialogLayout.findViewById(R.id.DialogTitleIcon);
		cvh.titleText = (TextView)cvh.dialogLayout.findViewById(R.id.DialogTitleText);
		cvh.content = (TextView)cvh.dialogLayout.findViewById(R.id.DialogTextContent);
		cvh.buttons = (LinearLayout)cvh.dialogLayout.findViewById(R.id.DialogButtons);
		cvh.positiveButton = (Button) cvh.dialogLayout.findViewById(R.id.DialogPosButton);
		cvh.negativeButton = (Button) cvh.dialogLayout.findViewById(R.id.DialogNegButton);
		cvh.buttonSeparator = (ImageView)cvh.dialogLayout.findViewById(R.id.DialogButtonsSeparator);
		
		// Get screen width and set default layout margins for tablets and phones
		DisplayMetrics displaymetrics = new DisplayMetrics();
		WindowManager scrManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
		scrManager.getDefaultDisplay().getMetrics(displaymetrics);
		int marginSize;
		
		if (mContext.getResources().getBoolean(R.bool.is_tablet))
			marginSize = (int) ((displaymetrics.widthPixels * (1 - DIALOG_WIDTH_FACTOR_TABLET))/2);
		else
			marginSize = (int) ((displaymetrics.widthPixels * (1 - DIALOG_WIDTH_FACTOR_PHONE))/2);
		
		// Transparent wrapper, so the margins around the card show what is behind the dialog.
		cvh.dialogWindow = new LinearLayout(mContext);
		cvh.dialogWindow.setOrientation(LinearLayout.VERTICAL);
		cvh.dialogWindow.setBackgroundColor(Color.TRANSPARENT);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		llp.setMargins(marginSize, marginSize, marginSize, marginSize);
		cvh.dialogWindow.addView(cvh.dialogLayout, llp);
		
		return cvh;
	}
	
    /**
     * Returns without showing anything when inflation fails; otherwise shows the custom view as a
     * long-duration toast.
     */
    void displayToast(final Drawable toastIcon, final String toastText)
    {
    	toastViewholder cvh = findToastViews();
    	
    	if (cvh != null)
		{
    		if (toastIcon == null) // if no icon required for toast view
    			cvh.toastIcon.setVisibility(View.GONE);
			else
			{
				cvh.toastIcon.setImageDrawable(toastIcon);
				cvh.toastIcon.setVisibility(View.VISIBLE);
			}
    		
    		if (TextUtils.isEmpty(toastText)) // if no strings required for text toast view
    			cvh.toastMessage.setVisibility(View.GONE);
			else
			{
				cvh.toastMessage.setText(toastText);
				cvh.toastMessage.setVisibility(View.VISIBLE);
			}
    		
    		Toast toast = new Toast(mContext);
    		toast.setDuration(Toast.LENGTH_LONG);
    		toast.setView(cvh.toastLayout);
    		toast.show();
		}
    }
    
    private toastViewholder findToastViews()
    {
    	toastViewholder cvh = new toastViewholder();
    	
    	LayoutInflater li;
    	
    	try
    	{
    		li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		cvh.toastLayout = li.inflate(R.layout.toast, null);
    	}
    	catch (Exception e)
    	{
    		return null;
    	}
    	
    	cvh.toastIcon = (ImageView)cvh.toastLayout.findViewById(R.id.ToastIcon);
    	cvh.toastMessage = (TextView)cvh.toastLayout.findViewById(R.id.ToastMessage);
    	
    	return cvh;
    }
	
	/**
	 * Holds the views of one inflated dialog, filled by findDialogViews.
	 */
	private class dialogViewholder
	{
		View dialogLayout; // layout from dialog.xml
		LinearLayout title;
		TextView titleText;
		ImageView titleIcon;
		TextView content;
		LinearLayout buttons;
		Button positiveButton;
		Button negativeButton;
		ImageView buttonSeparator;
		LinearLayout dialogWindow; // layout specially created
	}
	
	private class toastViewholder
    {
    	View toastLayout;
    	ImageView toastIcon;
    	TextView toastMessage;
    }
}

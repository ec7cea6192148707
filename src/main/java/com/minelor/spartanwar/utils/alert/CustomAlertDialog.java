/*
 * Extends AlertDialog with setters that return the dialog itself, so a title, a message, up to
 * three buttons and an integer tag can be set in one chained expression.
 */
package com.minelor.spartanwar.utils.alert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

public class CustomAlertDialog extends AlertDialog 
{
	private static final boolean DEBUG = false;
    private static final String TAG = "CustomAlertDialog";
    
	/**
	 * Stays 0 until setAlertTag is called; the dialog never reads it and only stores it for the
	 * caller to read back.
	 */
	private int alertTag = 0;
    
	public CustomAlertDialog(Context context) 
	{
		super(context);
	}

	/**
	 * This override and the two that follow only delegate to AlertDialog and add no behavior.
	 */
	protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
    }
    
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
	}
    
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		return super.onKeyDown(keyCode, event);
	}
    
	public int getAlertTag() 
	{
		return alertTag;
	}

	public CustomAlertDialog setAlertTag(int alertTag) 
	{
		this.alertTag = alertTag;
		return this;
	}
    
	public CustomAlertDialog setTitleTxt(String title) 
	{
		super.setTitle(title);
		return this;
	}

	public CustomAlertDialog setMessageTxt(String msg) 
	{
		super.setMessage(msg);
		return this;
	}

	/**
	 * Each of the three button setters fills the one slot named by its DialogInterface constant,
	 * and calling the same setter again replaces that slot's text and listener.
	 */
	public CustomAlertDialog setPositiveBtn(String text, final OnClickListener listener)
	{
		super.setButton(DialogInterface.BUTTON_POSITIVE, text, listener);
		return this;
	}
    
    public CustomAlertDialog setNeutralBtn(String text, final OnClickListener listener)
    {
    		super.setButton(DialogInterface.BUTTON_NEUTRAL, text, listener);
        return this;
    }
    
    public CustomAlertDialog setNegativeBtn(String text, final OnClickListener listener) 
    {
        super.setButton(DialogInterface.BUTTON_NEGATIVE, text, listener);
        return this;
    }
}

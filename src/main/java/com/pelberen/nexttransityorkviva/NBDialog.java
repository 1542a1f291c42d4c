/*
 * Base for dialog wrappers: a Dialog, its Context, and an abstract open.
 */
package com.pelberen.nexttransityorkviva;

import android.app.Dialog;
import android.content.Context;

public abstract class NBDialog {

	protected Dialog dialog;
	protected Context context;
	
	public abstract void open();

}

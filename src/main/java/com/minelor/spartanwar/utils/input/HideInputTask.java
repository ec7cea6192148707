/*
 * Runs on whichever thread executes it and, while holding textInput.hideBlock's monitor, ends
 * native editing, reports the keyboard hidden, sets isNativeComplete and wakes one thread waiting
 * on hideBlock.
 */
package com.minelor.spartanwar.utils.input;

class HideInputTask implements Runnable {
	
	
	final TextInput textInput;
	
	HideInputTask( TextInput textInput )
	{
		this.textInput = textInput;
	}

	public void run(){
        
        synchronized( textInput.hideBlock )
        {
			textInput.jniEndEditing();
			textInput.jniNotifyKeyboardHidden_custom();
			
			textInput.isNativeComplete = true;
			
			textInput.hideBlock.notify();
			
		}			
	}
}

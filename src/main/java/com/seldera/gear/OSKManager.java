package com.seldera.gear;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Owns the soft keyboard over GearActivity's view. The engine shows and hides it; the typed
 * characters arrive as key events on the view, and the whole text goes to the listener after
 * every change.
 */
public class OSKManager
{
	public interface Listener
	{
		void onVisibilityChanged(boolean visible);
		void onTextChanged(String text);
	}

	public static OSKManager instance = null;

	private final Listener m_listener;
	private final StringBuilder m_text = new StringBuilder();
	private volatile boolean m_visible = false;

	public OSKManager(Listener listener)
	{
		m_listener = listener;
		instance = this;
	}

	/** Called by the engine: shows the keyboard with the given text to edit. */
	public void Show(final String text)
	{
		final GearActivity activity = GearActivity.getInstance();
		if(activity == null) return;
		activity.runOnUiThread(() -> {
			View view = GearActivity.getView();
			if(view == null) return;
			synchronized(m_text){
				m_text.setLength(0);
				m_text.append(text);
			}
			view.setOnKeyListener(OSKManager.this::onKey);
			view.requestFocus();
			imm(activity).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
			setVisible(true);
		});
	}

	/** Called by the engine: hides the keyboard. */
	public void Hide()
	{
		final GearActivity activity = GearActivity.getInstance();
		if(activity == null) return;
		activity.runOnUiThread(() -> {
			View view = GearActivity.getView();
			if(view != null) imm(activity).hideSoftInputFromWindow(view.getWindowToken(), 0);
			setVisible(false);
		});
	}

	public boolean IsVisible()
	{
		return m_visible;
	}

	public void AppendChar(char c)
	{
		String text;
		synchronized(m_text){
			text = m_text.append(c).toString();
		}
		m_listener.onTextChanged(text);
	}

	public void RemoveLastChar()
	{
		String text;
		synchronized(m_text){
			if(m_text.length() == 0) return;
			text = m_text.deleteCharAt(m_text.length() - 1).toString();
		}
		m_listener.onTextChanged(text);
	}

	// Delete and Enter are handled by GearActivity.dispatchKeyEvent. A committed word, or a
	// character that has no key, comes as one ACTION_MULTIPLE event with its characters.
	private boolean onKey(View v, int keyCode, KeyEvent event)
	{
		if(!m_visible || keyCode == KeyEvent.KEYCODE_ENTER) return false;
		if(event.getAction() == KeyEvent.ACTION_MULTIPLE && event.getCharacters() != null){
			for(char c : event.getCharacters().toCharArray()) AppendChar(c);
			return true;
		}
		if(event.getAction() != KeyEvent.ACTION_DOWN) return false;
		int c = event.getUnicodeChar();
		if(c == 0) return false;
		AppendChar((char) c);
		return true;
	}

	private void setVisible(boolean visible)
	{
		if(m_visible == visible) return;
		m_visible = visible;
		m_listener.onVisibilityChanged(visible);
	}

	private static InputMethodManager imm(Context context)
	{
		return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	}
}

/*
 * Holds one help bubble's anchor view, text, inset fraction and placement; the text is resolved
 * from the anchor's resources when the step is built.
 */
package app.tips;

import android.view.View;

import app.util.PopupPlacement;

public class HelpStep {
	private View anchor;
	final float paddingPercent;
	final CharSequence text;
	final PopupPlacement position;
	long delay = 0;
	int textResId;

	public HelpStep(int textResId, View anchor, float paddingPercent, PopupPlacement placement) {
		this.textResId = textResId;
		this.text = anchor.getResources().getText(textResId);
		this.anchor = anchor;
		this.paddingPercent = paddingPercent;
		this.position = placement;
	}

	public View getAnchor() {
		return this.anchor;
	}
}

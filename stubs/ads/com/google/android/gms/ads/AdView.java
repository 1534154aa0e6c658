// Stand-in for Google's ads view (the ads library isn't served, and ads aren't rebuilt here):
// a plain empty frame that takes no room, so that the layout inflates and KY_NEWSONGS can look it up.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout
{
	/**
	 * Unlike Google's AdView, this stub has no constructor taking only a Context.
	 */
	public AdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}

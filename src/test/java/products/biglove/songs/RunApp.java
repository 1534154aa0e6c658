/*
 * Prints the first loaded page of KY_NEWSONGS as text: a header with the screen title and month
 * label, then one line per row with the title, trimmed singer, number and checkbox state.
 */
package products.biglove.songs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's host here: starts KY_NEWSONGS, waits for its first page and prints the screen.
 * Not a test (the normal test run skips it); the README tells how to run it against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp
{
	@Test
	public void run() throws Exception
	{
		KY_NEWSONGS activity = Robolectric.buildActivity(KY_NEWSONGS.class).setup().get();
		// The loop stops once the dialog is gone and rows have arrived, or after 15 seconds, in
		// which case it prints whatever has been loaded, possibly nothing.
		long deadline = System.currentTimeMillis() + 15000;
		do
		{
			Thread.sleep(50);
			// Idling lets the answer be handled on the main thread, which clears progressDialog
			// and fills the adapter.
			shadowOf(Looper.getMainLooper()).idle();
		}
		while((activity.progressDialog != null || activity.adapter.getCount() == 0) && System.currentTimeMillis() < deadline);

		System.out.println(activity.getTitle() + " | " + activity.dateLabel.getText());
		for(int i = 0; i < activity.adapter.getCount(); i++)
		{
			// Each row is inflated afresh with a null convertView, so its checkbox shows the saved
			// favourite state.
			View row = activity.adapter.getView(i, null, activity.listView);
			System.out.println(((TextView)row.findViewById(R.id.textview_row_1)).getText() + " | "
				+ ((TextView)row.findViewById(R.id.textview_row_2)).getText().toString().trim() + " | "
				+ ((TextView)row.findViewById(R.id.textView_row_3)).getText() + " | "
				+ (((CheckBox)row.findViewById(R.id.checkBox)).isChecked() ? "checked" : "not checked"));
		}
	}
}

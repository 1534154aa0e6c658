/*
 * Shows one month's list of new songs, fetched page by page from a server, and lets the user tick
 * songs into a favourites list that persists. onCreate first restores the ticked keys from
 * SharedPreferences and sets the current year and month, then calls loadPage. postRequest runs the
 * POST on a worker thread and posts the trimmed reply to handler, which parses the JSON rows into
 * Song objects in the adapter on the UI thread. Scrolling to the end while hasMorePages is set
 * loads the next page. The arrow buttons call changeMonth, which resets the page, list and flag
 * before loading.
 */
package products.biglove.songs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KY_NEWSONGS extends AppCompatActivity
{
	/**
	 * Renders each Song into a row and binds its checkbox to selectedSongs, where each song's key
	 * is its title, singer and number joined by separator.
	 */
	public class SongAdapter extends ArrayAdapter<Song>
	{
		private ArrayList<Song> songs;
		LayoutInflater inflater;
		public SongAdapter(Context context, int resourceId, ArrayList<Song> objects)
		{
			super(context, resourceId, objects);
																		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.songs = objects;
		}
		
		// 새로운 View를 만듬
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if(convertView == null)
			{
																		convertView = inflater.inflate(R.layout.row_detail, null);
			}

			final Song song = songs.get(position);
			
			if(song != null)
			{
				TextView title = (TextView)convertView.findViewById(R.id.textview_row_1);
				TextView singer = (TextView)convertView.findViewById(R.id.textview_row_2);
				TextView number = (TextView)convertView.findViewById(R.id.textView_row_3);
																		CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.checkBox);
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton arg0, boolean isChecked)
					{
						if(isChecked == true)
						{
							// The contains guard keeps a key from being added twice, so
							// selectedSongs holds no duplicates.
							if(selectedSongs.contains(song.getTitle() + separator + song.getSinger() + separator + song.getNumber()) == false)
							{
																				selectedSongs.add(song.getTitle() + separator + song.getSinger() + separator + song.getNumber());
																				Toast.makeText(getApplicationContext(), "즐겨찾기 추가 : " + song.getSinger(), Toast.LENGTH_SHORT).show();
							}
						}
						else
						{
							if(selectedSongs.contains(song.getTitle() + separator + song.getSinger() + separator + song.getNumber()) == true)
							{
																				selectedSongs.remove(song.getTitle() + separator + song.getSinger() + separator + song.getNumber());
																				Toast.makeText(getApplicationContext(), "즐겨찾기 삭제 : " + song.getSinger(), Toast.LENGTH_SHORT).show();
							}
						}
						
																	SharedPreferences sharedPrefs = getSharedPreferences("JJM", Context.MODE_PRIVATE);
																	SharedPreferences.Editor ed = sharedPrefs.edit();
						// Stores the count, then keys Status_ky_0 to size-1 in list order.
						// onCreate reads back only that many, so higher indexes left from an
						// earlier, longer list are ignored.
						ed.putInt("Status_size_ky", selectedSongs.size());
						for(int i = 0; i < selectedSongs.size(); i++)
						{
																						ed.remove("Status_ky_"+i);
																						ed.putString("Status_ky_"+i, selectedSongs.get(i).toString());
						}
						ed.commit();
					}
				});
				checkBox.setChecked(selectedSongs.contains(song.getTitle() + separator + song.getSinger() + separator + song.getNumber()));
				
				title.setText(song.getTitle());
				singer.setText(song.getSinger() + "\n");
				number.setText(song.getNumber());
			}

			return convertView;
		}
	}

	// 항목 구분자 지정
	static String separator = "jjmtestsplitjjmtestsplit";
	
																String url = "http://songs.example/song/2015-09-21/ky/get_newsongs.php";
																ListView listView;
																ProgressDialog progressDialog;
																TextView dateLabel;
																Button leftButton;
																Button rightButton;
																AdView adView;
	ArrayList<Song> songs;
																SongAdapter adapter;
	/**
	 * Set only by a full page reply and cleared before each further load, so repeated onScroll
	 * calls at the bottom start one request per page rather than many.
	 */
	boolean hasMorePages = false;
	/**
	 * 1-based page number sent to the server; changeMonth resets it to 1.
	 */
	int page = 1;
	/**
	 * Year and zero-padded month as yyyyMM, for example 201509. It is sent as s_value and also
	 * used by handler to recognise replies for the shown month.
	 */
	String searchDate;
	int year, month;
																/**
																 * Joined song keys of the ticked songs; filled from
																 * preferences in onCreate and edited by the row
																 * checkboxes.
																 */
																ArrayList selectedSongs = new ArrayList();
																
																/**
																 * Built during activity construction on the main
																 * thread and bound to its looper, so handleMessage
																 * may change the adapter and list directly.
																 */
																Handler handler = new Handler
																	(
																		new Handler.Callback()
																		{
																																		// Example of the month check: parameters
																																		// "page=2&s_value=201509" pass while searchDate is
																																		// 201509. Only the month is compared, so a late
																																		// reply for another page of the same month still
																																		// passes.
																																		@Override
																																		public boolean handleMessage(Message msg)
																																		{
																																			// A reply to a request for a month that is no longer
																																			// shown is dropped.
																																			if(msg.getData().getString("parameters").endsWith("=" + searchDate) == false)
																																				return true;

																																			// An empty body, which is also what a non-200
																																			// response or a failed connection leaves behind, is
																																			// shown as ERROR and leaves the list unchanged.
																																			if(msg.obj.toString().length() > 0)
																																			{
																																				try
																																				{
																																					JSONObject responseJSON = new JSONObject(msg.obj.toString());
																																					String status = responseJSON.getString("status");

																																					if(status.equals("success"))
																																					{
																																						JSONArray dataJSONArray = responseJSON.getJSONArray("data");
																																	
																																						for(int i = 0; i < dataJSONArray.length(); i++)
																																						{
																																							JSONArray rowJSONArray = dataJSONArray.getJSONArray(i);
																																							
																																							// Rows with fewer than five entries are skipped; a
																																							// kept row's whole array is also handed to Song
																																							// along with its first five values.
																																							if(rowJSONArray.length() > 4)
																																							{
																																								final Song song = new Song(rowJSONArray.get(0).toString(), rowJSONArray.get(1).toString(), rowJSONArray.get(2).toString(), rowJSONArray.get(3).toString(), rowJSONArray.get(4).toString(), rowJSONArray);

																																								adapter.add(song);
																																							}
																																						}

																																						// Only the first page scrolls to the top, so
																																						// appended pages keep the user's position.
																																						if(page == 1)
																																							listView.smoothScrollToPosition(0);

																																						// A page of 10 or more rows is taken to mean more
																																						// may follow. A shorter page or a non-success status
																																						// leaves hasMorePages false, which ends paging for
																																						// this month.
																																						if(dataJSONArray.length() >= 10)
																																							hasMorePages = true;
																																					}
																																				}
																																				catch(JSONException e)
																																				{
																																					// Rows added before a parse failure stay in the
																																					// adapter, and the notify below still runs.
																																					e.printStackTrace();
																																					Toast.makeText(getApplicationContext(), "ERROR", Toast.LENGTH_LONG).show();
																																				}

																																				adapter.notifyDataSetChanged();
																																			}
																																			else
																																			{
																																				Toast.makeText(getApplicationContext(), "ERROR", Toast.LENGTH_LONG).show();
																																			}
																																			
																																			return true;
																																		}
																		}
																	);
	
																	/**
																	 * Sends parameters as a form-encoded POST on a new
																	 * thread. Any reply, including an empty body after
																	 * an IOException, goes to handler with arg1 and the
																	 * parameters attached, and the request then
																	 * dismisses its own dialog.
																	 */
																	public void postRequest(final String parameters, final String urlString, final int arg1)
	{
		Thread thread = new Thread()
		{
			// This request's own dialog. Another request may show its dialog over it.
			ProgressDialog dialog;

			public void run()
			{
				try
				{
																							KY_NEWSONGS.this.runOnUiThread(new Runnable()
					{
						public void run()
						{
																						// The shared progressDialog field points at the most
																						// recently shown dialog, while dialog keeps this
																						// request's own.
																						progressDialog = dialog = ProgressDialog.show(KY_NEWSONGS.this, "", "Loading...", true);
						}
					});

					URL url = new URL(urlString);
					HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();

					urlConnection.setRequestMethod("POST");

					urlConnection.setDoInput(true);
					urlConnection.setDoOutput(true);
					urlConnection.setUseCaches(false);
					// The 10-second limit covers only opening the connection.
					urlConnection.setConnectTimeout(10000);
					urlConnection.setRequestProperty("content-type", "application/x-www-form-urlencoded;");

					OutputStream outputStream = urlConnection.getOutputStream();
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "utf-8"));

					writer.write(parameters);
					writer.flush();
					writer.close();
					outputStream.close();
					urlConnection.connect();

					StringBuilder sb = new StringBuilder();

					// Only an HTTP 200 body is read; any other code leaves sb empty, which handler
					// reports as ERROR.
					if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
					{
						BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

						String line = null;
						while((line = bufferedReader.readLine()) != null)
							sb.append(line + "\n");

						bufferedReader.close();
					}

					urlConnection.disconnect();

					try
					{
																										final Message msg = handler.obtainMessage();
																										msg.obj = sb.toString().trim();
																										msg.arg1 = arg1;
																										msg.getData().putString("parameters", parameters);

																										handler.sendMessage(msg);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				catch(MalformedURLException e)
				{
					e.printStackTrace();
				}
				catch(IOException e)
				{
					e.printStackTrace();

					// A failed connection sends an empty string, as a non-200 response does.
					final Message msg = handler.obtainMessage(0, arg1, 0, "");
					msg.getData().putString("parameters", parameters);
					handler.sendMessage(msg);
				}

				KY_NEWSONGS.this.runOnUiThread(new Runnable()
				{
					public void run()
					{
																						// The shared field is cleared only if it still holds
																						// this request's dialog, so a newer request's
																						// reference survives.
																						dialog.dismiss();
																						if(progressDialog == dialog)
																							progressDialog = null;
					}
				});
			}
		};

																	thread.start();
	}
	
	/**
	 * Zero steps back one month and any other value steps forward, wrapping the year. For example,
	 * month 1 of 2016 with which 0 becomes month 12 of 2015.
	 */
	public void changeMonth(int which)
	{
		if(which == 0)
		{
			if((month - 1) < 1)
			{
				month = 12;
				year--;
			}
			else
			{
				month--;
			}
		}
		else
		{
			if((month + 1) > 12)
			{
				month = 1;
				year++;
			}
			else
			{
				month++;
			}
		}

																	// searchDate must change before loadPage reads it.
																	// The change also makes handler drop replies still
																	// in flight for the previous month.
																	updateDateLabel();

		page = 1;

																	// This list is the adapter's own backing list, so
																	// clearing it also empties the adapter, which must
																	// then tell the list before it lays out or scrolls.
																	songs.removeAll(songs);
																	adapter.notifyDataSetChanged();

		hasMorePages = false;

																	loadPage();
	}

	public void updateDateLabel()
	{
		// Months below 10 get a leading zero: 2015 and 9 give "201509", while 2015 and 11 give
		// "201511".
		if(month < 10)
		{
			searchDate = String.format("%d0%d", year, month);
		}
		else
		{
			searchDate = String.format("%d%d", year, month);
		}

																	dateLabel.setText(String.format("%d년 %d월", year, month));
	}
	
																	public void loadPage()
	{
																	// Values are joined without URL encoding, for
																	// example "page=1&s_value=201509". The 12 passed on
																	// becomes the message's arg1.
																	String parameters = "page=" + page + "&s_value=" + searchDate;
																	postRequest(parameters, url, 12);
	}

																	@Override
																	protected void onCreate(Bundle savedInstanceState)
																	{
																		super.onCreate(savedInstanceState);

																		setContentView(R.layout.ky_newsongs);
																		
																																		SharedPreferences sharedPrefs = getSharedPreferences("JJM", Context.MODE_PRIVATE);
																		SharedPreferences.Editor ed = sharedPrefs.edit();
																		ed.putInt("ACTIVITY", 1);
																		ed.commit();
																		
																		// Reads Status_ky_0 onward in the same order the
																		// checkbox listener writes them, so list order
																		// survives a restart.
																		int size = sharedPrefs.getInt("Status_size_ky", 0);

																		for(int i = 0; i < size; i++)
																		{
																			selectedSongs.add(sharedPrefs.getString("Status_ky_" + i, null));
																		}
																		findViewById(R.id.loading6).setVisibility(View.GONE);
																		setTitle(getResources().getString(R.string.ky_newsong));
																								
																		dateLabel = (TextView)findViewById(R.id.textView1);

																		leftButton = (Button)findViewById(R.id.btn_left1);
																		leftButton.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{
																						changeMonth(0);
						}
					}
				   );

																		rightButton = (Button)findViewById(R.id.btn_right1);
																		rightButton.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{
																						changeMonth(1);
						}
					}
				   );
																								
																								//목록 관련 컴포넌트를 붙여준다.
																								listView = (ListView)findViewById(R.id.listView1);
																								adView = (AdView)findViewById(R.id.adView1);
																								// The adapter keeps this list as its backing list,
																								// which is why changeMonth can empty the adapter by
																								// clearing songs.
																								songs = new ArrayList<Song>();
																								adapter = new SongAdapter(KY_NEWSONGS.this, R.layout.row_detail, songs);
																								listView.setAdapter(adapter);
				listView.setOnScrollListener(new AbsListView.OnScrollListener()
				{
					@Override
					public void onScrollStateChanged(AbsListView absListView, int scrollState)
					{
						
					}

					@Override
					public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
					{
						// 목록 끝에 닿았고 다음 페이지가 있으면 다음 페이지를 불러온다
						if((firstVisibleItem + visibleItemCount == totalItemCount) && hasMorePages == true)
						{
							// Cleared before loading, so further onScroll calls during the request
							// do not start the same page again.
							hasMorePages = false;
							page++;
							loadPage();
						}
					}
				});

																		SimpleDateFormat yearSDF = new SimpleDateFormat("yyyy");
																		SimpleDateFormat monthSDF = new SimpleDateFormat("MM");

																		// Parsing the formatted month drops the leading
																		// zero, for example "09" becomes 9.
																		year = Integer.parseInt(yearSDF.format(new Date()));
																		month = Integer.parseInt(monthSDF.format(new Date()));

																		updateDateLabel();

																		// updateDateLabel must run first, because loadPage
																		// sends searchDate.
																		loadPage();
																	}
	
																	@Override
																	public boolean onCreateOptionsMenu(Menu menu)
																	{
		// Inflate the menu; this adds items to the action bar if it is present.
																		getMenuInflater().inflate(R.menu.menu_songs, menu);
		return true;
	}

																	/**
																	 * The current screen's own item returns with nothing
																	 * to do. Each other known item opens its screen with
																	 * ADOPEND set to false and finishes this activity,
																	 * so it does not stay behind the new one. Unknown
																	 * items go to the superclass.
																	 */
																	@Override
																	public boolean onOptionsItemSelected(MenuItem item)
																	{
		// Handle action bar item clicks here.
		int id = item.getItemId();
		Intent intent = null;

		if(id == R.id.ky_newsong)
		{
																															return true;
		}
		else if(id == R.id.ky_famous)
		{
																															intent = new Intent(getApplicationContext(), KY_FAMOUS.class);
		}
		else if(id == R.id.ky_search)
		{
																															intent = new Intent(getApplicationContext(), KY_SEARCH.class);
		}
		else if(id == R.id.tj_newsong)
		{
																															intent = new Intent(getApplicationContext(), TJ_NEWSONGS.class);
		}
		else if(id == R.id.tj_famous)
		{
																															intent = new Intent(getApplicationContext(), TJ_FAMOUS.class);
		}
		else if(id == R.id.tj_search)
		{
																															intent = new Intent(getApplicationContext(), TJ_SEARCH.class);
		}
		else if(id == R.id.book)
		{
																															intent = new Intent(getApplicationContext(), Bookmark.class);
		}
		else
		{
																															return super.onOptionsItemSelected(item);
		}

																															intent.putExtra("ADOPEND", false);
																															startActivity(intent);
																															finish();
																															return true;
	}
																
																	@Override
																	protected void onPause()
																	{
																		super.onPause();
																	}

																	@Override
																	protected void onResume()
																	{
																		super.onResume();
																	}
}

/*
 * Value object for one song: the constructor sets the title, singer and number once, and the list
 * adapter reads them back through the three getters; there are no setters.
 */
package products.biglove.songs;

import org.json.JSONArray;

/**
 * One row of the song server's answer: fields 0, 1 and 2 are the title, the singer and the number.
 */
public class Song
{
	private String title;
	private String singer;
	private String number;

	public Song(String title, String singer, String number, String field3, String field4, JSONArray row)
	{
		this.title = title;
		this.singer = singer;
		this.number = number;
	}

	public String getTitle()
	{
		return title;
	}

	public String getSinger()
	{
		return singer;
	}

	public String getNumber()
	{
		return number;
	}
}

package products.biglove.songs;

import android.support.v7.app.AppCompatActivity;

/** Started from the menu; titled by its manifest label. */
public class TJ_NEWSONGS extends AppCompatActivity
{
}

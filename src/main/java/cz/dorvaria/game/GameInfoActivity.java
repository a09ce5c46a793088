/*
 * Shows a list of info items and opens the store page for the package of the tapped item. onCreate
 * builds the adapter over InfoDefinition's items. A background task then parses the bundled info
 * XML into InfoDefinition. The adapter is attached to the list only when that task finishes, so
 * the list stays empty until loading ends or fails.
 */
package cz.dorvaria.game;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class GameInfoActivity extends Activity {
    private static final String TAG = GameInfoActivity.class.getName();

    private ListView listView;
    private AppAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        adapter = new AppAdapter(this, R.layout.info_item, android.R.id.text1, InfoDefinition.getInstance().getItems());

        listView = (ListView) findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String str = ((AppItem) listView.getItemAtPosition(position)).getAppPackage();
                // Tries the store app's scheme first. If no activity can handle it, the same
                // package id is opened as a web page instead.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + str)));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + str)));
                }
            }
        });

        new LoadInfoDefinitionTask().execute();
    }

    /**
     * Async task used for loading the info XML definition
     */
    class LoadInfoDefinitionTask extends AsyncTask<Void, Double, Void> {
        private Context context;

        /**
         * Keeps the application context, not the activity, for use by the background load.
         */
        LoadInfoDefinitionTask() { context = getApplicationContext(); }

        protected Void doInBackground(Void... vals) {

            try {
                // read from bundled raw resource
                Log.i(TAG, "Loading info XML");
                // Any failure is only logged, so onPostExecute still runs and attaches the adapter
                // with whatever InfoDefinition holds.
                InfoDefinition.getInstance().loadFromXml(context, getResources().openRawResource(R.raw.info_definition), this);
                Log.i(TAG, "Info XML loaded OK");


            } catch (Exception e) {
                // silently log it
                Log.e(TAG, "Cannot load info XML definition!", e);

            }
            return null;
        }

        /**
         *   After definition load is finished, reset adapter in list
         */
        protected void onPostExecute(Void arg0) {
            listView.setAdapter(adapter);
        }
    }


}

/*
 * Shows the signed-in user's saved addresses in a list, lets the user tick one, and stores it with
 * a delivery charge as the chosen address. Each onResume dims the footer and starts Connection.
 * Connection first checks that a status URL answers exactly "ONLINE", then posts the
 * base64-encoded user id and parses the XML reply into results. onPostExecute binds results to a
 * new lazy adapter or shows a connection error dialog. Tapping a row sets selected_pos and enables
 * the footer. Tapping the footer text writes the ticked address and the charge through APP.editor
 * and closes the screen. The background task, the adapter and the footer listener all share
 * selected_pos, results and respPart2.
 */
package com.gallaza.moulinrouge.app;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.gallaza.moulinrouge.APP;
import com.gallaza.moulinrouge.R;
import com.twotoasters.jazzylistview.JazzyListView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import me.drakeet.materialdialog.MaterialDialog;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tr.brirovex.classes.AddressItem;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TopTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class AddressSelect extends Activity {

    private Activity m_activity;
    private TransparentProgressDialog pd;

    JazzyListView list;
    /**
     * Rebuilt in onPostExecute after each successful load; row click listeners call
     * notifyDataSetChanged through this field so the tick moves to the tapped row.
     */
    public lazy adapter;

    /**
     * Replaced with a new list on the background thread at each load; the footer listener reads it
     * at index selected_pos.
     */
    ArrayList<AddressItem> results;
    /**
     * Decoded "part1" text of the last XML row, split on "[##]" into one encoded string per
     * address.
     */
    public String[] respPart1;
    /**
     * Decoded "part2" text of the last XML row, parsed as the delivery charge when an address is
     * applied.
     */
    public String respPart2;

    TopTextView tv_baslik;

    LinearLayout top_left, top_right;

    View foot;

    /**
     * Index into results of the ticked row, or -1 when none is ticked; each load resets it so an
     * index from an earlier list is never applied to a new one.
     */
    int selected_pos = -1;

    /**
     * Runs after onCreate and again whenever the activity comes back to the front, for example
     * after the MyAddresses screen opened from top_right. The list therefore reloads each time,
     * and the footer stays dimmed and disabled until a row is ticked again. pd and foot must
     * already exist, which onCreate guarantees.
     */
    @Override
    protected void onResume() {
        super.onResume();

        foot.setEnabled(false);
        foot.setAlpha(0.5f);

        pd.show();
        new Connection().execute("");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.m_activity = this;

        setContentView(R.layout.a_layout_list2);

        pd = new TransparentProgressDialog(m_activity, getString(R.string.s_bekleyiniz), true);

        tv_baslik = (TopTextView) findViewById(R.id.tv_baslik);
        tv_baslik.setText(getString(R.string.s_adres_sec));

        top_left = (LinearLayout) findViewById(R.id.top_left);
        top_left.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {

                finish();
            }
        });

        top_right = (LinearLayout) findViewById(R.id.top_right);
        top_right.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // Opens the address management screen; when the user returns, onResume reloads the
                // list so new or edited addresses appear.
                startActivity(new Intent(m_activity, MyAddresses.class));
            }
        });

        list = (JazzyListView) findViewById(R.id.list);
        list.setTransitionEffect(4);

        // Inflated without a parent and added below the list rows; its enabled state and alpha
        // only signal whether a row is ticked, while the listener on tv does the work.
        foot = LayoutInflater.from(m_activity).inflate(R.layout.a_head_row1, null);

        MyTextView tv = (MyTextView) foot.findViewById(R.id.tv);
        tv.setText(getString(R.string.s_adres_uygula));
        tv.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // the footer is only meant to work once an address is selected
                if (selected_pos < 0) {
                    return;
                }

                // Copies the ticked AddressItem into app-wide state, which the JSON written below
                // mirrors.
                APP.address = results.get(selected_pos);

                // respPart2 comes from the last loaded row; text that is not a number, such as
                // "abc", gives a charge of 0.
                try {
                    APP.delivery_charge_amount = Double.parseDouble(respPart2);
                } catch (NumberFormatException e) {
                    APP.delivery_charge_amount = 0;
                }

                // The charge is stored as formatted text under "CHARGE" and the address as Gson
                // JSON under "ADDRESS"; commit writes both before the screen closes.
                APP.editor.putString("CHARGE", APP.formatFigureTwoPlaces(APP.delivery_charge_amount));

                Gson gson = new Gson();
                String json = gson.toJson(APP.address);
                APP.editor.putString("ADDRESS", json);

                APP.editor.commit();

                finish();
            }

        });
        list.addFooterView(foot);
    }

    private class Connection extends AsyncTask<String, Void, String> {

        /**
         * Returns "true" when the reply was parsed into results and "false" otherwise; any
         * exception, including a connect or read timeout, also ends as "false" through result.
         */
        protected String doInBackground(String... args) {

            String link;
            String data;
            String result = "false";
            String webPage = "";
            try {

                link = APP.online;
                URL url = new URL(link);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Timeouts are in milliseconds: 10 seconds to read, 15 seconds to connect.
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.connect();

                InputStream is = conn.getInputStream();

                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

                // Lines are joined without separators, so a body of "ONLINE" followed by a newline
                // still matches the check below.
                while ((data = reader.readLine()) != null) {
                    webPage += data;
                }
                reader.close();
                conn.disconnect();

                // Only an exact "ONLINE" body leads to the address request; any other body returns
                // "false", and the user sees the connection error dialog.
                if (webPage.contentEquals("ONLINE")) {

                    XMLParser parser = new XMLParser();
                    String xml;
                    Element e;
                    NodeList nl = null;
                    String responseBody;
                    Document doc;

                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    nameValuePairs.add(new BasicNameValuePair("param1", APP.base64Encode(APP.main_user.id)));

                    // APP.post returning null or the literal "fail" is handled below as a
                    // connection failure.
                    xml = APP.post(nameValuePairs, APP.path + "/account_panel/get_address_list.php");

                    if (xml != null && !xml.contentEquals("fail")) {

                        // Drops everything up to and including the first '>', for example a
                        // leading "<?xml ...?>" declaration, so the parser starts at the next tag.
                        // With no '>' at all, indexOf gives -1, index becomes 0 and the whole
                        // string is kept.
                        int index = xml.indexOf(">") + 1;
                        responseBody = xml.substring(index);

                        doc = parser.getDomElement(responseBody);

                        results = new ArrayList<AddressItem>();

                        // Clears the tick with the old list, because row positions in the new list
                        // may point at different addresses.
                        selected_pos = -1;

                        if (doc != null) {
                            nl = doc.getElementsByTagName("row");
                        }

                        respPart1 = null;
                        // Each row overwrites respPart1 and respPart2, so only the last row's
                        // values are kept.
                        for (int i = 0; i < nl.getLength(); i++) {

                            e = (Element) nl.item(i);

                            // The brackets are escaped because split takes a regular expression,
                            // in which "[" and "]" form a character class.
                            respPart1 = APP.base64Decode(parser.getValue(e, "part1")).split("\\[##\\]");
                            respPart2 = APP.base64Decode(parser.getValue(e, "part2"));
                        }

                        // part1 decoding to "" splits into a single empty entry, which means no
                        // saved addresses. results then stays empty, and the result is still
                        // "true", so an empty list is shown.
                        if (!respPart1[0].contentEquals("")) {

                            for (int i = 0; i < respPart1.length; i++) {

                                // Each address splits on "[#]" into up to ten fields in
                                // constructor order, and missing fields become "". For example,
                                // "a[#]b" gives "a", "b" and eight empty strings. split also drops
                                // trailing empty fields, so "a[#]b[#][#]" gives the same result.
                                String[] temp = respPart1[i].split("\\[#\\]");

                                AddressItem ai = new AddressItem(temp.length > 0 ? temp[0] : "",
                                        temp.length > 1 ? temp[1] : "", temp.length > 2 ? temp[2] : "",
                                        temp.length > 3 ? temp[3] : "", temp.length > 4 ? temp[4] : "",
                                        temp.length > 5 ? temp[5] : "", temp.length > 6 ? temp[6] : "",
                                        temp.length > 7 ? temp[7] : "", temp.length > 8 ? temp[8] : "",
                                        temp.length > 9 ? temp[9] : "");

                                results.add(ai);
                            }
                        }
                        return "true";
                    } else {
                        return "false";
                    }
                } else {
                    return "false";
                }
            } catch (Exception e) {
                return result;
            }
        }

        @Override
        protected void onPostExecute(String result) {

            // The progress dialog is dismissed on both outcomes before the list or the error
            // dialog is shown.
            if (pd != null) {
                pd.dismiss();
            }

            if (result.contentEquals("true")) {

                // A new adapter wraps the freshly built results; because selected_pos was reset,
                // no row shows a tick yet.
                adapter = new lazy(results);
                list.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            } else {
                final MaterialDialog mMaterialDialog = new MaterialDialog(m_activity);
                mMaterialDialog.setTitle(getResources().getString(R.string.s_baglanti_hatasi))
                        .setMessage(getResources().getString(R.string.s_tekrar_deneyiniz))
                        .setPositiveButton(getResources().getString(R.string.s_tamam), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mMaterialDialog.dismiss();
                            }
                        }).setCanceledOnTouchOutside(true).show();
            }
        }
    }

    /**
     * Adapter over the loaded AddressItem list that reads and writes the activity's selected_pos
     * to draw one ticked row.
     */
    public class lazy extends BaseAdapter {

        private LayoutInflater inflater = null;
        private ArrayList<AddressItem> data;

        public lazy(ArrayList<AddressItem> d) {
            data = d;
            inflater = LayoutInflater.from(m_activity);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public AddressItem getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids change if the list order changes.
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            ViewHolder holder;

            // A new row inflates its views once and keeps them in a ViewHolder tag; a recycled row
            // reuses that holder instead of calling findViewById again.
            if (view == null) {

                holder = new ViewHolder();
                view = inflater.inflate(R.layout.a_select_address_row, null);

                holder.title = (MyTextView) view.findViewById(R.id.title);
                holder.address = (MyTextView) view.findViewById(R.id.address);
                holder.img = (ImageView) view.findViewById(R.id.img);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            holder.title.setText(data.get(position).getTitle());
            holder.address.setText(data.get(position).getComplete());

            // Both branches set an image because recycled views keep their last image; after
            // notifyDataSetChanged, exactly the row at selected_pos shows the check.
            if (selected_pos == position) {

                holder.img.setImageResource(R.drawable.ic_check);
            } else {

                holder.img.setImageResource(R.drawable.ic_uncheck);
            }

            // The listener is set on each bind so that it captures this row's current position
            // rather than the one the recycled view had before.
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    selected_pos = position;
                    adapter.notifyDataSetChanged();

                    // Enabling the footer signals that an address can now be applied; the footer
                    // text's listener still checks selected_pos itself.
                    foot.setEnabled(true);
                    foot.setAlpha(1f);
                }
            });

            return view;
        }

        public class ViewHolder {
            MyTextView title, address;
            ImageView img;
        }
    }
}

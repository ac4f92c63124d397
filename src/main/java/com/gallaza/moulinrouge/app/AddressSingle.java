/*
 * Form for adding a new address or editing an existing one, chosen by the "call_type" extra. "1"
 * prefills the fields from extras and sends an update carrying the address id; any other value
 * sends an add request. Save copies the fields into the s_* strings, and checkValidation requires
 * six of them to be non-blank. Connection then checks the status URL for "ONLINE" before posting
 * all fields base64-encoded. The decoded part1 of the reply decides success ("OK") or a
 * server-side error, and part2 is the message shown. On success, the dialog's button closes the
 * screen; a failed connection or unusable reply shows a generic connection error.
 */
package com.gallaza.moulinrouge.app;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import com.gallaza.moulinrouge.APP;
import com.gallaza.moulinrouge.R;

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

import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TopTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class AddressSingle extends Activity {

    private Activity m_activity;
    private TransparentProgressDialog pd;

    TopTextView tv_baslik;

    MyTextView tv_save, tv_cancel;
    EditText et_title, et_line1, et_line2, et_post, et_city, et_city_sub, et_more;

    /**
     * Per-field results of the last checkValidation call; checkValidation neither resets nor sets
     * c_more, so s_more may be empty.
     */
    boolean c_title = false, c_line1 = false, c_line2 = false, c_post = false, c_more = false, c_city = false,
            c_city_sub = false;
    /**
     * Form values. In edit mode they are prefilled from intent extras, and every save tap
     * overwrites them from the EditTexts. s_id is sent only in edit mode.
     */
    String s_title = "", s_line1 = "", s_line2 = "", s_post = "", s_more = "", s_city = "", s_city_sub = "", s_id = "";
    /**
     * Decoded part1 (status) and part2 (message) of the last row in the server reply.
     */
    private String respPart1, respPart2;

    /**
     * "1" selects edit mode and any other value selects add mode; onCreate replaces this default
     * from the intent.
     */
    String call_type = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.m_activity = this;

        // The intent must carry extras with call_type; edit mode also reads s_id and the seven
        // field values.
        call_type = getIntent().getExtras().getString("call_type");

        if (call_type.contentEquals("1")) {
            s_id = getIntent().getExtras().getString("s_id");
            s_title = getIntent().getExtras().getString("s_title");
            s_line1 = getIntent().getExtras().getString("s_line1");
            s_line2 = getIntent().getExtras().getString("s_line2");
            s_post = getIntent().getExtras().getString("s_post");
            s_more = getIntent().getExtras().getString("s_more");
            s_city = getIntent().getExtras().getString("s_city");
            s_city_sub = getIntent().getExtras().getString("s_city_sub");
        }

        setContentView(R.layout.a_address_single);

        pd = new TransparentProgressDialog(m_activity, getString(R.string.s_bekleyiniz), true);

        tv_baslik = (TopTextView) findViewById(R.id.tv_baslik);
        tv_baslik.setText(getString(R.string.s_adres));

        et_title = (EditText) findViewById(R.id.et_title);
        // In add mode every field starts as "" from the defaults above.
        et_title.setText(s_title);

        et_line1 = (EditText) findViewById(R.id.et_line1);
        et_line1.setText(s_line1);

        et_line2 = (EditText) findViewById(R.id.et_line2);
        et_line2.setText(s_line2);

        et_post = (EditText) findViewById(R.id.et_post);
        et_post.setText(s_post);

        et_more = (EditText) findViewById(R.id.et_more);
        et_more.setText(s_more);

        et_city = (EditText) findViewById(R.id.et_city);
        et_city.setText(s_city);

        et_city_sub = (EditText) findViewById(R.id.et_city_sub);
        et_city_sub.setText(s_city_sub);

        tv_cancel = (MyTextView) findViewById(R.id.tv_cancel);
        tv_cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });

        tv_save = (MyTextView) findViewById(R.id.tv_save);
        tv_save.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // Copies the on-screen text before validation, and before the background task
                // reads these fields, so the request sends what was visible at tap time.
                s_title = et_title.getText().toString();
                s_line1 = et_line1.getText().toString();
                s_line2 = et_line2.getText().toString();
                s_post = et_post.getText().toString();
                s_more = et_more.getText().toString();
                s_city = et_city.getText().toString();
                s_city_sub = et_city_sub.getText().toString();

                // A valid form shows the progress dialog and starts the request; otherwise only an
                // error dialog appears and nothing is sent.
                if (checkValidation()) {
                    pd.show();
                    new Connection().execute("");
                } else {

                    final MaterialDialog mMaterialDialog = new MaterialDialog(m_activity);
                    mMaterialDialog.setTitle(getResources().getString(R.string.s_form_hatasi))
                            .setMessage(getResources().getString(R.string.s_doldur))
                            .setPositiveButton(getResources().getString(R.string.s_kapat), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mMaterialDialog.dismiss();
                                }
                            }).setCanceledOnTouchOutside(true).show();
                }
            }
        });
    }

    /**
     * Returns true only when title, line1, line2, post, city and city_sub each hold at least one
     * non-space character. For example, s_post = "   " trims to length 0, leaves c_post false and
     * fails the whole form. s_more is never checked.
     */
    public boolean checkValidation() {

        // Resetting first makes each call depend only on the current values, not on an earlier
        // valid result.
        c_title = false;
        c_line1 = false;
        c_line2 = false;
        c_post = false;
        c_city = false;
        c_city_sub = false;

        if (s_title.trim().length() > 0) {
            c_title = true;
        }

        if (s_line1.trim().length() > 0) {
            c_line1 = true;
        }

        if (s_line2.trim().length() > 0) {
            c_line2 = true;
        }

        if (s_post.trim().length() > 0) {
            c_post = true;
        }

        if (s_city.trim().length() > 0) {
            c_city = true;
        }

        if (s_city_sub.trim().length() > 0) {
            c_city_sub = true;
        }

        if (!c_title || !c_line1 || !c_line2 || !c_post || !c_city || !c_city_sub) {
            return false;
        }

        return true;
    }

    private class Connection extends AsyncTask<String, Void, String> {

        /**
         * Returns "true" for an "OK" status, "error" for any other status, and "false" for a
         * network failure, a non-"ONLINE" status page, a "fail" or null reply, or any exception.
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
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.connect();

                InputStream is = conn.getInputStream();

                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

                while ((data = reader.readLine()) != null) {
                    webPage += data;
                }
                reader.close();
                conn.disconnect();

                // Only an exact "ONLINE" body, with lines joined without separators, leads to the
                // address request.
                if (webPage.contentEquals("ONLINE")) {

                    XMLParser parser = new XMLParser();
                    String xml;
                    Element e;
                    NodeList nl = null;
                    Document doc;
                    String responseBody;

                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    // Parameters param1 to param7 carry the form fields in a fixed order, and
                    // param8 the user id, all base64-encoded.
                    nameValuePairs.add(new BasicNameValuePair("param1", APP.base64Encode(s_title)));
                    nameValuePairs.add(new BasicNameValuePair("param2", APP.base64Encode(s_line1)));
                    nameValuePairs.add(new BasicNameValuePair("param3", APP.base64Encode(s_line2)));
                    nameValuePairs.add(new BasicNameValuePair("param4", APP.base64Encode(s_post)));
                    nameValuePairs.add(new BasicNameValuePair("param5", APP.base64Encode(s_city)));
                    nameValuePairs.add(new BasicNameValuePair("param6", APP.base64Encode(s_city_sub)));
                    nameValuePairs.add(new BasicNameValuePair("param7", APP.base64Encode(s_more)));
                    nameValuePairs.add(new BasicNameValuePair("param8", APP.base64Encode(APP.main_user.id)));

                    // Edit mode adds param9 with the address id and posts to the update endpoint;
                    // add mode posts the same eight parameters to the add endpoint.
                    if (call_type.contentEquals("1")) {
                        nameValuePairs.add(new BasicNameValuePair("param9", APP.base64Encode(s_id)));
                        xml = APP.post(nameValuePairs, APP.path + "/account_panel/update_address_details.php");
                    } else {
                        xml = APP.post(nameValuePairs, APP.path + "/account_panel/add_address_request.php");
                    }

                    if (xml != null && !xml.contentEquals("fail")) {

                        // Keeps the text after the first '>', so a leading XML declaration is
                        // dropped; with no '>', index is 0 and the whole reply is parsed.
                        int index = xml.indexOf(">") + 1;
                        responseBody = xml.substring(index);

                        doc = parser.getDomElement(responseBody);

                        if (doc != null) {
                            nl = doc.getElementsByTagName("row");
                        }

                        respPart1 = null;
                        // Each row overwrites respPart1 and respPart2, so only the last row
                        // decides the outcome.
                        for (int i = 0; i < nl.getLength(); i++) {

                            e = (Element) nl.item(i);

                            respPart1 = APP.base64Decode(parser.getValue(e, "part1"));
                            respPart2 = APP.base64Decode(parser.getValue(e, "part2"));

                        }

                        // For example, a decoded part1 of "OK" yields "true", while "NO" yields
                        // "error", which makes onPostExecute show respPart2 as a failure message.
                        return (respPart1.contentEquals("OK") ? "true" : "error");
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

            if (pd != null) {
                pd.dismiss();
            }

            // Success dialog showing the server's part2 message.
            if (result.contentEquals("true")) {

                final MaterialDialog mMaterialDialog = new MaterialDialog(m_activity);
                mMaterialDialog.setTitle(getResources().getString(R.string.s_islem_basarili))
                        .setMessage(respPart2)
                        .setPositiveButton(getResources().getString(R.string.s_tamam), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mMaterialDialog.dismiss();
                                // Only the positive button closes the activity; touching outside
                                // just dismisses the dialog and leaves the form open.
                                finish();
                            }
                        }).setCanceledOnTouchOutside(true).show();

            } else if (result.contentEquals("error")) {

                // A server-side failure shows its part2 message and keeps the form, so the user
                // can correct the fields and save again.
                final MaterialDialog mMaterialDialog = new MaterialDialog(m_activity);
                mMaterialDialog.setTitle(getResources().getString(R.string.s_islem_basarisiz))
                        .setMessage(respPart2)
                        .setPositiveButton(getResources().getString(R.string.s_tamam), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mMaterialDialog.dismiss();
                            }
                        }).setCanceledOnTouchOutside(true).show();

            } else {

                // On a connection or parsing failure the entered values stay in the fields, so
                // tapping save retries the same request.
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
}

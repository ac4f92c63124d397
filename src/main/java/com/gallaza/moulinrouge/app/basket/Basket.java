/*
 * Shows the shopping basket held in the shared APP.parent and APP.child lists, lets the user
 * change quantities, remove lines and choose delivery or collection, and then walks through a
 * chain of dialogs to place the order. updateScreen is the single recalculation point: it resets
 * the totals, rebuilds the list from APP.parent through fillList and recomputes delivery, discount
 * and total, and every edit path calls it afterwards. Sending runs sendOrderType,
 * deliveryTimeDialog, an optional time picker, payDialog, prepData and finally the Connection
 * task, which reads the totals, delivery_time, payment fields and promotion_ids from the
 * activity's fields. The server reply lands in part1 to part3, which onPostExecute and
 * onActivityResult use for messages and the online payment link.
 */
package com.gallaza.moulinrouge.app.basket;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.gallaza.moulinrouge.APP;
import com.gallaza.moulinrouge.R;
import com.gallaza.moulinrouge.app.AddressSelect;
import com.gallaza.moulinrouge.app.Login;
import com.gallaza.moulinrouge.app.Main;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import me.drakeet.materialdialog.MaterialDialog;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tr.brirovex.classes.BasketItem;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TopTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

/**
 * Runs as a child of an activity group: back handling goes to ParentBasket.group, and dialogs are
 * built on the parent activity held in m_activity.
 */
public class Basket extends Activity {

    MyTextView tv_clear, tv_send, tv_edit, radio1, radio2, tv_adres, tv_extra_desc, tv_extra_price;
    MyTextView tv_delivery, tv_discount, tv_count, tv_total, tv_select_address, tv_user, tv_my_orders;
    /**
     * Rebuilt by each fillList call; its positions match APP.parent and APP.child index for index,
     * which addItem, subItem and the delete button rely on.
     */
    ArrayList<BasketItem> results;
    Activity m_activity;
    private lazy adapter;
    TopTextView tv_baslik;
    private TransparentProgressDialog pd;
    /**
     * When true, the adapter shows the delete icon on every row; tv_edit toggles it.
     */
    boolean edit = false;
    private ListView list;
    /**
     * total is list_total plus the delivery charge minus discount; discountable_price is the sum
     * of lines whose discount flag is "1", the only part the percentage discount applies to.
     * updateScreen recomputes all four from scratch.
     */
    double total = 0, list_total = 0, discount = 0, discountable_price = 0;
    int count = 0;
    /**
     * Hour and minute seed the time picker and then hold the chosen delivery time.
     */
    private int hour;
    private int minute;
    /**
     * Id passed to showDialog and matched in onCreateDialog.
     */
    static final int TIME_DIALOG_ID = 999;
    /**
     * Delivery charge for the current order type: APP.delivery_charge_amount for delivery, 0 for
     * collection.
     */
    double order_type_price = 0;
    /**
     * 0 means delivery and 1 collection, as the messages in sendOrderType show; it is also posted
     * to the server as delivery_type.
     */
    int order_type = 0;
    /**
     * Empty string for "now", otherwise a yyyy-MM-dd HH:mm:ss.SSS timestamp built in onTimeSet.
     */
    protected String delivery_time;
    /**
     * HTML order summary and a shorter printable version, both filled by prepData just before the
     * upload.
     */
    String basket_data;
    String basket_data_for_print;
    /**
     * Filled from the last row element of the server reply: part1 decides success, part2 is the
     * message shown to the user and part3 goes into the online payment link.
     */
    public String part1, part2, part3;

    @Override
    public void onBackPressed() {
        // Hands back navigation to the hosting group so it can switch the shown child view instead
        // of finishing this activity.
        ParentBasket.group.back();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handles the back key the same way; returning true stops the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ParentBasket.group.back();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recalculating on every resume picks up a login, a selected address or basket changes
        // made on other screens. It relies on onCreate having bound all the views first, which the
        // activity lifecycle guarantees because onCreate runs before onResume.
        updateScreen();
    }

    private void updateScreen() {
        // Totals are reset here and again in fillList, so repeated calls never accumulate.
        total = 0;
        list_total = 0;
        discount = 0;
        discountable_price = 0;
        count = 0;
        fillList();

        // Shows the guest label when nobody is logged in.
        if (tv_user != null)
            tv_user.setText(APP.main_user != null ? APP.main_user.email : getString(R.string.s_misafir));
        if (APP.address != null) tv_adres.setText(APP.address.getComplete());
        else tv_adres.setText("");

        // Re-applies the charge from the current order type because the APP charge value may have
        // changed between visits.
        if (order_type == 0) {
            order_type_price = APP.delivery_charge_amount;
            radio1.setSelected(true);
            radio2.setSelected(false);
        } else {
            order_type_price = 0;
            radio1.setSelected(false);
            radio2.setSelected(true);
        }

        tv_extra_desc.setText(APP.extra_title);
        tv_extra_price.setText("£" + APP.formatFigureTwoPlaces(APP.extra_amount) + getString(R.string.s_extra_aciklama));

        tv_delivery.setText("£" + APP.formatFigureTwoPlaces(order_type_price));
        tv_count.setText(String.valueOf(count));

        // Worked example: 2 x 5.00 with discount flag "1" and 1 x 4.00 without gives list_total 14
        // and discountable_price 10; with discount_limit 10 and discount_amount 10 the discount is
        // 1.00, and with a 2.50 delivery charge total is 14 + 2.50 - 1.00 = 15.50. The threshold
        // compares the full list total, but the percentage applies only to the discountable part.
        if (list_total >= APP.discount_limit) {
            discount = discountable_price * APP.discount_amount / 100;
            tv_discount.setText("-" + String.valueOf(APP.discount_amount) + "% (£" + APP.formatFigureTwoPlaces(discount) + ")");
        } else {
            tv_discount.setText("-0 % (£" + APP.formatFigureTwoPlaces(discount) + ")");
        }
        // APP.extra_amount is displayed but is not part of total; prepData adds it only for online
        // payment.
        total = list_total + order_type_price - discount;
        tv_total.setText(APP.formatFigureTwoPlaces(total));
    }

    /**
     * Each APP.parent entry must hold at least six '#'-separated fields in the order id, count,
     * title, price, discount flag, promotion flag, with a whole-number count and a decimal price;
     * a shorter entry or an unparsable number throws here. APP.child at the same index supplies
     * the extras text.
     */
    private void fillList() {
        discountable_price = 0;
        count = 0;
        list_total = 0;
        results = new ArrayList<BasketItem>();
        if (APP.parent.size() > 0) {
            for (int i = 0; i < APP.parent.size(); i++) {
                String[] temp = APP.parent.get(i).split("#");
                BasketItem bi = new BasketItem(temp[0], temp[1], temp[2], temp[3], temp[4], temp[5], APP.child.get(i));
                results.add(bi);
                count += Integer.parseInt(bi.getCount());
                // Example: the entry "7#3#Wrap#4.50#1#0" adds 3 to count and 13.50 to list_total
                // and, because its discount flag is "1", also 13.50 to discountable_price.
                list_total += Double.parseDouble(bi.getPrice()) * Integer.parseInt(bi.getCount());
                if (bi.getDiscount().contentEquals("1"))
                    discountable_price += Double.parseDouble(bi.getPrice()) * Integer.parseInt(bi.getCount());
            }
        }
        // A fresh adapter is bound each time so that it points at the new results list.
        adapter = new lazy(results);
        list.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getParent returns the hosting group activity, which the dialogs and intents here use as
        // their context.
        m_activity = getParent();
        pd = new TransparentProgressDialog(m_activity, getString(R.string.s_bekleyiniz), true);
        setContentView(R.layout.a_sepet);
        edit = false;
        tv_baslik = (TopTextView) findViewById(R.id.tv_baslik);
        tv_baslik.setText(getString(R.string.s_sepet));
        tv_user = (MyTextView) findViewById(R.id.tv_user);
        tv_select_address = (MyTextView) findViewById(R.id.tv_select_address);
        // Choosing an address needs a logged-in user; otherwise the login screen opens instead.
        tv_select_address.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (APP.main_user != null)
                    startActivity(new Intent(m_activity, AddressSelect.class));
                else startActivity(new Intent(m_activity, Login.class));
            }
        });
        tv_my_orders = (MyTextView) findViewById(R.id.tv_my_orders);
        tv_my_orders.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (APP.main_user != null) {
                    Intent i = new Intent(m_activity, MyOrders.class);
                    // Starts the orders screen inside the group's local activity manager under the
                    // "tab2" key and swaps its window into the group, so it stays in the same tab
                    // rather than opening as a separate activity.
                    View view = ParentBasket.group.getLocalActivityManager().startActivity("tab2", i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
                    view.setId(ParentBasket.tab2);
                    ParentBasket.group.replaceView(view);
                } else startActivity(new Intent(m_activity, Login.class));
            }
        });
        tv_clear = (MyTextView) findViewById(R.id.tv_clear);
        tv_clear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation only when there is something to clear; after
                // Main.emptyBasket, the screen is rebuilt from the changed lists.
                if (APP.parent.size() > 0) {
                    final MaterialDialog mMaterialDialog = new MaterialDialog(m_activity);
                    mMaterialDialog.setTitle(getResources().getString(R.string.s_temizle_baslik))
                            .setMessage(getResources().getString(R.string.s_temizle_aciklama))
                            .setPositiveButton(getResources().getString(R.string.s_sepeti_bosal), new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mMaterialDialog.dismiss();
                                    Main.emptyBasket();
                                    updateScreen();
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.s_vazgec), new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mMaterialDialog.dismiss();
                                }
                            })
                            .setCanceledOnTouchOutside(true)
                            .show();
                }
            }
        });
        tv_send = (MyTextView) findViewById(R.id.tv_send);
        tv_send.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in this order: login, non-empty basket, then the minimum order
                // amount, compared against total, so the delivery charge and discount count.
                // Example with order_limit 15 and total 12: collection still proceeds, delivery
                // shows the minimum-amount dialog; with total 20, delivery also needs a selected
                // address, or the address screen opens.
                if (APP.main_user != null) {
                    if (results.size() > 0) {

                        if (APP.order_limit <= total) {
                            if (order_type == 0) {
                                if (APP.address != null) {
                                    sendOrderType();
                                } else startActivity(new Intent(m_activity, AddressSelect.class));
                            } else sendOrderType();
                        } else {
                            if (order_type == 1) sendOrderType();
                            else {
                                final MaterialDialog mMaterialDialog = new MaterialDialog(m_activity);
                                mMaterialDialog.setTitle(getResources().getString(R.string.s_yetersiz_tutar_baslik))
                                        .setMessage(getResources().getString(R.string.s_yetersiz_tutar_aciklama) + getString(R.string.s_fiyat_sembol) + " " + APP.formatFigureTwoPlaces(APP.order_limit))
                                        .setPositiveButton(getResources().getString(R.string.s_tamam), new OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                mMaterialDialog.dismiss();
                                            }
                                        })
                                        .setCanceledOnTouchOutside(true)
                                        .show();
                            }
                        }
                    }
                } else startActivity(new Intent(m_activity, Login.class));
            }
        });
        tv_edit = (MyTextView) findViewById(R.id.tv_edit);
        tv_edit.setText(getString(R.string.s_duzenle));
        tv_edit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label shows the action the next tap will perform; notifyDataSetChanged makes
                // getView show or hide the delete icons.
                if (edit) tv_edit.setText(getString(R.string.s_duzenle));
                else tv_edit.setText(getString(R.string.s_vazgec));
                edit = !edit;
                adapter.notifyDataSetChanged();
            }
        });
        list = (ListView) findViewById(R.id.list);
        list.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String item_extra = "";
                BasketItem b = results.get(position);

                // extra entries are separated by "##", each one is "name#value"
                String[] extras = b.getExtra().split("##");
                // A lone "No Details" entry leaves the message empty. Example:
                // "Size#Large##Sauce#Mild" becomes "Size:Large" and "Sauce:Mild" on separate
                // lines. An entry without a '#' throws on details[1].
                if (extras.length == 1) {
                    if (!extras[0].contentEquals("No Details")) {
                        String[] details = extras[0].split("#");
                        item_extra += details[0] + ":" + details[1];
                    }
                } else {
                    for (int k = 0; k < extras.length; k++) {
                        String[] details = extras[k].split("#");
                        if (k == 0) item_extra += details[0] + ":" + details[1];
                        else item_extra += "\n" + details[0] + ":" + details[1];
                    }
                }

                final MaterialDialog mMaterialDialog = new MaterialDialog(m_activity);
                mMaterialDialog.setTitle(getResources().getString(R.string.s_siparis_detay))
                        .setMessage(item_extra)
                        .setPositiveButton(getResources().getString(R.string.s_tamam), new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mMaterialDialog.dismiss();
                            }
                        })
                        .setCanceledOnTouchOutside(true)
                        .show();
            }
        });
        // Delivery option: sets the charge and lets updateScreen redo the totals.
        radio1 = (MyTextView) findViewById(R.id.radio1);
        radio1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                order_type = 0;
                order_type_price = APP.delivery_charge_amount;
                radio1.setSelected(true);
                radio2.setSelected(false);
                updateScreen();
            }
        });
        radio2 = (MyTextView) findViewById(R.id.radio2);
        radio2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collection option: order_type 1 clears the charge, and updateScreen then
                // re-applies the selection states from order_type.
                order_type = 1;
                order_type_price = 0;
                radio1.setSelected(true);
                radio2.setSelected(false);
                updateScreen();
            }
        });

        tv_adres = (MyTextView) findViewById(R.id.tv_adres);
        tv_extra_desc = (MyTextView) findViewById(R.id.tv_extra_desc);

        tv_extra_price = (MyTextView) findViewById(R.id.tv_extra_price);
        tv_delivery = (MyTextView) findViewById(R.id.tv_delivery);
        tv_discount = (MyTextView) findViewById(R.id.tv_discount);
        tv_count = (MyTextView) findViewById(R.id.tv_count);
        tv_total = (MyTextView) findViewById(R.id.tv_total);
    }

    /**
     * Adapter over the basket lines; each row shows the line price and "count X title", plus add,
     * subtract and delete controls.
     */
    public class lazy extends BaseAdapter {
        private LayoutInflater inflater = null;
        private ArrayList<BasketItem> data;

        public lazy(ArrayList<BasketItem> items) {
            data = items;
            inflater = LayoutInflater.from(m_activity);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public BasketItem getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // Rows are recycled, and the ViewHolder stored as the view tag avoids repeated
            // findViewById calls. Listeners are attached on every bind because they capture the
            // current position.
            final ViewHolder holder;
            if (view == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.a_sepet_row, null);
                holder.price = (MyTextView) view.findViewById(R.id.price);
                holder.title = (MyTextView) view.findViewById(R.id.title);
                holder.lay_sub = (LinearLayout) view.findViewById(R.id.lay_sub);
                holder.lay_add = (LinearLayout) view.findViewById(R.id.lay_add);
                holder.img = (ImageView) view.findViewById(R.id.img);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // Example: price "4.50" and count "3" display as £13.50.
            double line_total = Double.parseDouble(data.get(position).getPrice()) * Integer.parseInt(data.get(position).getCount());

            holder.price.setText("£" + APP.formatFigureTwoPlaces(line_total));
            holder.title.setText(data.get(position).getCount() + " X " + data.get(position).getTitle());

            holder.img.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the line from results and, through Main.removeFromBasket with the
                    // same index, from the shared basket, then updateScreen rebuilds both the list
                    // and the totals.
                    results.remove(position);
                    Main.removeFromBasket(position);
                    updateScreen();
                }
            });

            holder.lay_sub.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The count never drops below 1 here; a line is removed with the delete icon
                    // instead.
                    if (Integer.parseInt(data.get(position).getCount()) > 1) subItem(position);
                }
            });

            holder.lay_add.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    addItem(position);
                }
            });

            // Promotion lines (flag "1") have fixed quantities, so their add and subtract areas
            // are dimmed to 30% and disabled. Both branches set every property because a recycled
            // row keeps the previous row's state.
            if (data.get(position).getProm().contentEquals("1")) {
                holder.lay_add.setAlpha(.3f);
                holder.lay_sub.setAlpha(.3f);
                holder.lay_sub.setClickable(false);
                holder.lay_add.setClickable(false);
                holder.lay_sub.setEnabled(false);
                holder.lay_add.setEnabled(false);
            } else {
                holder.lay_add.setAlpha(1f);
                holder.lay_sub.setAlpha(1f);
                holder.lay_sub.setClickable(true);
                holder.lay_add.setClickable(true);
                holder.lay_sub.setEnabled(true);
                holder.lay_add.setEnabled(true);
            }

            if (edit) holder.img.setVisibility(View.VISIBLE);
            else holder.img.setVisibility(View.GONE);

            return view;
        }

        public class ViewHolder {
            MyTextView price, title;
            LinearLayout lay_sub, lay_add;
            ImageView img;
        }
    }

    /**
     * Writes the new count back into APP.parent in the same six-field order that fillList parses;
     * without this, the refill in updateScreen would restore the old count. APP.child is left
     * unchanged.
     */
    void addItem(int position) {
        BasketItem bi = results.get(position);
        int count = Integer.parseInt(bi.getCount());
        count++;
        bi.setCount(String.valueOf(count));
        results.set(position, bi);

        String parent = bi.getId() + "#" + bi.getCount() + "#" + bi.getTitle() + "#" + bi.getPrice() + "#" + bi.getDiscount() + "#" + bi.getProm();
        APP.parent.set(position, parent);
        updateScreen();
    }

    /**
     * Mirror of addItem; the caller checks that the count is above 1 first.
     */
    void subItem(int position) {
        BasketItem bi = results.get(position);
        int count = Integer.parseInt(bi.getCount());
        count--;
        bi.setCount(String.valueOf(count));
        results.set(position, bi);
        String parent = bi.getId() + "#" + bi.getCount() + "#" + bi.getTitle() + "#" + bi.getPrice() + "#" + bi.getDiscount() + "#" + bi.getProm();
        APP.parent.set(position, parent);
        updateScreen();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialog: the Activity calls this on the first showDialog for an id and reuses the
        // returned dialog afterwards. Passing false gives a 12-hour display.
        switch (id) {
            case TIME_DIALOG_ID:
                return new TimePickerDialog(m_activity, timePickerListener, hour, minute, false);
        }
        return null;
    }

    private TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
            // Keeps today's date from new Date and swaps in the chosen hour and minute; seconds
            // and milliseconds come from the current time. The flow then continues to payment
            // selection.
            hour = selectedHour;
            minute = selectedMinute;

            String ts = pad(hour) + ":" + pad(minute);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            Date d = new Date();
            d.setHours(hour);
            d.setMinutes(minute);
            delivery_time = sdf.format(d);

            payDialog();
        }
    };

    /**
     * Zero-pads to two digits: 7 becomes "07", while 12 stays "12".
     */
    private static String pad(int c) {
        if (c >= 10)
            return String.valueOf(c);
        else
            return "0" + String.valueOf(c);
    }

    /**
     * Set by payDialog and read by Connection and onPostExecute; "ONLINE" sends the user to the
     * payment page after a successful upload.
     */
    public String payment_method = "";
    public String payment_gateway = "";

    /**
     * First step of sending: shows the chosen order type, and confirming continues to
     * deliveryTimeDialog. All three dialogs reuse one selection layout with two buttons and a text
     * line.
     */
    protected void sendOrderType() {
        String message;
        if (order_type == 1) message = "Your Order Type is COLLECTION";
        else message = "Your Order Type is DELIVERY";

        final Dialog dialog = new Dialog(m_activity);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.a_dialog_selection);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        TextView tv_cancel = (TextView) dialog.findViewById(R.id.tv_cancel);
        tv_cancel.setText(getString(R.string.s_vazgec));
        tv_cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView tv_call = (TextView) dialog.findViewById(R.id.tv_call);
        tv_call.setText(getString(R.string.s_tamam));
        tv_call.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                deliveryTimeDialog();
            }
        });
        TextView txt_no = (TextView) dialog.findViewById(R.id.txt_no);
        txt_no.setText(message);

        dialog.show();
    }

    public void deliveryTimeDialog() {
        final Dialog dialog = new Dialog(m_activity);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.a_dialog_selection);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        TextView tv_cancel = (TextView) dialog.findViewById(R.id.tv_cancel);
        // Later: seeds the picker with the current time and opens it through the managed dialog
        // id; onTimeSet then continues to payDialog.
        tv_cancel.setText(getString(R.string.s_siparis_sure_sonra));
        tv_cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Calendar c = Calendar.getInstance();
                hour = c.get(Calendar.HOUR_OF_DAY);
                minute = c.get(Calendar.MINUTE);
                showDialog(TIME_DIALOG_ID);
            }
        });
        TextView tv_call = (TextView) dialog.findViewById(R.id.tv_call);
        tv_call.setText(getString(R.string.s_siparis_sure_simdi));
        tv_call.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Now: an empty delivery_time is sent when no time is scheduled.
                delivery_time = "";
                payDialog();
                dialog.dismiss();
            }
        });
        TextView txt_no = (TextView) dialog.findViewById(R.id.txt_no);
        txt_no.setText(getString(R.string.s_siparis_sure_aciklama));

        dialog.show();
    }

    public void payDialog() {
        final Dialog dialog = new Dialog(m_activity);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.a_dialog_selection);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        TextView tv_cancel = (TextView) dialog.findViewById(R.id.tv_cancel);
        tv_cancel.setText(getString(R.string.s_kapida_ode));
        tv_cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Order matters: prepData must fill basket_data and promotion_ids before the
                // background task reads them. Type 0 keeps the printed total without the extra
                // amount.
                payment_method = "CASH";
                payment_gateway = "Cash";
                dialog.dismiss();
                prepData(0);
                pd.show();
                new Connection().execute("");
            }
        });
        TextView tv_call = (TextView) dialog.findViewById(R.id.tv_call);
        tv_call.setText(getString(R.string.s_simdi_ode));
        tv_call.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 1 makes prepData add APP.extra_amount to the total written into
                // basket_data.
                payment_method = "ONLINE";
                payment_gateway = "Stripe";
                dialog.dismiss();
                prepData(1);
                pd.show();
                new Connection().execute("");
            }
        });
        TextView txt_no = (TextView) dialog.findViewById(R.id.txt_no);
        txt_no.setText(getString(R.string.s_odeme_baslik));
        dialog.show();
    }

    String promotion_ids = "";

    /**
     * Builds the order text from results and the totals of the last updateScreen. Example:
     * promotion lines with ids 12 and 40 give promotion_ids "12,40". Extras are parsed as in the
     * item dialog but joined with <br/>.
     */
    protected void prepData(int type) {
        promotion_ids = "";

        basket_data = "";
        basket_data_for_print = "";
        for (int i = 0; i < results.size(); i++) {
            String item_extra = "";
            BasketItem b = results.get(i);
            String[] extras = b.getExtra().split("##");
            if (extras.length == 1) {
                if (!extras[0].contentEquals("No Details")) {
                    String[] details = extras[0].split("#");
                    item_extra += details[0] + ":" + details[1];
                }
            } else {
                for (int k = 0; k < extras.length; k++) {
                    String[] details = extras[k].split("#");
                    if (k == 0) item_extra += details[0] + ":" + details[1];
                    else item_extra += "<br/>" + details[0] + ":" + details[1];
                }
            }

            basket_data += "<b>" + "Item:" + "</b>" + (i + 1) + "<br/>";
            basket_data += "<b>" + "Quantity:" + "</b>" + b.getCount() + "<br/>";
            basket_data += "<b>" + "Title:" + "</b>" + b.getTitle() + "<br/>";
            basket_data += "<b>" + "Price:" + "</b>" + " £" + b.getPrice() + "<br/>";
            basket_data += "<b>" + "Details" + "</b><br/>" + item_extra + "<br/>";
            basket_data += "<br/>";

            // Printed line example: "2 X Wrap = £4.50" followed by the extras; the price shown is
            // the unit price.
            basket_data_for_print += b.getCount() + " X " + b.getTitle() + " = £" + b.getPrice() + "<br/>";
            basket_data_for_print += item_extra + "<br/>";

            if (b.getProm().contentEquals("1")) {
                if (promotion_ids.contentEquals("")) promotion_ids = b.getId();
                else promotion_ids += "," + b.getId();
            }
        }
        basket_data += "<b>" + "Delivery:" + "</b>" + APP.formatFigureTwoPlaces(order_type_price) + "<br/>";
        basket_data += "<b>" + "Discount:" + "</b>" + "-£" + APP.formatFigureTwoPlaces(discount) + "<br/>";
        basket_data += "<b>" + APP.extra_title + "</b>" + "£" + APP.formatFigureTwoPlaces(APP.extra_amount) + "<br/>";
        basket_data += "<b>" + "Total Items Count:" + "</b>" + count + "<br/>";
        // Example: total 15.50 and extra_amount 0.50 print 16.00 for online payment and 15.50 for
        // cash.
        if (type == 1)
            basket_data += "<b>" + "Total Payment Amount:" + "</b>" + "£" + APP.formatFigureTwoPlaces(total + APP.extra_amount) + "<br/>";
        else
            basket_data += "<b>" + "Total Payment Amount:" + "</b>" + "£" + APP.formatFigureTwoPlaces(total) + "<br/>";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the payment activity reports success, shows the server message from the last
        // upload.
        if (requestCode == ParentBasket.REQUEST_PAYMENT) {
            if (resultCode == RESULT_OK) {
                final MaterialDialog mMaterialDialog = new MaterialDialog(m_activity);
                mMaterialDialog.setTitle(getResources().getString(R.string.s_islem_basarili))
                        .setMessage(part2)
                        .setPositiveButton(getResources().getString(R.string.s_tamam), new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mMaterialDialog.dismiss();
                            }
                        })
                        .setCanceledOnTouchOutside(true)
                        .show();
            }
        }
    }

    /**
     * Background upload. Returns "true" when the server reports OK in part1, "error" when it
     * answers with anything else, and "false" when the status check fails, the post fails or any
     * exception is thrown.
     */
    private class Connection extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... args) {
            String s = "false";
            try {
                // Status check: the body, with its lines joined without separators, must be
                // exactly "ONLINE" before the order is posted. Timeouts are 10 seconds for reading
                // and 15 seconds for connecting.
                String link = APP.online;
                URL url = new URL(link);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.connect();
                InputStream is = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        is, "UTF-8"));
                String webPage = "", data = "";
                while ((data = reader.readLine()) != null) webPage += data;
                reader.close();
                conn.disconnect();
                if (webPage.contentEquals("ONLINE")) {
                    XMLParser parser = new XMLParser();
                    NodeList nl = null;
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    // Needs a logged-in user; the send button reaches this point only when
                    // APP.main_user is set.
                    nameValuePairs.add(new BasicNameValuePair("customer_id", APP.main_user.id));

                    nameValuePairs.add(new BasicNameValuePair("device_id", APP.android_id != null ? APP.android_id : ""));
                    nameValuePairs.add(new BasicNameValuePair("basket_data", basket_data));
                    nameValuePairs.add(new BasicNameValuePair("payment_method", payment_method));
                    nameValuePairs.add(new BasicNameValuePair("payment_gateway", payment_gateway));
                    nameValuePairs.add(new BasicNameValuePair("delivery_type", "" + order_type));

                    // Values are sent in Java's default double text, e.g. 15.5, not the
                    // two-decimal display format.
                    nameValuePairs.add(new BasicNameValuePair("amt", "" + total));
                    nameValuePairs.add(new BasicNameValuePair("qty", "" + count));
                    nameValuePairs.add(new BasicNameValuePair("delivery", "" + order_type_price));
                    nameValuePairs.add(new BasicNameValuePair("discount", "" + discount));
                    // Promotion ids and the printable text are base64-encoded by APP.base64Encode
                    // before posting.
                    nameValuePairs.add(new BasicNameValuePair("param1", APP.base64Encode(promotion_ids)));

                    nameValuePairs.add(new BasicNameValuePair("address_id", APP.address != null ? APP.address.getId() : ""));

                    nameValuePairs.add(new BasicNameValuePair("delivery_time", delivery_time));
                    nameValuePairs.add(new BasicNameValuePair("device_type", "A"));
                    nameValuePairs.add(new BasicNameValuePair("param4", APP.base64Encode(basket_data_for_print)));

                    String body = APP.post(
                            nameValuePairs,
                            APP.path
                                    + "/send_order.php");
                    // A null body or "fail" means the post failed.
                    if (body != null && !body.contentEquals("fail")) {
                        int temp_int;
                        // Drops everything up to and including the first '>' before parsing.
                        if ((temp_int = body.indexOf(">")) != -1)
                            body = body.substring(temp_int + 1);

                        Document doc = parser.getDomElement(body);
                        if (doc != null) nl = doc.getElementsByTagName("row");

                        // When the reply has several row elements, the last one wins.
                        for (int i = 0; i < nl.getLength(); i++) {
                            Element e = (Element) nl.item(i);
                            part1 = parser.getValue(e, "part1");
                            part2 = parser.getValue(e, "part2");
                            part3 = parser.getValue(e, "part3");
                        }
                        if (part1.contentEquals("OK")) s = "true";
                        else s = "error";
                    } else s = "false";
                } else s = "false";
            } catch (Exception e) {

            }
            return s;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread, so dialogs and updateScreen can be used here.
            if (pd != null) pd.dismiss();
            if (result.contentEquals("true")) {
                // Cash: the order is complete, so the basket is emptied and the server message
                // shown.
                if (!payment_method.contentEquals("ONLINE")) {
                    Main.emptyBasket();
                    updateScreen();
                    final MaterialDialog mMaterialDialog = new MaterialDialog(m_activity);
                    mMaterialDialog.setTitle(getResources().getString(R.string.s_islem_basarili))
                            .setMessage(part2)
                            .setPositiveButton(getResources().getString(R.string.s_tamam), new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mMaterialDialog.dismiss();
                                }
                            })
                            .setCanceledOnTouchOutside(true)
                            .show();
                } else {
                    // Online: opens the payment page with part3, the extra amount, the user id,
                    // total and the comma-separated promotion ids as query parameters, limited to
                    // one browser package; the basket is emptied whether or not the browser could
                    // be started.
                    String url_payment = APP.path + "/stripe_php_payment/index.php?param1="
                            + part3 + "&param4=" + APP.extra_amount
                            + "&param3=" + APP.main_user.id
                            + "&param2=" + total
                            + "&param5=" + promotion_ids;

                    Intent intent;
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url_payment));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setPackage("com.android.chrome");
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(m_activity, "Chrome App must be installed...", Toast.LENGTH_LONG).show();
                    }
                    Main.emptyBasket();
                    updateScreen();
                }
            } else if (result.contentEquals("error")) {
                // The server answered but without OK, so its part2 message is shown.
                final MaterialDialog mMaterialDialog = new MaterialDialog(m_activity);
                mMaterialDialog.setTitle(getResources().getString(R.string.s_baglanti_hatasi))
                        .setMessage(part2)
                        .setPositiveButton(getResources().getString(R.string.s_tamam), new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mMaterialDialog.dismiss();
                            }
                        })
                        .setCanceledOnTouchOutside(true)
                        .show();
            } else {
                // Connection or parse failure: shows a generic retry message.
                final MaterialDialog mMaterialDialog = new MaterialDialog(m_activity);
                mMaterialDialog.setTitle(getResources().getString(R.string.s_baglanti_hatasi))
                        .setMessage(getResources().getString(R.string.s_tekrar_deneyiniz))
                        .setPositiveButton(getResources().getString(R.string.s_tamam), new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mMaterialDialog.dismiss();
                            }
                        })
                        .setCanceledOnTouchOutside(true)
                        .show();
            }
        }
    }
}

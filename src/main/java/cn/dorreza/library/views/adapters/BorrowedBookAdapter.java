/*
 * Shows a user's borrowed books as list rows and drives the actions on each row. getView fills a
 * recycled row, lets the borrow status code pick the status texts, the countdown label and the
 * visible buttons, and wires the click handlers. The damaged button leads through two confirm
 * dialogs to a loss report whose success rewrites the book in the list and redraws it. The renew
 * button posts a delay request and asks the listener to refresh. Row taps open BookInfoActivity,
 * and the right-hand area toggles the borrow stream.
 */
package cn.dorreza.library.views.adapters;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dorreza.library.BookInfoActivity;
import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.MessageUtils;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.BookBorrowed;
import cn.dorreza.library.views.controls.CustomTipDialog;
import cn.dorreza.library.views.controls.MissBookTipDialog;
import cn.dorreza.library.views.controls.ResultDialog;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class BorrowedBookAdapter extends BaseAdapter
{
    private Activity activity;
    private ArrayList<BookBorrowed> borrowedBooks = new ArrayList<BookBorrowed>();

    //Callback
    private BorrowedBookListener listener;

    /**
     * The list is kept by reference, so the owner and the network callbacks below change the same
     * entries. The activity inflates rows, shows dialogs and starts activities.
     */
    public BorrowedBookAdapter(Activity context, ArrayList<BookBorrowed> bookBorrowedArrayList, BorrowedBookListener borrowedBookListener) {
        this.activity = context;
        this.borrowedBooks = bookBorrowedArrayList;
        this.listener = borrowedBookListener;
    }

    @Override
    public int getCount() {
        return borrowedBooks.size();
    }

    @Override
    public Object getItem(int position) {
        return getBorrowedBook(position);
    }

    public BookBorrowed getBorrowedBook(int position) {
        return borrowedBooks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        BorrowedBookViewHolder holder;
        // New rows look up every child view once and keep them in the holder tag, while recycled
        // rows reuse it. Every branch below must therefore set each view it touches, or the
        // previous book's state stays on screen.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_book_borrowed, null);
            holder = new BorrowedBookViewHolder();
            holder.leftLayout = (RelativeLayout)convertView.findViewById(R.id.rl_shelf_common_left);
            holder.rightLayout = (RelativeLayout)convertView.findViewById(R.id.rl_shelf_common_right);
            holder.countDown = (TextView)convertView.findViewById(R.id.tv_count_down);
            holder.bookImage = (SimpleDraweeView)convertView.findViewById(R.id.shelf_book_img);
            holder.bookName = (TextView)convertView.findViewById(R.id.tv_shelf_book_name);
            holder.bookAuthor = (TextView)convertView.findViewById(R.id.tv_shelf_book_author);
            holder.libraryName = (TextView)convertView.findViewById(R.id.tv_library_name);
            holder.statusText = (TextView)convertView.findViewById(R.id.tv_shelf_book_status);
            holder.statusDesText = (TextView)convertView.findViewById(R.id.tv_shelf_book_status_des);

            //Status
            holder.statusIndicateImage = (ImageView)convertView.findViewById(R.id.shelf_status_indicate_img);
            holder.streamLayout = (RelativeLayout)convertView.findViewById(R.id.rl_borrow_status_stream);
            holder.streamText = (TextView)convertView.findViewById(R.id.tv_borrowed_stream);

            //Button
            holder.buttonLayout =(RelativeLayout)convertView.findViewById(R.id.rlButtonOption);
            holder.damagedButton = (Button)convertView.findViewById(R.id.btn_damaged);
            holder.renewButton = (Button)convertView.findViewById(R.id.btn_renew);
            holder.commentButton = (Button)convertView.findViewById(R.id.btn_comment);
            convertView.setTag(holder);
        } else {
            holder = (BorrowedBookViewHolder) convertView.getTag();
        }

        final BookBorrowed bookBorrowed = borrowedBooks.get(position);
        holder.bookImage.setImageURI(Uri.parse(bookBorrowed.getBookPicUrl()));
        holder.bookName.setText(bookBorrowed.getBookName());
        holder.bookAuthor.setText(bookBorrowed.getAuthor());
        holder.libraryName.setText(bookBorrowed.getLibraryName());
        // The comment button hides once the book has been reviewed. Its visibility is read again
        // in the button-row check below, so this line must stay before that check.
        holder.commentButton.setVisibility(bookBorrowed.isReview() ? View.GONE : View.VISIBLE);

        // The stream area follows the per-book isBorrowStreamVisible flag rather than the recycled
        // view, so the right-hand tap changes the flag instead of the views.
        if(bookBorrowed.isBorrowStreamVisible()){
            holder.statusIndicateImage.setVisibility(View.VISIBLE);
            holder.streamLayout.setVisibility(View.VISIBLE);
            holder.streamText.setText(bookBorrowed.getBorrowStatusDes());
            holder.streamText.setVisibility(View.VISIBLE);
        }
        else {
            holder.statusIndicateImage.setVisibility(View.GONE);
            holder.streamLayout.setVisibility(View.GONE);
            holder.streamText.setText("");
            holder.streamText.setVisibility(View.GONE);
        }

        // Each case sets the status texts, the damaged button through bindReserveStatus, the
        // countdown label and the renew button. Any other code leaves them as the recycled row had
        // them.
        int borrowStatus = bookBorrowed.getBorrowStatus();
        switch (borrowStatus){
            //在借
            case 512:
                String status = "借出中";
                String statusDes = "请于"+ AppUtils.formatDate(bookBorrowed.getBorrowDate(),"yyyy-MM-dd")+"前归还";
                bindReserveStatus(holder, status, statusDes, View.VISIBLE);
                showStatusLabel(holder, formatRemainingDays(new Date(bookBorrowed.getBorrowDate())));
                holder.renewButton.setVisibility(bookBorrowed.isRenew() ? View.VISIBLE : View.GONE);
                break;
            //归还状态
            case 2048:
                bindReserveStatus(holder, "", "",View.GONE);
                showStatusLabel(holder,"");
                holder.renewButton.setVisibility(View.GONE);
                bindBreakageStatus(holder,bookBorrowed);
                break;
            //归还逾期
            case 8192:
                status = "归还逾期";
                statusDes = "已逾期，请尽快归还";
                bindReserveStatus(holder, status, statusDes, View.VISIBLE) ;
                showStatusLabel(holder,"逾期");
                holder.renewButton.setVisibility(View.GONE);
                break;
            //归还延期
            case 32768:
                status = "归还延期中";
                statusDes = "请于"+ AppUtils.formatDate(bookBorrowed.getBorrowDate(),"yyyy-MM-dd")+"前归还";
                bindReserveStatus(holder, status, statusDes, View.VISIBLE) ;
                showStatusLabel(holder,formatRemainingDays(new Date(bookBorrowed.getBorrowDate())));
                holder.renewButton.setVisibility(View.GONE);
                break;
            default:
                break;
        }

        //设置按钮,先看全不显示的，就隐藏整个按钮，否则显示
        if(holder.damagedButton.getVisibility() == View.GONE&& holder.renewButton.getVisibility() == View.GONE && holder.commentButton.getVisibility() == View.GONE) {
            holder.buttonLayout.setVisibility(View.GONE);
        } else {
            holder.buttonLayout.setVisibility(View.VISIBLE);
        }

        final String damageTitle = "您确认《"+bookBorrowed.getBookName() + "》已损坏或已丢失吗？操作确认后将扣除此图书冻结的押金作为图书损坏/丢失的赔偿，请谨慎操作！";
        // The borrow id is converted to a string once and captured by the damage dialog chain,
        // along with position, which later finds the entry to update.
        final String borrowId =String.valueOf(bookBorrowed.getBorrowId());
        // Only a positive result from this first dialog moves on to confirmLoss, which asks a
        // second time before anything is sent.
        holder.damagedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final CustomTipDialog dlg = new CustomTipDialog(activity, "损坏/丢失", damageTitle);
                dlg.setTipListener(new CustomTipDialog.OnTipClickListener() {
                    @Override
                    public void onResult(Boolean obj) {
                        if(obj) {
                            confirmLoss(borrowId,position);
                        }

                    }
                });

                dlg.show();
            }
        });

        holder.renewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                delayBorrow(String.valueOf(bookBorrowed.getBorrowId()));
            }
        });

        holder.commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens BookInfoActivity for this ISBN with is_from_shelf_comment set to true,
                // while the left-area tap below passes only the ISBN.
                Intent intent = new Intent();
                intent.putExtra("is_from_shelf_comment",true);
                intent.putExtra("ISBN",bookBorrowed.getISBN());
                intent.setClass(activity , BookInfoActivity.class);
                activity.startActivity(intent);
            }
        });

        holder.leftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, BookInfoActivity.class);
                intent.putExtra("ISBN", bookBorrowed.getISBN());
                activity.startActivity(intent);
            }
        });

        // holder is assigned in two branches and so is not effectively final, which is why the
        // anonymous listener gets this final copy.
        final BorrowedBookViewHolder finalHolder = holder;


        //点击右侧切换借阅流程的显示
        holder.rightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Both stream views hidden means collapsed. The flag is then set and the book
                // passed to onBookChanged, which leaves the redraw to the listener; with no
                // listener the row stays unchanged. Otherwise the flag is cleared and the adapter
                // redraws itself.
                if (finalHolder.streamLayout.getVisibility() == View.GONE&&finalHolder.statusIndicateImage.getVisibility() == View.GONE) {
                    borrowedBooks.get(position).setIsBorrowStreamVisible(true);

                    if(listener!=null)
                        listener.onBookChanged(borrowedBooks.get(position));
                }

                else {
                    borrowedBooks.get(position).setIsBorrowStreamVisible(false);
                    notifyDataSetChanged();
                }
            }
        });

        return convertView;
    }

    /**
     * Shows desp in the countdown label, or hides the label when desp is empty, which is how the
     * empty result of formatRemainingDays for far-off dates drops the label.
     */
    private void showStatusLabel(BorrowedBookViewHolder viewHolder,String desp)
    {
        if (!desp.equals("")) {
            viewHolder.countDown.setVisibility(View.VISIBLE);
            viewHolder.countDown.setText(desp);
        }
        else {
            viewHolder.countDown.setVisibility(View.GONE);
        }
    }

    /**
     * Turns the hours from now until createAt into a day count rounded up, but only within 72
     * hours. For example, 50 hours gives 50/24 = 2 with remainder 2, so 3 days; exactly 72 gives
     * 3; 100 hours gives an empty string.
     */
    private String formatRemainingDays(Date createAt) {
        String description = "";
        double remain = (double)(createAt.getTime()-AppUtils.getCurrentTime()) / 3600000;
        if(remain <= 72) {
            int days = (int)(remain / 24);
            if(remain % 24 > 0)
                days += 1;
            description = "剩余"+days+"天";
        }

        return description;
    }

    /**
     * Sets the status and description texts and applies the given visibility to the damaged
     * button, so each status case decides whether loss reporting is offered.
     */
    private void bindReserveStatus(BorrowedBookViewHolder viewHolder, String reserveStatus, String reserveStatusDes, int btnDamagedVisible) {
        viewHolder.statusText.setText(reserveStatus);
        viewHolder.statusDesText.setText(reserveStatusDes);
        viewHolder.damagedButton.setVisibility(btnDamagedVisible);
    }

    /**
     * The second confirmation step shows the shared MessageUtils text and calls reportLoss only
     * when the user confirms.
     */
    private void confirmLoss(final String borrowId,final int position){

        String confirmMsg = MessageUtils.getConfirmMessage();

        final MissBookTipDialog dialogMissBook = new MissBookTipDialog(activity,confirmMsg);

        dialogMissBook.setConfirmListener(new MissBookTipDialog.ConfirmListener() {
            @Override
            public void onResult(Boolean query) {
                if(query) {
                    reportLoss(borrowId,position);
                }
            }
        });
        dialogMissBook.show();
    }

    /**
     * Posts the borrow id and the current time to borrow/reportloss through the gateway. The same
     * time string goes into the map and as its own argument, and the map is sent both as sorted
     * JSON and as form pairs.
     */
    private void reportLoss(final String borrowId,final int position) {

        String currentTime = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> renewHashMap = new HashMap<>();
        renewHashMap.put("time",currentTime);
        renewHashMap.put("BorrowSysNo",borrowId);
        JsonObject requestJson = RequestHelper.toSortedJson(renewHashMap);
        List<NameValuePair> reserveNameValuePair = RequestHelper.toNameValuePairs(renewHashMap);

        ApiClient.postFormToGateway(activity, "borrow/reportloss", reserveNameValuePair, requestJson, currentTime, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject response = new JSONObject(responseString);
                    String responseCode = response.getString("Code");
                    String message = response.getString("Message");

                    // On Code "OK" the local entry is switched to status 2048 with breakage level
                    // "1", so the redraw shows the row through the 2048 case with the matching
                    // label, without a reload. Any other code shows the server Message as a toast.
                    if (responseCode.equals("OK")) {
                        // position is read back from borrowedBooks when the reply arrives, so it
                        // updates whichever entry holds that index at that moment.
                        borrowedBooks.get(position).setBorrowStatus(2048);

                        //将状置为1,报损
                        borrowedBooks.get(position).setBreakageLevel("1");
                        notifyDataSetChanged();

                    } else {
                        AppUtils.showToast(activity, message);
                    }
                } catch (JSONException e){
                    // A reply that is not JSON or lacks Code or Message only prints the stack
                    // trace, and the user sees nothing.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                AppUtils.logError("BookBorrowedAdapter", responseString);
            }
        });
    }

    /**
     * Maps the breakage level to a label and a dated description. "0", "1" and "2" each report a
     * completed operation, an empty string means a plain return, and any other value clears both
     * texts.
     */
    private void bindBreakageStatus(BorrowedBookViewHolder viewHolder, BookBorrowed bookBorrowed) {
        String bookDamagedStatus = "";
        String bookDamagedStatusDes="";
        switch (bookBorrowed.getBreakageLevel()){
            case "0":
                bookDamagedStatus="已报废";
                bookDamagedStatusDes = AppUtils.formatDate(bookBorrowed.getBorrowDate(),"yyyy-MM-dd")+"操作成功";
                break;
            case "1":
                bookDamagedStatus="已报损";
                bookDamagedStatusDes = AppUtils.formatDate(bookBorrowed.getBorrowDate(),"yyyy-MM-dd")+"操作成功";
                break;
            case "2":
                bookDamagedStatus="已报失";
                bookDamagedStatusDes = AppUtils.formatDate(bookBorrowed.getBorrowDate(),"yyyy-MM-dd")+"操作成功";
                break;
            case "":
                bookDamagedStatus="已归还";
                bookDamagedStatusDes = AppUtils.formatDate(bookBorrowed.getBorrowDate(),"yyyy-MM-dd")+"归还成功";
                break;
            default:
                break;
        }

        viewHolder.statusText.setText(bookDamagedStatus);
        viewHolder.statusDesText.setText(bookDamagedStatusDes);
    }


    /**
     * Puts the borrow id in the path of borrow/delay/ and sends only the current time in the body,
     * signed the same way as reportLoss.
     */
    private void delayBorrow(String borrowId){

        HashMap<String, String> renewHashMap;
        JsonObject requestJson;
        List<NameValuePair> reserveNameValuePair;

        String currentTime = String.valueOf(AppUtils.getCurrentTime());
        renewHashMap = new HashMap<>();
        renewHashMap.put("time",currentTime);
        requestJson = RequestHelper.toSortedJson(renewHashMap);
        reserveNameValuePair = RequestHelper.toNameValuePairs(renewHashMap);

        String url = "borrow/delay/" + borrowId;
        ApiClient.postFormWithVersion(activity, url, "", reserveNameValuePair, requestJson, currentTime, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject response = new JSONObject(responseString);
                    String responseCode = response.getString("Code");
                    String message = response.getString("Message");

                    // The server's Message is shown in a ResultDialog that a touch outside cannot
                    // dismiss, and onRefresh asks the owner to reload, since this adapter leaves
                    // the entry unchanged.
                    if (responseCode.equals("OK"))
                    {
                        final ResultDialog renewTip = new ResultDialog(activity, "续借提示", message);
                        renewTip.setCanceledOnTouchOutside(false);
                        renewTip.show();

                        if(listener!=null)
                            listener.onRefresh();
                    }
                    else {
                        AppUtils.showToast(activity, message);
                    }
                } catch (JSONException e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                AppUtils.logError("BookBorrowedAdapter", responseString);
            }
        });
    }


    class BorrowedBookViewHolder
    {
        RelativeLayout leftLayout;
        RelativeLayout rightLayout;
        TextView countDown;

        SimpleDraweeView bookImage;
        TextView bookName;
        TextView bookAuthor;
        TextView libraryName;
        TextView statusText;
        TextView statusDesText;
        ImageView statusIndicateImage;
        RelativeLayout streamLayout;
        TextView streamText;


        //Button
        RelativeLayout buttonLayout;
        Button damagedButton;
        Button renewButton;
        Button commentButton;
    }

    /**
     * Callbacks to the owner: onRefresh follows a successful renewal, and onBookChanged follows
     * the expansion of a book's stream area, with the flag already set.
     */
    public interface BorrowedBookListener {
        void onRefresh();
        void onBookChanged(BookBorrowed bookBorrowed);
    }
}

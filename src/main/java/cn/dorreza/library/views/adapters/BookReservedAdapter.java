/*
 * Shows a user's book reservations in a list, binding each BookReserved into a recycled row whose
 * status label, description and cancel button depend on the numeric reserve status. Tapping the
 * left half of a row opens the book's detail screen by ISBN. Tapping the right half toggles the
 * borrow-stream panel: when opening, it asks the BorrowStreamListener to supply the stream; when
 * closing, it redraws the list. Cancelling goes through a confirmation dialog and then a gateway
 * request, and on an OK response with a true result the reservation is removed from the list and
 * the list redraws. The adapter works on the caller's list directly.
 */
package cn.dorreza.library.views.adapters;

import android.content.Context;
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
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.BookReserved;
import cn.dorreza.library.views.controls.CustomTipDialog;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class BookReservedAdapter extends BaseAdapter{
    /**
     * Implemented by the host, which receives the reservation after its stream flag has already
     * been set to visible and is left to load the stream and refresh the list.
     */
    public interface BorrowStreamListener{
        void onStreamRequested(BookReserved bookReserved);
    }

    /**
     * The constructor replaces this initial list with the caller's, so removals made here also
     * change the caller's list.
     */
    private ArrayList<BookReserved> bookReservedList=new ArrayList<>();
    private Context context;
    private BorrowStreamListener streamListener;

    @Override
    public Object getItem(int position) {
        return getBookReserved(position);
    }


    public BookReservedAdapter(Context context, ArrayList<BookReserved> bookReservedArrayList, BorrowStreamListener borrowStreamListener) {
        this.context = context;
        bookReservedList = bookReservedArrayList;
        streamListener=borrowStreamListener;
    }
    @Override
    public int getCount() {
        return bookReservedList.size();
    }

    public  BookReserved getBookReserved(int position){
        return bookReservedList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ReserveViewHolder viewHolder;
        // Child views are looked up only when a row is first inflated; a recycled row brings its
        // holder back through its tag.
        if(convertView==null){
            convertView=LayoutInflater.from(context).inflate(R.layout.item_book_reserve,null);
            viewHolder=new ReserveViewHolder();
            viewHolder.leftPanel=(RelativeLayout)convertView.findViewById(R.id.rl_shelf_common_left);
            viewHolder.rightPanel=(RelativeLayout)convertView.findViewById(R.id.rl_shelf_common_right);
            viewHolder.bookImage =(SimpleDraweeView)convertView.findViewById(R.id.shelf_book_img);
            viewHolder.bookName =(TextView)convertView.findViewById(R.id.tv_shelf_book_name);
            viewHolder.bookAuthor=(TextView)convertView.findViewById(R.id.tv_shelf_book_author);
            viewHolder.libraryName =(TextView)convertView.findViewById(R.id.tv_library_name);
            viewHolder.statusText =(TextView)convertView.findViewById(R.id.tv_shelf_book_status);
            viewHolder.statusDesText =(TextView)convertView.findViewById(R.id.tv_shelf_book_status_des);
            viewHolder.statusIndicator =(ImageView)convertView.findViewById(R.id.shelf_status_indicate_img);
            viewHolder.borrowStreamLayout =(RelativeLayout)convertView.findViewById(R.id.rl_borrow_status_stream);
            viewHolder.borrowedStreamText =(TextView)convertView.findViewById(R.id.tv_borrowed_stream);
            viewHolder.cancelReserveLayout =(RelativeLayout)convertView.findViewById(R.id.rl_cancel_reserve);
            viewHolder.cancelReserveButton =(Button)convertView.findViewById(R.id.btn_cancel_reserve);
            convertView.setTag(viewHolder);
        }
        else
            viewHolder=(ReserveViewHolder)convertView.getTag();

        final BookReserved bookReserved=bookReservedList.get(position);
        viewHolder.bookName.setText(bookReserved.getBookName());
        viewHolder.bookAuthor.setText(bookReserved.getAuthor());
        viewHolder.libraryName.setText(bookReserved.getLibraryName());

        // Panel visibility comes from the model flag rather than the row, because a recycled row
        // still carries the state of the item it last showed; the else branch clears the text for
        // the same reason.
        if(bookReserved.isReserveStreamVisible()){
            viewHolder.statusIndicator.setVisibility(View.VISIBLE);
            viewHolder.borrowStreamLayout.setVisibility(View.VISIBLE);
            viewHolder.borrowedStreamText.setText(bookReserved.getReserveStatusDes());
            viewHolder.borrowedStreamText.setVisibility(View.VISIBLE);
        }
        else{
            viewHolder.statusIndicator.setVisibility(View.GONE);
            viewHolder.borrowStreamLayout.setVisibility(View.GONE);
            viewHolder.borrowedStreamText.setText("");
            viewHolder.borrowedStreamText.setVisibility(View.GONE);
        }

        // The int status is compared as text, so status 1 becomes "1" and picks the first case.
        String reserveStatus=bookReserved.getReserveStatus()+"";

        // only an active reservation can be cancelled
        switch (reserveStatus){
            // Status 1 shows the reserving label and asks the reader to collect the book in person
            // before the expiry date, formatted as yyyy-MM-dd; the cancel button is shown.
            case "1":
                reserveStatus="预借中";
                String reserveStatusDes="请于"+ AppUtils.formatDate(bookReserved.getReserveExpires(),"yyyy-MM-dd")+"前线下取书";
                bindStatus(viewHolder,reserveStatus,reserveStatusDes,View.VISIBLE);
                break;
            // Statuses 8 and 64 both describe a reservation that has ended, dated by its creation
            // date. Status 8 was cancelled by the user and status 64 was cancelled by the system
            // on timeout, and both hide the cancel button.
            case "8":
                reserveStatus="预借取消";
                reserveStatusDes=AppUtils.formatDate(bookReserved.getCreateDate(),"yyyy-MM-dd")+"操作成功";
                bindStatus(viewHolder,reserveStatus,reserveStatusDes,View.GONE);
                break;
            case "64":
                reserveStatus="预借超时";
                reserveStatusDes=AppUtils.formatDate(bookReserved.getCreateDate(),"yyyy-MM-dd")+"系统自动取消";
                bindStatus(viewHolder,reserveStatus,reserveStatusDes,View.GONE);
                break;
        }

        // Listeners are set again on every bind, replacing those left by the item a recycled row
        // showed before, so each click acts on the item that is bound now.
        viewHolder.cancelReserveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final CustomTipDialog dialogTip=new CustomTipDialog(context,"取消预借","您确定取消《"+bookReserved.getBookName()+"》这本书吗？");
                dialogTip.setCanceledOnTouchOutside(false);
                dialogTip.setTipListener(new CustomTipDialog.OnTipClickListener() {
                    @Override
                    public void onResult(Boolean isConfirm) {
                        // Confirming starts the cancel request with this row's reservation id and
                        // position; declining closes the dialog.
                        if(isConfirm){
                            cancelReserve(bookReserved.getBookReservedId(),position);
                        }
                        else {
                            dialogTip.dismiss();
                        }
                    }
                });
                dialogTip.show();
            }
        });

        viewHolder.leftPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The detail screen receives the book through the "ISBN" extra.
                Intent intent=new Intent(context, BookInfoActivity.class);
                intent.putExtra("ISBN",bookReserved.getISBN());
                context.startActivity(intent);
            }
        });

        final ReserveViewHolder holder= viewHolder;
        viewHolder.rightPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When both the indicator and the panel are hidden, the panel counts as closed:
                // the flag is set and the listener is left to fetch the stream and redraw.
                // Otherwise the flag is cleared and the list is redrawn so that the next bind
                // hides the panel.
                if(holder.borrowStreamLayout.getVisibility()==View.GONE&&holder.statusIndicator.getVisibility()==View.GONE) {
                        bookReservedList.get(position).setIsReserveStreamVisible(true);
                        if (streamListener != null)
                            streamListener.onStreamRequested(bookReservedList.get(position));
                }
                else {
                        bookReservedList.get(position).setIsReserveStreamVisible(false);
                        notifyDataSetChanged();
                }
            }
        });

        // The picture URL is parsed into a Uri for the drawee view, which loads the image itself.
        viewHolder.bookImage.setImageURI(Uri.parse(bookReserved.getBookPicUrl()));
        return convertView;
    }

    /**
     * Sets the status label and description, and gives the cancel layout and the cancel button the
     * same visibility constant, for example View.GONE for statuses 8 and 64.
     */
    private void bindStatus(ReserveViewHolder viewHolder, String reserveStatus, String reserveStatusDes, int btnCancelReserveVisible) {
        viewHolder.statusText.setText(reserveStatus);
        viewHolder.statusDesText.setText(reserveStatusDes);
        viewHolder.cancelReserveLayout.setVisibility(btnCancelReserveVisible);
        viewHolder.cancelReserveButton.setVisibility(btnCancelReserveVisible);
    }

    /**
     * Asks the gateway to cancel one reservation. On success the reservation that was at position
     * when this was called is removed locally, so the list updates without reloading.
     */
    private void cancelReserve(int bookReservedId, final int position){
        // The reservation object is taken now, before the request starts, so the success handler
        // can remove it by identity instead of by position.
        final BookReserved reserved=bookReservedList.get(position);
        // The current time, as text, is sent both as the "time" field and as a separate argument
        // to the gateway call.
        String currentTime= AppUtils.getCurrentTime()+"";
        HashMap<String, String> cancelHashMap=new HashMap<String, String>();
        cancelHashMap.put("time",currentTime);
        // The reservation id travels in the BorrowSysNo field.
        cancelHashMap.put("BorrowSysNo",String.valueOf(bookReservedId));
        // The same field map is passed in two forms, a sorted JSON object and form name-value
        // pairs, and both go to postFormToGateway.
        com.google.gson.JsonObject requestJson = RequestHelper.toSortedJson(cancelHashMap);
        List<NameValuePair> preBorrowNameValuePair = RequestHelper.toNameValuePairs(cancelHashMap);

        ApiClient.postFormToGateway(context, "borrow/cancel/reserve",preBorrowNameValuePair,requestJson,currentTime,new JsonResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                try {
                    JSONObject response=new JSONObject(res);
                    // Code and Message are both read before Code is checked; getString throws
                    // JSONException when a key is absent, so the catch is reached and no toast is
                    // shown.
                    String responseCode= response.getString("Code");
                    String message=response.getString("Message");
                    if (responseCode.equals("OK"))
                    {
                        String result=response.getString("Result");
                        // Result is compared as the text "true"; with Code OK and any other
                        // result, no message is shown and the list is left unchanged.
                        if (result.equals("true")) {
                            AppUtils.showToast(context, context.getString(com.drabeto.borrow.R.string.book_info_cancel_pre_borrow_success));
                            // remove(Object) drops the first element equal to reserved.
                            bookReservedList.remove(reserved);
                            notifyDataSetChanged();
                        }
                    }
                    else{
                        AppUtils.showToast(context,message);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                // On failure only the response body is logged, and no message is shown.
                AppUtils.log("BookReservedAdapter", res);
            }
        });
    }

    /**
     * Caches one reservation row's child views, stored in the row's tag by getView.
     */
    static class ReserveViewHolder{
        RelativeLayout leftPanel;
        RelativeLayout rightPanel;
        SimpleDraweeView bookImage;
        TextView bookName;
        TextView bookAuthor;
        TextView libraryName;
        TextView statusText;
        TextView statusDesText;
        ImageView statusIndicator;
        RelativeLayout borrowStreamLayout;
        TextView borrowedStreamText;
        RelativeLayout cancelReserveLayout;
        Button cancelReserveButton;
    }
}

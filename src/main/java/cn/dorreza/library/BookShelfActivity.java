/*
 * Shows two paged lists on one tabbed screen, books reserved and books borrowed, each filled by
 * its own signed form post and refreshed by pulling down (first page) or pulling up (next page).
 * Each list has a page counter, a backing list shared with its adapter, and a load/parse pair.
 * Server rows are parsed into model objects and appended, and the adapter is then notified.
 * Tapping a row for its history calls loadBorrowStreams, which fills the shared borrowStreams
 * list, turns it into a multi-line text on that book, and refreshes the matching adapter.
 */
package cn.dorreza.library;

import android.view.View;
import android.widget.ListView;

import cn.dorreza.library.common.ApiClient;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.RequestHelper;
import cn.dorreza.library.lib.handmark.pulltorefresh.library.PullToRefreshBase;
import cn.dorreza.library.lib.handmark.pulltorefresh.library.PullToRefreshListView;
import cn.dorreza.library.lib.http.JsonResponseHandler;
import cn.dorreza.library.model.BookBorrowed;
import cn.dorreza.library.model.BookReserved;
import cn.dorreza.library.model.BorrowStream;
import cn.dorreza.library.views.adapters.BorrowedBookAdapter;
import cn.dorreza.library.views.adapters.BookReservedAdapter;

import cn.dorreza.library.common.Logger;
import com.drabeto.borrow.R;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookShelfActivity extends BaseTabActivity {
    private PullToRefreshListView reservedListView;
    private BookReservedAdapter reservedAdapter;
    /**
     * 1-based page of the reserved list last asked for; reset to 1 on a full reload and bumped for
     * each pull-up.
     */
    private int reservedPageIndex = 1;
    /**
     * Passed by reference to reservedAdapter, so parsing into this list and notifying the adapter
     * is enough to update the screen.
     */
    private ArrayList<BookReserved> reservedBooks = new ArrayList<>();
    private PullToRefreshListView borrowedListView;
    private BorrowedBookAdapter borrowedAdapter;
    private int borrowedPageIndex = 1;
    private ArrayList<BookBorrowed> borrowedBooks = new ArrayList<>();
    /**
     * Scratch list shared by every history request: it is cleared and refilled on each successful
     * response before being turned into text.
     */
    private ArrayList<BorrowStream> borrowStreams = new ArrayList<>();

    @Override
    protected String getPageName() {
        return "MyBookshelf";
    }

    @Override
    protected String getTitleText() {
        return "书架";
    }

    @Override
    protected String getFirstTabText() {
        return "预借图书";
    }

    @Override
    protected String getSecondTabText() {
        return "已借图书";
    }

    /**
     * The first tab, whose layout holds the reserved list, is set up in initTabLayouts.
     */
    @Override
    protected int getFirstTabLayoutId() {
        return R.layout.channel_bookshelf_borrowed;
    }

    /**
     * The second tab, whose layout holds the borrowed list, is set up in initData.
     */
    @Override
    protected int getSecondTabLayoutId() {
        return R.layout.channel_bookshelf_borrowing;
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Starts the first-page load of both lists as soon as the base views exist. The responses
        // use the list views and adapters built in initTabLayouts and initData.
        findViews();
    }

    public void findViews() {
        loadReservedBooks(false);
        loadBorrowedBooks(false);
    }

    @Override
    protected void initTabLayouts() {
        reservedListView = (PullToRefreshListView) firstTabView.findViewById(R.id.pull_refresh_list);

        ((ListView) reservedListView.getRefreshableView()).setOverScrollMode(View.OVER_SCROLL_NEVER);
        // BOTH enables both gestures: pull-down reloads page 1 and pull-up appends the next page,
        // as the listener below wires it.
        reservedListView.setMode(PullToRefreshBase.Mode.BOTH);
        reservedListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadReservedBooks(false);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadReservedBooks(true);
            }
        });
        ListView actualListView = (ListView) reservedListView.getRefreshableView();
        // The adapter reads reservedBooks directly; its history callback hands the tapped row to
        // loadBorrowStreams.
        reservedAdapter = new BookReservedAdapter(this, reservedBooks, new BookReservedAdapter.BorrowStreamListener() {
            @Override
            public void onStreamRequested(BookReserved book) {
                loadBorrowStreams(book);
            }
        });
        actualListView.setAdapter(reservedAdapter);
    }

    @Override
    protected void initData() {
        borrowedListView = (PullToRefreshListView) secondTabView.findViewById(R.id.pull_refresh_list);

        ((ListView) borrowedListView.getRefreshableView()).setOverScrollMode(View.OVER_SCROLL_NEVER);
        borrowedListView.setMode(PullToRefreshBase.Mode.BOTH);
        borrowedListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadBorrowedBooks(false);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadBorrowedBooks(true);
            }
        });
        ListView actualListView = (ListView) borrowedListView.getRefreshableView();
        // The adapter can ask for a full first-page reload, for example after an action on a row,
        // or for a book's history.
        borrowedAdapter = new BorrowedBookAdapter(this, borrowedBooks, new BorrowedBookAdapter.BorrowedBookListener() {
            @Override
            public void onRefresh() {
                loadBorrowedBooks(false);
            }

            @Override
            public void onBookChanged(BookBorrowed book) {
                loadBorrowStreams(book);
            }
        });
        actualListView.setAdapter(borrowedAdapter);
    }

    /**
     * With getMore false the page resets to 1 and the list is replaced; with true the page
     * advances and rows are appended. For example, two pull-ups after a reload request pages 2 and
     * 3.
     */
    private void loadReservedBooks(final boolean getMore) {
        String currentTime = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> reserveHashMap = new HashMap<>();
        reserveHashMap.put("time", currentTime);
        if (getMore)
            reservedPageIndex++;
        else
            reservedPageIndex = 1;
        reserveHashMap.put("PageIndex", String.valueOf(reservedPageIndex));
        // Twelve rows per page, the same size the borrowed list uses.
        int pageSize = 12;
        reserveHashMap.put("PageSize", String.valueOf(pageSize));
        // The same map, time stamp included, is sent both as sorted JSON and as form pairs, and
        // the time string is also passed on its own.
        JsonObject requestJson = RequestHelper.toSortedJson(reserveHashMap);
        List<NameValuePair> reserveNameValuePair = RequestHelper.toNameValuePairs(reserveHashMap);
        ApiClient.postFormWithVersion(this, "borrow/reserveList", "v1.1", reserveNameValuePair, requestJson, currentTime, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    // Ends the refresh spinner before parsing, so it stops even when the JSON is
                    // malformed and the catch below runs.
                    reservedListView.onRefreshComplete();
                    JSONObject response = new JSONObject(responseString);
                    String responseCode = response.getString("Code");
                    String message = response.getString("Message");
                    if (responseCode.equals("OK")) {
                        // Clearing only when getMore is false keeps earlier pages on a pull-up. On
                        // a reload the old rows stay visible until the new response arrives.
                        if (!getMore)
                            reservedBooks.clear();
                        // getString turns a JSON null into the text "null", so an empty result
                        // skips parsing but still notifies the adapter, which leaves a cleared
                        // list empty.
                        if (!response.getString("Result").equals("null"))
                            parseReservedBooks(response.getJSONObject("Result"));
                        reservedAdapter.notifyDataSetChanged();
                    } else {
                        AppUtils.showToast(BookShelfActivity.this, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                AppUtils.log("BookShelfActivity", responseString);
                // Undoes the increment made for this pull-up, so the next pull-up asks for the
                // same page again instead of skipping it.
                if (getMore)
                    reservedPageIndex--;
                reservedListView.onRefreshComplete();
            }
        });
    }

    /**
     * Appends one BookReserved per element of the TValues array. Missing fields fall back to the
     * opt* defaults (0, 0L or ""). A missing TValues array or a non-object element throws and
     * stops the loop, keeping the rows added so far.
     */
    private void parseReservedBooks(JSONObject reserveJson) {
        try {
            JSONArray reserveJsonArray = reserveJson.getJSONArray("TValues");
            for (int i = 0; i < reserveJsonArray.length(); i++) {
                BookReserved bookReserved = new BookReserved();
                JSONObject bookReservedJson = reserveJsonArray.getJSONObject(i);
                bookReserved.setBookReservedId(bookReservedJson.optInt("CaseSysNo"));
                bookReserved.setBookName(bookReservedJson.optString("BookName"));
                bookReserved.setAuthor(bookReservedJson.optString("Author"));
                bookReserved.setISBN(bookReservedJson.optString("ISBN"));
                bookReserved.setBookPicUrl(bookReservedJson.optString("PicPath"));
                bookReserved.setCommentScore(bookReservedJson.optInt("CommentScoreQty"));
                bookReserved.setCommentNum(bookReservedJson.optInt("CommentNum"));
                bookReserved.setLibraryNo(bookReservedJson.optInt("LibrarySysNo"));
                bookReserved.setLibraryName(bookReservedJson.optString("LibraryName"));
                bookReserved.setReserveExpires(bookReservedJson.optLong("ReserveExpires"));
                bookReserved.setReserveStatus(bookReservedJson.optInt("Status"));
                bookReserved.setCreateDate(bookReservedJson.optLong("CreateDate"));
                reservedBooks.add(bookReserved);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same paging scheme as loadReservedBooks, with its own page counter, list and endpoint.
     */
    private void loadBorrowedBooks(final boolean getMore) {
        String currentTime = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> reserveHashMap = new HashMap<>();
        reserveHashMap.put("time", currentTime);
        if (getMore)
            borrowedPageIndex++;
        else
            borrowedPageIndex = 1;
        reserveHashMap.put("PageIndex", String.valueOf(borrowedPageIndex));
        int pageSize = 12;
        reserveHashMap.put("PageSize", String.valueOf(pageSize));
        JsonObject requestJson = RequestHelper.toSortedJson(reserveHashMap);
        List<NameValuePair> reserveNameValuePair = RequestHelper.toNameValuePairs(reserveHashMap);
        // Unlike the reserved list, this goes through postFormToGateway without a version
        // argument.
        ApiClient.postFormToGateway(this,"borrow/getlist", reserveNameValuePair, requestJson, currentTime, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Logger.log(responseString);
                try {
                    // Stops the spinner before parsing for the same reason as the reserved list.
                    borrowedListView.onRefreshComplete();
                    JSONObject response = new JSONObject(responseString);
                    String responseCode = response.getString("Code");
                    String message = response.getString("Message");
                    if (responseCode.equals("OK")) {
                        if (!getMore)
                            borrowedBooks.clear();
                        if (!response.getString("Result").equals("null"))
                            parseBorrowedBooks(response.getJSONObject("Result"));
                        borrowedAdapter.notifyDataSetChanged();
                    } else {
                        AppUtils.showToast(BookShelfActivity.this, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                AppUtils.log("BookShelfActivity", responseString);
                // Rolls back a failed pull-up's page increment so the page is asked for again.
                if (getMore)
                    borrowedPageIndex--;
                borrowedListView.onRefreshComplete();
            }
        });
    }

    /**
     * Appends one BookBorrowed per TValues element, with opt* defaults for missing fields.
     */
    private void parseBorrowedBooks(JSONObject borrowedJson) {
        try {
            JSONArray borrowedJsonArray = borrowedJson.getJSONArray("TValues");
            for (int i = 0; i < borrowedJsonArray.length(); i++) {
                BookBorrowed bookBorrowed = new BookBorrowed();
                JSONObject bookBorrowedJson = borrowedJsonArray.getJSONObject(i);
                bookBorrowed.setBorrowId(bookBorrowedJson.optInt("SysNo"));
                bookBorrowed.setBorrowStatus(bookBorrowedJson.optInt("Status"));
                bookBorrowed.setBookName(bookBorrowedJson.optString("BookName"));
                bookBorrowed.setAuthor(bookBorrowedJson.optString("Author"));
                bookBorrowed.setISBN(bookBorrowedJson.optString("BookISBN"));
                // The cover id field is stored as the picture URL as-is.
                bookBorrowed.setBookPicUrl(bookBorrowedJson.optString("BookCoverId"));
                bookBorrowed.setCommentScore(bookBorrowedJson.optInt("Score"));
                bookBorrowed.setBorrowDate(bookBorrowedJson.optLong("ActionDate"));
                bookBorrowed.setIsRenew(bookBorrowedJson.optBoolean("IsLoanable"));
                bookBorrowed.setBreakageLevel(bookBorrowedJson.optString("BreakageLevel"));
                bookBorrowed.setIsReview(bookBorrowedJson.optBoolean("IsReview"));
                bookBorrowed.setLibraryName(bookBorrowedJson.optString("LibraryName"));
                // Each freshly parsed row starts with its history hidden and empty;
                // loadBorrowStreams fills the text later.
                bookBorrowed.setIsBorrowStreamVisible(false);
                bookBorrowed.setBorrowStatusDes("");
                borrowedBooks.add(bookBorrowed);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes either book type. An object of any other type sends no CaseSysNo, and its response
     * updates no row.
     */
    private void loadBorrowStreams(final Object book) {
        String currentTime = String.valueOf(AppUtils.getCurrentTime());
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("time", currentTime);
        if (book instanceof BookReserved) {
            // A reserved book is keyed by its reservation id and a borrowed book by its borrow id,
            // both under the same CaseSysNo field.
            hashMap.put("CaseSysNo", String.valueOf(((BookReserved) book).getBookReservedId()));
        } else if (book instanceof BookBorrowed) {
            hashMap.put("CaseSysNo", String.valueOf(((BookBorrowed) book).getBorrowId()));
        }
        JsonObject requestJson = RequestHelper.toSortedJson(hashMap);
        List<NameValuePair> reserveNameValuePair = RequestHelper.toNameValuePairs(hashMap);
        // An empty version string is passed, unlike the reserved list, which passes one.
        ApiClient.postFormWithVersion(this, "borrow/getborrowturnover", "", reserveNameValuePair, requestJson, currentTime, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject response = new JSONObject(responseString);
                    String responseCode = response.getString("Code");
                    String message = response.getString("Message");
                    if (responseCode.equals("OK")) {
                        // Clearing first stops events from an earlier book's history from leaking
                        // into this one.
                        borrowStreams.clear();
                        parseBorrowStreams(response);
                        // Writes the text onto the same object the adapter holds, so notifying the
                        // adapter is enough to show it.
                        if (book instanceof BookReserved) {
                            ((BookReserved) book).setReserveStatusDes(buildStreamDescription(borrowStreams));
                            reservedAdapter.notifyDataSetChanged();
                        } else if (book instanceof BookBorrowed) {
                            ((BookBorrowed) book).setBorrowStatusDes(buildStreamDescription(borrowStreams));
                            borrowedAdapter.notifyDataSetChanged();
                        }
                    } else {
                        AppUtils.showToast(BookShelfActivity.this, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                AppUtils.log("BookShelfActivity", responseString);
            }
        });
    }

    private void parseBorrowStreams(JSONObject jsonObject) {
        try {
            // Here Result is read directly as an array, while the list endpoints wrap their rows
            // in a TValues array.
            JSONArray jsonArray = jsonObject.getJSONArray("Result");
            int size = jsonArray.length();
            for (int i = 0; i < size; i++) {
                JSONObject json = jsonArray.getJSONObject(i);
                BorrowStream borrowStream = new BorrowStream();
                borrowStream.setBorrowStreamId(json.optInt("BorrowEventSysNo"));
                borrowStream.setType(json.optInt("Type"));
                borrowStream.setCreateDate(json.optLong("CreateDate"));
                borrowStream.setBreakageType(json.optString("BreakageLevel"));
                borrowStreams.add(borrowStream);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // One line per borrow event: a status label followed by its date
    private String buildStreamDescription(ArrayList<BorrowStream> list) {
        // For two events of types 1 then 512, the result is the first label and date, a newline,
        // then the second label and date, with no trailing newline. The date format is yyyy-MM-dd
        // HH:mm:ss.
        int listSize = list.size();
        StringBuilder sbBorrowStreamDes = new StringBuilder();
        for (int i = 0; i < listSize; i++) {
            BorrowStream borrowStream = list.get(i);
            // Event types not listed fall to default and add nothing. The newline decision still
            // counts them, so when the last event is skipped the text ends with a newline.
            switch (borrowStream.getType()) {
                case 1:
                    sbBorrowStreamDes.append("预借成功:");
                    appendStreamDate(sbBorrowStreamDes, borrowStream.getCreateDate(), i, listSize);
                    break;
                case 8:
                    sbBorrowStreamDes.append("取消预借成功:");
                    appendStreamDate(sbBorrowStreamDes, borrowStream.getCreateDate(), i, listSize);
                    break;
                case 64:
                    sbBorrowStreamDes.append("预借超时:");
                    appendStreamDate(sbBorrowStreamDes, borrowStream.getCreateDate(), i, listSize);
                    break;
                case 512:
                    sbBorrowStreamDes.append("取书成功:");
                    appendStreamDate(sbBorrowStreamDes, borrowStream.getCreateDate(), i, listSize);
                    break;
                case 2048:
                    // This event type takes its label from the breakage level, chosen in
                    // appendBreakageStatus.
                    appendBreakageStatus(sbBorrowStreamDes, borrowStream.getCreateDate(), borrowStream.getBreakageType(), i, listSize);
                    break;
                case 8192:
                    sbBorrowStreamDes.append("已逾期:");
                    appendStreamDate(sbBorrowStreamDes, borrowStream.getCreateDate(), i, listSize);
                    break;
                case 16384:
                    sbBorrowStreamDes.append("归还延期成功:");
                    appendStreamDate(sbBorrowStreamDes, borrowStream.getCreateDate(), i, listSize);
                    break;
                default:
                    break;
            }
        }
        return sbBorrowStreamDes.toString();
    }

    /**
     * Adds a newline after every date except the one for the last index in the list.
     */
    private void appendStreamDate(StringBuilder stringBuilder, long date, int index, int length) {
        if (index + 1 == length)
            stringBuilder.append(AppUtils.formatDate(date, "yyyy-MM-dd HH:mm:ss"));
        else
            stringBuilder.append(AppUtils.formatDate(date, "yyyy-MM-dd HH:mm:ss")).append("\n");
    }

    /**
     * The label is picked from the BreakageLevel string. optString gives "" when the field is
     * missing, which selects the last labelled case. Any other value adds nothing. The returned
     * builder is not used by the caller.
     */
    private StringBuilder appendBreakageStatus(StringBuilder sb, long date, String breakageType, int index, int length) {
        switch (breakageType) {
            case "0":
                sb.append("报废成功:");
                appendStreamDate(sb, date, index, length);
                break;
            case "1":
                sb.append("报损成功:");
                appendStreamDate(sb, date, index, length);
                break;
            case "2":
                sb.append("报失成功:");
                appendStreamDate(sb, date, index, length);
                break;
            case "":
                sb.append("归还成功:");
                appendStreamDate(sb, date, index, length);
                break;
            default:
                break;
        }
        return sb;
    }

    @Override
    public void onSwipeOut() {
        // Swiping the screen away closes the activity.
        finish();
    }
}

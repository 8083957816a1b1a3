/*
 * Shows the details of one live session held in the hosting PlayVedioActivity's liveInfo map:
 * title, subtitle, portrait image, an HTML introduction in a WebView, and a start–end time range.
 * onCreateView inflates the layout, then findViews stores the view references and configures the
 * WebView, then bindData fills them. That order is required because bindData reads the fields that
 * findViews sets. Every lookup casts getActivity() to PlayVedioActivity, so the fragment only
 * works when attached to that activity.
 */
package cn.dorreza.library.views;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import cn.dorreza.library.PlayVedioActivity;
import cn.dorreza.library.common.AppUtils;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public class ClassFragment extends Fragment {

    View rootView;

    TextView titleView;
    TextView subtitleView;
    TextView playTimeView;
    WebView introView;

    private SimpleDraweeView iconView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                       Bundle savedInstanceState) {


        // Inflated with a null parent, so layout params from the container are not applied; the
        // framework attaches the returned view.
        rootView = inflater.inflate(R.layout.fragment_class, null);

        findViews();
        bindData();

        return rootView;
    }

    private void bindData(){

        titleView.setText(((PlayVedioActivity)getActivity()).liveInfo.get("Title"));
        subtitleView.setText(((PlayVedioActivity)getActivity()).liveInfo.get("SubTitle"));
        // This replaces the image that findViews set through AppUtils.getImageUri, using a fixed
        // prefix plus the Portrait value instead.
        iconView.setImageURI(Uri.parse("http://image.media.example/" + ((PlayVedioActivity)getActivity()).liveInfo.get("Portrait")));
        // The base URL is null; buildHtml wraps the Introduction fragment so images scale to the
        // screen width.
        introView.loadDataWithBaseURL(null, buildHtml(((PlayVedioActivity)getActivity()).liveInfo.get("Introduction")), "text/html", "utf-8", null);

      // 直播时间
        String start = "0";
        String end = "0";
        if (!AppUtils.isEmpty(((PlayVedioActivity)getActivity()).liveInfo.get("StartTime"))) {
            // StartTime is stored as a string of epoch seconds and is scaled to milliseconds here;
            // a non-numeric value makes Long.parseLong throw.
            start = formatTime(Long.parseLong(((PlayVedioActivity)getActivity()).liveInfo.get("StartTime")) * 1000l);
        }

        if (!AppUtils.isEmpty(((PlayVedioActivity)getActivity()).liveInfo.get("EndTime"))) {
            end = formatTime(Long.parseLong(((PlayVedioActivity)getActivity()).liveInfo.get("EndTime")) * 1000l);
        }
        // Two spaces match the separator in formatTime's pattern, so index 0 is the date and index
        // 1 is the time.
        String blanck = "  ";
        if (start.split(blanck).length >= 2) {
            // When both ends fall on the same day, only the end time is appended, giving
            // "yyyy-MM-dd  HH:mm-HH:mm". If EndTime is missing, end stays "0" and the whole "0" is
            // appended after the dash.
            if (start.split(blanck)[0].equals(end.split(blanck)[0])) {
                playTimeView.setText(start + "-" + end.split(blanck)[1]);
            } else {
                playTimeView.setText(start + "-" + end);
            }
        }

    }

    private void findViews(){

        iconView = (SimpleDraweeView) rootView.findViewById(R.id.useIcon);
        if (!AppUtils.isEmpty(((PlayVedioActivity)getActivity()).liveInfo.get("Portrait"))){
            String imgURI = ((PlayVedioActivity)getActivity()).liveInfo.get("Portrait").toString();
            iconView.setImageURI(AppUtils.getImageUri(imgURI));
        }

        playTimeView = (TextView) rootView.findViewById(R.id.palyTime);
        titleView = (TextView) rootView.findViewById(R.id.Title);
        subtitleView = (TextView) rootView.findViewById(R.id.SubTitle);

        introView=(WebView) rootView.findViewById(R.id.webView);
        introView.getSettings().setDefaultTextEncodingName("utf-8");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            introView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        } else {
            introView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        }
        introView.getSettings().setJavaScriptEnabled(true);
        // This last call sets SINGLE_COLUMN, replacing the algorithm chosen by the version check
        // above.
        introView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
    }

    /**
     * Inserts bodyHTML unchanged into a page with a fixed viewport and a rule that limits images
     * to the container width; a null body becomes the text "null".
     */
    private String buildHtml(String bodyHTML) {  
        String head =   
            "<head>"  
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"> "  
                + "<style>img{max-width: 100%; width:auto; height:auto;}" +  
                "</style>"  
                +  "</head>";  
        String html = "<html>" + head + "<body>" + bodyHTML + "</body></html>";  
        return html;  
      }

    /**
     * Converts epoch milliseconds to a string using the default time zone and locale; a new
     * SimpleDateFormat is built on every call.
     */
    private String formatTime(long sd) {
        Date dat = new Date(sd);
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(dat);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd  HH:mm");
        String sb = format.format(gc.getTime());
        AppUtils.log("numToTime","=========sb===========" + sb);
        return sb;
    }
}

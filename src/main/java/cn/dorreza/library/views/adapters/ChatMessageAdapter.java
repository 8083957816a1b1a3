/*
 * Renders chat messages from an instant-messaging SDK, one row for each TIMMessage in the caller's
 * list. getView first builds a coloured sender prefix from HTML font tags. It then walks the
 * message elements in order, appending text to the same TextView and loading image thumbnails into
 * a single image view. Tapping that image opens the large version in LargeImageActivity.
 */
package cn.dorreza.library.views.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dorreza.library.FFApp;
import cn.dorreza.library.LargeImageActivity;
import cn.dorreza.library.common.AppUtils;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;
import com.tencent.TIMElem;
import com.tencent.TIMElemType;
import com.tencent.TIMGroupMemberRoleType;
import com.tencent.TIMImage;
import com.tencent.TIMImageElem;
import com.tencent.TIMImageType;
import com.tencent.TIMMessage;
import com.tencent.TIMTextElem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

//聊天页面
public class ChatMessageAdapter extends BaseAdapter {
    public List<TIMMessage> messages;
    private Map<String,String>positionMap=new HashMap<>();

    public ChatMessageAdapter(Context mContext, List<TIMMessage> itemData) {

        this.context = mContext;
        this.messages = itemData;
    }

    private Context context;

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every position, so callers read messages from the list by index
        // themselves.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        positionMap.put(position+"","");
        ChatViewHolder viewHold;
        if (convertView==null){
            viewHold=new ChatViewHolder();
            convertView=LayoutInflater.from(context).inflate(R.layout.adapter_chat_item,null);
            viewHold.message=(TextView) convertView.findViewById(R.id.message);
            viewHold.image=(SimpleDraweeView)convertView.findViewById(R.id.imgRes);
            convertView.setTag(viewHold);
        }else {
            viewHold=(ChatViewHolder) convertView.getTag();
        }

        TIMMessage msg = messages.get(position);
        String chatName;
        // Own messages show the nickname from the stored user info in green. Other senders with an
        // admin or owner role show a fixed admin label in orange, and everyone else shows their
        // profile nickname in grey.
        if (msg.isSelf()){
            chatName = "<font color=\"#52c91d\">" + FFApp.getInstance().getDqcPrefs().getUserInfo().getNickName() + "：</font>";
        }else {
            if(TIMGroupMemberRoleType.Admin == msg.getSenderGroupMemberProfile().getRole() || TIMGroupMemberRoleType.Owner == msg.getSenderGroupMemberProfile().getRole()){
                chatName = "<font color=\"#ff8200\">管理员：</font>";
            }else{
                // The nickname is HTML-escaped before it is wrapped in the font tag, so characters
                // such as < in a name display as text instead of being parsed as markup.
                chatName = "<font color=\"#bababa\">" + TextUtils.htmlEncode(msg.getSenderProfile().getNickName()) + "：</font>";
            }
        }
        // setText replaces the old contents, which clears text left on a recycled row before the
        // elements are appended after the prefix.
        viewHold.message.setText(Html.fromHtml(chatName));


        // Elements are handled in order and each one sets the image view's visibility, so the last
        // text or image element decides whether the image is shown.
        for (int i=0;i < msg.getElementCount();++i){
            TIMElem elem = msg.getElement(i);
            //获取当前元素的类型
            TIMElemType elemType = elem.getType();

            if (elemType==TIMElemType.Text){
                TIMTextElem elemText=(TIMTextElem) msg.getElement(i);
                viewHold.message.append(elemText.getText());
                viewHold.image.setVisibility(View.GONE);
                AppUtils.log("TIMGroupManager","======刷新文本消息===");
            }else if (elemType==TIMElemType.Image){
                TIMImageElem imgTime=(TIMImageElem) elem;
                viewHold.image.setVisibility(View.VISIBLE);
                for(final TIMImage image : imgTime.getImageList()) {

                    if (image.getType() == TIMImageType.Thumb) {

                        // The thumbnail is laid out at twice its reported size, so a 120 by 90
                        // thumbnail gets a 240 by 180 box. The new RelativeLayout parameters
                        // replace any layout rules the view had.
                        viewHold.image.setLayoutParams(new RelativeLayout.LayoutParams(
                                (int) image.getWidth() * 2,(int) (image.getHeight() * 2L)));
                        viewHold.image.setImageURI(Uri.parse(image.getUrl()));
                        AppUtils.log("TIMGroupManager","======下载图片==="+(int) image.getWidth()+"=====getHeight===="+(int) image.getHeight());
                    } else if (image.getType() == TIMImageType.Large) {
                        AppUtils.log("TIMGroupManager","=====d大图片==="+image.getUrl());
                        // Only the address of the large variant is captured for the click handler.
                        // The thumbnail variant supplies what is displayed.
                        final String largeImage=image.getUrl();
                        viewHold.image.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent=new Intent(context, LargeImageActivity.class);
                                // The large image address is passed under the extra key URI.
                                intent.putExtra("URI",largeImage);
                                context.startActivity(intent);
                            }
                        });
                    }
                }
            }
        }
        return convertView;
    }
    class  ChatViewHolder{
        TextView message;
        SimpleDraweeView image;
    }
}

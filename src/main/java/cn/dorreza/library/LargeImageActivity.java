/*
 * Displays one image full screen from the "URI" intent extra and closes itself when the image is
 * tapped.
 */
package cn.dorreza.library;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drabeto.borrow.R;

public class LargeImageActivity extends Activity {
    SimpleDraweeView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_large_img);
        imageView = (SimpleDraweeView) findViewById(R.id.imgRes);
        String uri = getIntent().getStringExtra("URI");

        // When the extra is absent, no image URI is set and the view keeps whatever its layout
        // provides.
        if(uri!=null) {
            imageView.setImageURI(Uri.parse(uri));
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

}

/*
 * Displays the bundled privacy policy text in a full-screen, title-less screen, loaded from assets
 * once in onCreate. The close image finishes the activity.
 */
package com.quavorio.source;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavorio.jblsmartbase.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class PrivacyActivity extends Activity
{
    private TextView mTextView = null;
    private String mFile = "PrivacyPolicy.txt";
    private ImageView mBackBtn;

    private View.OnClickListener mBackClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The no-title request must come before setContentView, or the window feature cannot be
        // applied.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_privacy);
        mTextView = (TextView) findViewById(R.id.text_view);
        mBackBtn = (ImageView) findViewById(R.id.close_btn);
        mBackBtn.setOnClickListener(mBackClickListener);
        String content = getFromAssets(mFile);
        mTextView.setText(content);
    }

    /**
     * Reads the asset in 1024-byte blocks into a byte buffer, then decodes it with the platform
     * default charset. Any exception while opening or reading is caught and the partial buffer is
     * returned, which is empty when the file cannot be opened.
     */
    private String getFromAssets(String fileName)
    { 
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         try
         { 
              InputStream is = getAssets().open(fileName);
              int Readed = -1;
              byte[] buf = new byte[1024];
              while ((Readed = is.read(buf)) != -1)
              { 
                  baos.write(buf, 0, Readed);
              } 
              baos.close();
              is.close(); 
         }
         catch(Exception e)
         { 
             
         } 
         return baos.toString();
    }

}

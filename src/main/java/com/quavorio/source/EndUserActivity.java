/*
 * Shows the bundled end-user licence text in full screen with no title bar. The whole asset is
 * read into a text view when the activity is created, and tapping the close image finishes the
 * activity.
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

public class EndUserActivity extends Activity
{
    private TextView mTextView = null;
    private String mFile = "EULA_JBLConnect_Android.txt";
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
        // requestWindowFeature has to run before setContentView, so the title-bar request comes
        // before the layout is inflated.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_end_user);
        mTextView = (TextView) findViewById(R.id.text_view);
        mBackBtn = (ImageView) findViewById(R.id.close_btn);
        mBackBtn.setOnClickListener(mBackClickListener);
        String content = getFromAssets(mFile);
        mTextView.setText(content);
    }

    /**
     * Copies the named asset into memory in 1024-byte chunks and decodes it with the platform
     * default charset. If opening or reading throws, the exception is caught and whatever was
     * buffered so far is returned, so an absent asset gives an empty string.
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
         catch (Exception e)
         { 
             
         } 
         return baos.toString();
    }

}

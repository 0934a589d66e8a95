/*
 * Shows the about screen without a title bar, tiles a drawable resource across the header view as
 * its background, and fills the release text view with the version name the package manager
 * reports for this application; if that lookup throws, the text is left as the layout defines it.
 */
package com.dalvato.phonebook.ui;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.dalvato.phonebook.R;

public class AboutActivity extends Activity {
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.about);
        
        ShapeDrawable paintRectangle = new ShapeDrawable(new RectShape());
        // A RectShape drawable whose paint carries a BitmapShader repeating on both axes tiles the
        // bitmap over whatever size the header gets instead of stretching it.
        paintRectangle.getPaint().setShader(new BitmapShader(BitmapFactory.decodeResource(getResources(), R.drawable.header_bar_bckg), 
                                                             Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        findViewById(R.id.header).setBackgroundDrawable(paintRectangle);
        
        TextView textRelease = (TextView) findViewById(R.id.about_release);
        
        PackageInfo info;
        try
        {
            info = getPackageManager().getPackageInfo(getPackageName(), 0 );
            textRelease.setText(info.versionName);
        } 
        catch (Exception e) 
        {
        }
    }
}

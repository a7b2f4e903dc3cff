package com.lansanex.prochrono.app;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * Shows a shot list's image on its own screen. The encoded image bytes arrive in the extra
 * "image".
 */
public class ViewImageActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_image);

        byte[] image = getIntent().getByteArrayExtra("image");
        ImageView imageView = findViewById(R.id.viewImage);
        imageView.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
    }
}

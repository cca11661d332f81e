package galsavio.funny_photo_editor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the photo the effects camera just saved ("path", a content uri) and opens it in the
 * editor.
 */
public class FunnyCameraPhoto extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.funny_camera_photo);

        try {
            final String path = getIntent().getStringExtra("path");
            // The camera sends isFrom 1, which tells MainActivity to decode img_uri as a local
            // picture.
            final int isFrom = getIntent().getIntExtra("isFrom", 1);
            ImageView photo = (ImageView) findViewById(R.id.camera_photo);
            if (path != null) {
                photo.setImageURI(Uri.parse(path));
            }

            findViewById(R.id.camera_photo_edit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(FunnyCameraPhoto.this, MainActivity.class);
                        intent.putExtra("img_uri", path);
                        intent.putExtra("isFrom", isFrom);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Shows one page of the legend. The page index from the arguments picks a drawable, which is
 * redrawn with rounded corners into a new bitmap. The support page alone is made tappable to open
 * an email to the support address.
 */
package com.calterel.android.calterel.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.utils.Dips;

public class LegendPageFragment extends Fragment {

    public static final String LEGEND_IMAGE_INDEX = "legend_image_res";
    /**
     * The legend page that opens the support email when tapped.
     */
    private static final int SUPPORT_PAGE_INDEX = 3;

    private void openSupportMail() {
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + getString(R.string.support_email)));
        try {
            startActivity(sendIntent);
        } catch (ActivityNotFoundException e) {
            // there is no activity to handle the support mail
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_legend_page, container, false);

        int index = getArguments().getInt(LEGEND_IMAGE_INDEX);

        // The drawable is found by name, for example index 2 gives legend_background_2. It must
        // exist and be a bitmap, because the result is cast to BitmapDrawable.
        int imageId = getResources().getIdentifier("legend_background_" + index,
                "drawable", getContext().getPackageName());
        Bitmap original = ((BitmapDrawable) getResources().getDrawable(imageId)).getBitmap();
        // A blank bitmap with the same size and config as the original. Only the rounded rectangle
        // is painted onto it, so the corners keep the new bitmap's initial empty pixels.
        Bitmap rounded = Bitmap.createBitmap(original.getWidth(), original.getHeight(), original.getConfig());

        Canvas canvas = new Canvas(rounded);
        Paint paint = new Paint();

        paint.setAntiAlias(true);
        // CLAMP keeps the shader from tiling; the rectangle matches the bitmap exactly, so no edge
        // pixels are stretched.
        BitmapShader shader = new BitmapShader(original, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        paint.setShader(shader);
        RectF rect = new RectF(0.0f, 0.0f, original.getWidth(), original.getHeight());

        // The corner radius is 20 converted to pixels by Dips.asIntPixels, used for both the x and
        // y radius.
        canvas.drawRoundRect(rect, Dips.asIntPixels(20.0f, getContext()), Dips.asIntPixels(20.0f, getContext()), paint);

        ImageView imageView = view.findViewById(R.id.legend_page_image_view);
        imageView.setImageBitmap(rounded);

        if (index == SUPPORT_PAGE_INDEX) {
            imageView.setOnClickListener(imgView -> openSupportMail());
        }

        return view;
    }
}
